/*
 * Custom HBox that binds one slider and its labels to a single onboard parameter through the
 * ParamService singleton. It loads its own FXML with itself as both root and controller, then
 * registers as a service listener. Slider moves go to modifyParameterValue and show a sync icon.
 * Service callbacks arrive for every parameter, are filtered by name, and apply bounds and values
 * back on the JavaFX thread, showing a completed icon. isSettingBounds keeps slider clamping
 * caused by new bounds from being sent as a user change.
 */
package tech.lanvatec;

import ValtaTo.OnboardParameter;
import ValtaTo.ParamService;

import java.io.IOException;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class ParamSliderControl extends HBox implements ParamService.ParamServiceListener {

    @Override
    public void paramAcked(OnboardParameter updatedParam, boolean isDefaultRestored) {
        // Each control registers itself with the shared service and gets every parameter's
        // callbacks, so only the one named paramIdName is handled.
        if (updatedParam.getName().equals(paramIdName)) {
            setCompletedStatus();
            setParamBounds(updatedParam.getMin(), updatedParam.getMax());
            // When isDefaultRestored is true, the slider keeps its position and the label shows
            // "?.??" until a later update gives the real value.
            updateParamSlider(updatedParam.getNewValue(), isDefaultRestored);
            updateParamLabel(updatedParam.getNewValue(), isDefaultRestored);
        }
    }

    @Override
    public void paramUpdated(OnboardParameter updatedParam) {
        if (updatedParam.getName().equals(paramIdName)) {
            setCompletedStatus();
            // Bounds first, so the new value is not clamped by the old ones.
            setParamBounds(updatedParam.getMin(), updatedParam.getMax());
            // This setValue fires the slider listener too, which passes the echoed value to
            // modifyParameterValue; the sync icon appears only if that call returns true.
            updateParamSlider(updatedParam.getNewValue(), false);
            updateParamLabel(updatedParam.getNewValue(), false);
        }
    }

    @Override
    public void allAcked() {

    }

    /**
     * Public so FXMLLoader can inject them by fx:id without annotations; they are null until load
     * runs in the constructor.
     */
    public Label nameLabel;
    public Slider slider;
    public Label valueLabel;
    public ImageView statusIcon;
    private Image synchIcon;
    private Image completedIcon;

    private String paramIdName;
    private ParamService paramService;
    // Set while new bounds clamp the slider, so that clamped value is not sent as a change.
    private boolean isSettingBounds = false;

    /**
     * minNameLabelWidth lets several controls in a column line up their sliders.
     */
    public ParamSliderControl(final String paramIdName, String displayName, int minNameLabelWidth) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("param_slider_control.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            // Must run before any of the injected fields below are used; an IOException is
            // rethrown unchecked, so construction fails.
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        paramService = ParamService.getInstance();

        this.paramIdName = paramIdName;
        nameLabel.setText(displayName);
        nameLabel.setMinWidth(minNameLabelWidth);
        // Set before the listener is attached, so this initial 0 is not sent to the service.
        slider.setValue(0);
        valueLabel.setText("0");
        synchIcon = new Image(Main.class.getResourceAsStream("images/gear_lightgrey_30px.gif"));
        completedIcon = new Image(Main.class.getResourceAsStream("images/completed_small.png"));

        statusIcon.setVisible(false);
        slider.valueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> ov,
                                Number old_val, Number new_val) {
                // Runs for every value change, from the user or from code, except during bounds
                // changes. The label is always updated, e.g. 1.5 shows as "1.500".
                if (!isSettingBounds && paramService.modifyParameterValue(paramIdName, new_val.floatValue())) {
                    setSyncStatus();
                }
                updateParamLabel(new_val.floatValue(), false);
            }
        });
        paramService.addListener(this);
    }

    /**
     * The move to 0 goes through the listener like a user change; the later ack with
     * isDefaultRestored leaves the slider where it is and shows "?.??".
     */
    public void restoreDefaultValue() {
        slider.setValue(0);
        paramService.restoreDefaultValue(paramIdName);
        setSyncStatus();
    }

    /**
     * If the service reports no request sent, the control shows 0 and marks itself completed
     * locally instead of waiting for an ack.
     */
    public void resetToZero() {
        if (paramService.modifyParameterValue(paramIdName, 0.0f)) {
            setSyncStatus();
        } else {
            updateParamSlider(0.0f, false);
            updateParamLabel(0.0f, false);
            setCompletedStatus();
        }
    }

    private void updateParamSlider(final float value, final boolean isDefaultRestored) {
        // Callbacks may come from non-UI threads, so every UI change is queued with runLater;
        // queued runnables run in the order they were posted.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (!isDefaultRestored) {
                    slider.setValue(value);
                }
            }
        });
    }

    private void updateParamLabel(final float value, final boolean isDefaultRestored) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (isDefaultRestored) {
                    valueLabel.setText("?.??");
                } else {
                    // String.format uses the default locale, so the decimal separator may be a
                    // comma.
                    valueLabel.setText(String.format("%.03f", value));
                }
            }
        });
    }

    private void setSyncStatus() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusIcon.setVisible(true);
                statusIcon.setImage(synchIcon);
            }
        });
    }

    private void setCompletedStatus() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                statusIcon.setVisible(true);
                statusIcon.setImage(completedIcon);
            }
        });
    }

    /**
     * A disconnected device shows the same icon as a pending change.
     */
    public void setDeviceDisconnected() {
        setSyncStatus();
    }

    public void setParamBounds(final float min, final float max) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                isSettingBounds = true;
                // Changing min or max clamps the slider value and fires the value listener; e.g.
                // value 8 with a new max of 5 becomes 5, and the label shows 5.000, but the flag
                // keeps 5 from being sent. Equal bounds are skipped to avoid needless events.
                if (slider.getMin() != min) {
                    slider.setMin(min);
                }
                if (slider.getMax() != max) {
                    slider.setMax(max);
                }
                isSettingBounds = false;
            }
        });
    }

    @Override
    public void wholeParamsListReceived(Map<String, OnboardParameter> params) {
        // Scans the map for the one matching name. The bounds runnable is posted before the value
        // runnable, so the value is set inside the new range. The status icon is left unchanged.
        for (String name : params.keySet()) {
            if (name.equals(paramIdName)) {
                final OnboardParameter p = params.get(name);
                setParamBounds(p.getMin(), p.getMax());
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // Not guarded by isSettingBounds, so this value also goes through the
                        // listener's modifyParameterValue call.
                        slider.setValue(p.getNewValue());
                    }
                });

            }
        }
    }
}
