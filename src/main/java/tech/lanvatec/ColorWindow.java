package tech.lanvatec;

import ValtaTo.LEDsManager;

import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * Контроллер окна для настройки цвета лент для передней и задней части ровера
 */
public class ColorWindow implements LEDsManager.LEDsManagerListener {
    /**
     * Sliders bound from FXML. The colour sliders cover 0..255 and the alpha slider covers 0..1,
     * with limits set in initialize.
     */
    public Slider redFrontSlider,
            greenFrontSlider,
            blueFrontSlider,
            alphaFrontSlider;
    public Circle resultFrontColorCircle;
    public Label redFrontLabel,
            greenFrontLabel,
            blueFrontLabel,
            alphaFrontLabel,
            redBackLabel,
            greenBackLabel,
            blueBackLabel,
            alphaBackLabel;
    public Label frontLedLabel;
    public Label backLedLabel;
    public Circle resultBackColorCircle;
    public Slider redBackSlider,
            greenBackSlider,
            blueBackSlider,
            alphaBackSlider;


    /**
     * Latest front components taken from the sliders. They are written on the FX thread and read
     * by the timer thread, hence volatile. Colours are 0..255 and alpha is 0..1, as Color.rgb
     * requires.
     */
    private volatile int redCompFront;
    private volatile int greenCompFront;
    private volatile int blueCompFront;
    private volatile float alphaCompFront;

    private volatile int redCompBack;
    private volatile int greenCompBack;
    private volatile int blueCompBack;
    private volatile float alphaCompBack;

    private LEDsManager leDsManager;                            // менеджер управления цветом лент

    /**
     * Null while no send loop is running. The slide handlers start a new timer only in that case.
     */
    private Timer timer;
    private static long PERIOD_TIMER_MS = 100;

    /**
     * Set when a slider value really changed, and cleared by the timer task just before it reads
     * and sends that strip's colour.
     */
    private volatile boolean isUpdateFront;        // признак обновления
    private volatile boolean isUpdateBack;        // признак обновления
    private volatile long lastChangeSliderMs;                   // время последнего изменения слайдера


    private ResourceBundle bundle;

