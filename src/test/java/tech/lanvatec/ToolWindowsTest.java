/*
 * Loads the ground station's tuning, LED colour and tool settings windows from their FXMLs and
 * drives them against a FakeBoardParams board. Each step that touches a control goes through fx(),
 * which runs it on the JavaFX thread and waits for its result. Board updates come in
 * asynchronously, so waitFor() polls a check on that thread until it holds. The two LED values
 * carry a colour in the bits of a float, so bits() compares them as raw integers.
 */
package tech.lanvatec;

import static org.junit.jupiter.api.Assertions.*;

import ValtaTo.FakeBoardParams;
import ValtaTo.ParamService;
import ValtaTo.WifiSettingsManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The ground station's tool windows, loaded from their FXMLs as MainController loads them, against
// a test board. Needs the JavaFX toolkit, so a display (CI runs the tests under xvfb-run).
class ToolWindowsTest {

    /**
     * Each param gives a name, value, minimum and maximum; the slider test reads 48, 20 and 80
     * back as value, min and max.
     */
    static final FakeBoardParams board = new FakeBoardParams()
            .param("Hover thr", 48, 20, 80)
            .param("IsSaveParms", 1, 0, 1)
            .param("FrontLed", Float.intBitsToFloat(0x00FFFFFF), 0, 0)
            .param("BackLed", Float.intBitsToFloat(0x00FF0000), 0, 0);

    @BeforeAll
    static void start() throws Exception {
        try {
            // startup throws IllegalStateException when the toolkit is already running.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started by another test
        }
        // Keeps the toolkit running when the windows opened here are closed.
        Platform.setImplicitExit(false);
        board.connect();
    }

    static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught, so an assertion failing inside the task comes out of get()
                // rather than being lost on the FX thread.
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Each FX step is bounded at 10 seconds.
        return result.get(10, TimeUnit.SECONDS);
    }

    static <T> T load(String fxml) throws Exception {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader();
            // Loads from a stream with no location set and returns the controller the FXML
            // creates.
            loader.load(Main.class.getResource(fxml).openStream());
            return loader.getController();
        });
    }

    static void waitFor(Callable<Boolean> check) throws Exception {
        // Polls up to 100 × 50 ms = 5 s, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 100 && !fx(check); i++) Thread.sleep(50);
        assertTrue(fx(check));
    }

    private static int bits(String name) {
        return Float.floatToIntBits(board.value(name));
    }

    @Test
    void tuningSliderShowsItsParameterUnchangedAndSendsAMove() throws Exception {
        TuningWindowController tuning = load("tuning_window.fxml");
        // Three of the board's four parameters get a slider.
        waitFor(() -> tuning.paramsScrollVBox.getChildren().size() == 3);
        ParamSliderControl hover = null;
        for (Node n : tuning.paramsScrollVBox.getChildren()) {
            if (((ParamSliderControl) n).nameLabel.getText().equals("Hover thr")) hover = (ParamSliderControl) n;
        }
        final ParamSliderControl slider = hover;
        waitFor(() -> slider.slider.getValue() == 48 && slider.slider.getMin() == 20 && slider.slider.getMax() == 80);
        // Gives a write that was wrongly sent when the range was set time to reach the board.
        Thread.sleep(200);
        assertEquals(48f, board.value("Hover thr"), "a minimum above 0 is not written back as the value");

        fx(() -> { slider.slider.setValue(60); return null; });
        waitFor(() -> board.value("Hover thr") == 60f);
    }

    @Test
    void ledWindowShowsTheBoardsColoursUnchangedAndSendsAChange() throws Exception {
        ColorWindow colors = load("color_window.fxml");
        waitFor(() -> colors.greenFrontSlider.getValue() == 255 && colors.redBackSlider.getValue() == 255);
        Thread.sleep(300);
        assertEquals(0x00FFFFFF, bits("FrontLed"), "showing the colour read sends none of its parts");
        assertEquals(0x00FF0000, bits("BackLed"));

        fx(() -> { colors.greenFrontSlider.setValue(0); colors.blueBackSlider.setValue(128); return null; });
        // Colours are 0x00RRGGBB: green 0 turns 0x00FFFFFF into 0x00FF00FF, and blue 128 turns
        // 0x00FF0000 into 0x00FF0080.
        waitFor(() -> bits("FrontLed") == 0x00FF00FF && bits("BackLed") == 0x00FF0080);

        // a move made while the colour before it is being sent is sent after it: the send is held
        // on the parameter service's lock until the second move has come
        Field lock = ParamService.class.getDeclaredField("syncObject");
        lock.setAccessible(true);
        synchronized (lock.get(ParamService.getInstance())) {
            fx(() -> { colors.greenFrontSlider.setValue(16); return null; });
            waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                    && Arrays.toString(t.getValue()).contains("ColorWindow")));
            fx(() -> { colors.greenFrontSlider.setValue(32); return null; });
        }
        // Green 32 is 0x20, so the later move is the one the board ends with.
        waitFor(() -> bits("FrontLed") == 0x00FF20FF);
        fx(() -> { colors.stageClosing(); return null; });
    }

    @Test
    void toolSettingsSendsOnlyAValidSsidAndPassword() throws Exception {
        ToolSettingsWindow tools = load("tool_settings_window.fxml");
        Field manager = ToolSettingsWindow.class.getDeclaredField("wifiManager");
        manager.setAccessible(true);
        WifiSettingsManager wifi = (WifiSettingsManager) manager.get(tools);
        // Each row is an SSID, a password and the expected alert text; an empty SSID with a
        // 3-character password gives TOO_SHORT_PASS, so the password is checked first.
        String[][] refused = {{"", "abc", "TOO_SHORT_PASS"}, {"", "password1", "TOO_SHORT_SSID"},
                {"NANOPIX_WITH_LONG_NAME", "password1", "TOO_LONG_SSID"}, {"Home", "pahoidii6hdkljqvb2b", "TOO_LONG_PASS"}};
        for (String[] pair : refused) {
            // Posted without waiting; the alert opened by the refusal is read and closed by
            // closeAlert.
            Platform.runLater(() -> {
                tools.ssidTextField.setText(pair[0]);
                tools.passTextField.setText(pair[1]);
                tools.setButton.fire();
            });
            assertEquals(pair[2], JigHostUiControllerTest.closeAlert(3000));
            assertEquals("", wifi.getPass(), "a refused pair is not sent");
        }
        fx(() -> {
            tools.ssidTextField.setText("Home");
            tools.passTextField.setText("password1");
            tools.setButton.fire();
            return null;
        });
        assertEquals("password1", wifi.getPass());
    }

    @Test
    void toolSettingsKeepsTheChosenPortAcrossRefreshes() throws Exception {
        ToolSettingsWindow tools = load("tool_settings_window.fxml");
        Method setPorts = ToolSettingsWindow.class.getDeclaredMethod("setPorts", String[].class);
        setPorts.setAccessible(true);
        fx(() -> {
            tools.serialPortsComboBox.setValue(null);
            // Cast to Object so the array is passed as the one argument, not spread as varargs.
            setPorts.invoke(tools, (Object) new String[] {"ttyS0", "ttyUSB7"});
            // With nothing chosen, the first port is selected.
            assertEquals("ttyS0", tools.serialPortsComboBox.getValue());
            tools.serialPortsComboBox.getSelectionModel().select("ttyUSB7");
            setPorts.invoke(tools, (Object) new String[] {"ttyS0", "ttyUSB3", "ttyUSB7"});
            // A refresh with an added port keeps the port the user picked.
            assertEquals("ttyUSB7", tools.serialPortsComboBox.getValue());
            return null;
        });
    }
}