    @FXML
    public void initialize() {
        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        // локализация меток
        redFrontLabel.setText(bundle.getString("redComp"));
        redBackLabel.setText(bundle.getString("redComp"));
        greenFrontLabel.setText(bundle.getString("greenComp"));
        greenBackLabel.setText(bundle.getString("greenComp"));
        blueFrontLabel.setText(bundle.getString("blueComp"));
        blueBackLabel.setText(bundle.getString("blueComp"));
        alphaFrontLabel.setText(bundle.getString("alphaComp"));
        alphaBackLabel.setText(bundle.getString("alphaComp"));
        frontLedLabel.setText(bundle.getString("setFrontLedColor"));
        backLedLabel.setText(bundle.getString("setBackLedColor"));

        // установка лимитов для слайдеров
        redFrontSlider.setMin(0);
        redFrontSlider.setMax(255);

        greenFrontSlider.setMin(0);
        greenFrontSlider.setMax(255);

        blueFrontSlider.setMin(0);
        blueFrontSlider.setMax(255);

        alphaFrontSlider.setMin(0);
        alphaFrontSlider.setMax(1.0);

        redBackSlider.setMin(0);
        redBackSlider.setMax(255);

        greenBackSlider.setMin(0);
        greenBackSlider.setMax(255);

        blueBackSlider.setMin(0);
        blueBackSlider.setMax(255);

        alphaBackSlider.setMin(0);
        alphaBackSlider.setMax(1.0);


        isUpdateFront = false;
        isUpdateBack = false;
        lastChangeSliderMs = 0;
        // The listener is added before the requests below so that their replies reach
        // setCurrentFrontLED and setCurrentBackLED.
        leDsManager = LEDsManager.getInstance();
        leDsManager.addListener(this);

        // первичный запрос цвета ленты
        leDsManager.requestParamByName("FrontLed");
        leDsManager.requestParamByName("BackLed");

        // полная непрозрачность
        alphaFrontSlider.setValue(1);
        alphaBackSlider.setValue(1);

        alphaCompFront = 1;
        alphaCompBack = 1;

        // обработчики изменения значений в слайдерах
        redFrontSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // intValue truncates the slider's double, e.g. 127.8 becomes 127.
                redCompFront = newValue.intValue();
                slideFrontSliders(oldValue, newValue);
            }
        });

        greenFrontSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                greenCompFront = newValue.intValue();
                slideFrontSliders(oldValue, newValue);
            }
        });

        blueFrontSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                blueCompFront = newValue.intValue();
                slideFrontSliders(oldValue, newValue);
            }
        });

        alphaFrontSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                alphaCompFront = newValue.floatValue();
                slideFrontSliders(oldValue, newValue);
            }
        });


        redBackSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                redCompBack = newValue.intValue();
                slideBackSliders(oldValue, newValue);
            }
        });

        greenBackSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                greenCompBack = newValue.intValue();
                slideBackSliders(oldValue, newValue);
            }
        });

        blueBackSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                blueCompBack = newValue.intValue();
                slideBackSliders(oldValue, newValue);
            }
        });

        alphaBackSlider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                alphaCompBack = newValue.floatValue();
                slideBackSliders(oldValue, newValue);
            }
        });
    }

    /**
     * Обработчик изменения значений в слайдере передней ленты
     */
    public synchronized void slideFrontSliders(Number oldValue, Number newValue) {
        // An unchanged value neither flags the strip nor moves the timestamp, but the timer can
        // still start if the flag is already set.
        if (!newValue.equals(oldValue)) {
            if (!isUpdateFront) isUpdateFront = true;
            lastChangeSliderMs = System.currentTimeMillis();
        }
        // Only one timer runs at a time. While it runs, the flag alone is enough for its next tick
        // to pick up the change.
        if (timer == null)
            if (isUpdateFront) {
                scheduleTelemetryTimer();
            }
    }

    /**
     * Обработчик изменения значений в слайдере задней ленты
     */
    public synchronized void slideBackSliders(Number oldValue, Number newValue) {
        if (!newValue.equals(oldValue)) {
            if (!isUpdateBack) isUpdateBack = true;
            lastChangeSliderMs = System.currentTimeMillis();
        }
        if (timer == null)
            if (isUpdateBack) {
                scheduleTelemetryTimer();
            }
    }

    /**
     * Фиксация закрытия окна
     */
    public void stageClosing() {

        // Removing the listener keeps rover replies from updating a closed window. stop() then
        // ends any pending send loop.
        leDsManager.stageClosing();
        leDsManager.removeListener(this);

        stop();
    }

    /**
     * Остановка таймера
     */
    public synchronized void stop() {
        // Timer.cancel lets a task that is already running finish. Resetting to null lets the next
        // slider change start a fresh timer.
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            timer = null;
        }
    }

    /**
     * Запуск таймера для планирования отправки на ровер параметров ленты
     */
    private void scheduleTelemetryTimer() {
        // Runs at once and then every 100 ms on the Timer's own thread, so UI changes go through
        // Platform.runLater. Several slider moves within one period are sent as a single colour.
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Stays 0 when neither strip had a pending update.
                        long currentTime = 0;
                        // Each flag is cleared before its colour is read, so a slider move made
                        // during the send sets it again for the next tick.
                        if (isUpdateFront) {
                            isUpdateFront = false;
                            int frontComp = leDsManager.convertRgbToInt(redCompFront, greenCompFront, blueCompFront, alphaCompFront);
                            leDsManager.setFrontLEDsColor(frontComp, true);
                            setFrontResultColorInCircle(redCompFront, greenCompFront, blueCompFront, alphaCompFront);
                            currentTime = System.currentTimeMillis();
                        }
                        if (isUpdateBack) {
                            isUpdateBack = false;
                            int backComp = leDsManager.convertRgbToInt(redCompBack, greenCompBack, blueCompBack, alphaCompBack);
                            leDsManager.setBackLEDsColor(backComp, true);
                            setBackResultColorInCircle(redCompBack, greenCompBack, blueCompBack, alphaCompBack);
                            currentTime = System.currentTimeMillis();
                        }
                        // With nothing pending the difference is negative, so the loop stops. It
                        // also stops after a send made within 1000 ms of the last slider change,
                        // unless a move came meanwhile; the slide handlers hold the same lock, so
                        // they either set a flag before this check or find the timer gone.
                        synchronized (ColorWindow.this) {
                            if (currentTime - lastChangeSliderMs < 1000 && !isUpdateFront && !isUpdateBack) stop();
                        }
                    }
                }, 0, PERIOD_TIMER_MS);
    }

    /**
     * Установка в качестве обводки круга полученных значений передней ленты
     *
     * @param r - красная компонента
     * @param g - зеленая компонента
     * @param b - синяя компонента
     * @param a - значение для прозрачности
     */
    private void setFrontResultColorInCircle(int r, int g, int b, float a) {

        // The parameters are captured, so the circle shows exactly the values that were sent, even
        // if the fields change before the FX thread runs this.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                resultFrontColorCircle.setStroke(Color.rgb(r, g, b, a));
            }
        });
    }

    /**
     * Установка в качестве обводки круга полученных значений задней ленты
     *
     * @param r - красная компонента
     * @param g - зеленая компонента
     * @param b - синяя компонента
     * @param a - значение для прозрачности
     */
    private void setBackResultColorInCircle(int r, int g, int b, float a) {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                resultBackColorCircle.setStroke(Color.rgb(r, g, b, a));
            }
        });
    }

    /**
     * Expects at least three entries: red, green and blue in that order, each 0..255. Setting a
     * slider fires its listener when the value differs, so a colour read from the rover also flags
     * the strip and can start the send timer.
     */
    @Override
    public void setCurrentFrontLED(ArrayList<Integer> frontLED) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Assigned directly as well, because an unchanged slider fires no listener; first,
                // because a changed one starts the send timer, which reads all three.
                redCompFront = frontLED.get(0);
                greenCompFront = frontLED.get(1);
                blueCompFront = frontLED.get(2);
                redFrontSlider.setValue(frontLED.get(0));
                greenFrontSlider.setValue(frontLED.get(1));
                blueFrontSlider.setValue(frontLED.get(2));

                // Alpha keeps the current slider value, since only the first three entries are
                // read.
                resultFrontColorCircle.setStroke(Color.rgb(redCompFront, greenCompFront, blueCompFront, alphaCompFront));

            }
        });
    }

    /**
     * Same rules as setCurrentFrontLED, applied to the back strip.
     */
    @Override
    public void setCurrentBackLED(ArrayList<Integer> backLED) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                redCompBack = backLED.get(0);
                greenCompBack = backLED.get(1);
                blueCompBack = backLED.get(2);
                redBackSlider.setValue(backLED.get(0));
                greenBackSlider.setValue(backLED.get(1));
                blueBackSlider.setValue(backLED.get(2));

                resultBackColorCircle.setStroke(Color.rgb(redCompBack, greenCompBack, blueCompBack, alphaCompBack));
            }
        });
    }
}
