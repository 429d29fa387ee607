/*
 * Exercises the parameter layer against a fake board whose five parameters are shared by all
 * tests. ParamService and its event listener are connected once, the whole list is read, and
 * writes go to the board and come back as acks. The HM: parameters feed HardwareMonitor's device
 * rows. ParametersManager is run on the same board through a reconnect and an auto-sending toggle.
 * LEDsManager turns the FrontLed bits into colour channels and back. Values written in one test
 * stay on the board for the next.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The tuning, diagnostics and LED colour windows all read and write the board's parameters through
// ParamService; here a test board answers it.
class ParamServiceTest {

    /**
     * Each entry is name, value, min and max. FrontLed and the HM: masks keep integer bit patterns
     * inside a float through `intBitsToFloat`.
     */
    static final FakeBoardParams board = new FakeBoardParams()
            .param("Rate P", 2.5f, 0, 10)
            .param("IsSaveParms", 1, 0, 1)
            .param("FrontLed", Float.intBitsToFloat(0x00FF26FF), 0, 0)
            .param("HM:Gyro", Float.intBitsToFloat(0b110), 0, 1)
            .param("HM:Flow", Float.intBitsToFloat(0b010), 0, 1);
    /**
     * Copy-on-write because the listener adds events from the service's thread while the tests
     * read them.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void connect() throws Exception {
        // Starts packet routing before any listener is added or board traffic begins.
        PacketsCommutator.initialize();
        ParamService.getInstance().addListener(new ParamService.ParamServiceListener() {
            public void wholeParamsListReceived(Map<String, OnboardParameter> params) { events.add("list " + params.size()); }
            public void paramAcked(OnboardParameter p, boolean restored) { events.add("acked " + p.getName() + " " + p.getValue()); }
            public void paramUpdated(OnboardParameter p) { }
            public void allAcked() { }
        });
        board.connect();
        // the listeners hear of the whole list just after the service counts itself synchronized
        waitFor(() -> events.contains("list 5"));
    }

    /**
     * Polls for at most 60 × 50 ms = 3 s and returns without failing; callers assert after it.
     */
    private static void waitFor(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 60 && !check.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    void tuningReadsTheListAndAnAcceptedChangeIsAcked() throws Exception {
        ParamService service = ParamService.getInstance();
        assertTrue(service.isAllSynchronized());
        assertTrue(events.contains("list 5"));
        OnboardParameter rateP = service.getAllParams().get("Rate P");
        assertEquals(2.5f, rateP.getValue());
        assertEquals(0f, rateP.getMin());
        assertEquals(10f, rateP.getMax());

        assertFalse(service.modifyParameterValue("Rate P", 2.5f), "an unchanged value is not sent");
        assertTrue(service.modifyParameterValue("Rate P", 7.5f));
        // the save-to-memory toggle writes IsSaveParms the same way
        assertTrue(service.modifyParameterValue("IsSaveParms", 0f));
        // The acks carry the written float values, so the IsSaveParms value 0 prints as 0.0.
        List<String> acks = List.of("acked Rate P 7.5", "acked IsSaveParms 0.0");
        waitFor(() -> events.containsAll(acks));
        assertTrue(events.containsAll(acks), events::toString);
        assertEquals(7.5f, board.value("Rate P"));
        assertEquals(0f, board.value("IsSaveParms"));
        // The OnboardParameter fetched before the write is updated in place, so that same object
        // now reports acked.
        assertTrue(rateP.isAcked());
    }

    @Test
    void diagnosticsRowsComeFromTheHmMasks() throws Exception {
        Map<String, Map<String, Integer>> rows = new ConcurrentHashMap<>();
        // The assertions follow with no wait, so the listener is called with the current masks
        // during `addListener`.
        HardwareMonitor.getInstance().addListener(info -> {
            // titles and values come in the same order, as the window builds its rows
            Map<String, Integer> row = new HashMap<>();
            Iterator<String> titles = info.getTitles().iterator();
            for (DeviceStatusInfo.DeviceStatusValue v : info.getValues()) row.put(titles.next(), v.value);
            rows.put(info.getName(), row);
        });
        // Gyro's 0b110 gives available and self-test passed, and Flow's 0b010 gives available
        // only. So availability follows the bit of value 2, and the self-test follows the bit of
        // value 4.
        assertEquals(Map.of("is_dev_available", 1, "is_dev_selftest_passed", 1), rows.get("Gyro"));
        assertEquals(Map.of("is_dev_available", 1, "is_dev_selftest_passed", 0), rows.get("Flow"));

        // a numeric param takes its bits from 1-based start to end: 2 to 5 is (mask >> 1) & 0b111
        DeviceStatusInfo level = new DeviceStatusInfo("Level");
        level.addNumericParam(2, 5, "level");
        level.setMask(0b1011);
        // Worked: 0b1011 >> 1 = 0b101; masked with 0b111 it stays 0b101, which is 5.
        assertEquals(0b101, level.getValues().get(0).value);
    }

    @Test
    void parametersManagerReadsTheListAfterAReconnectAndAfterAutoSendingIsSwitchedBackOn() throws Exception {
        // Called twice on the same board; after the second call the manager must still read the
        // full list.
        ParametersManager.initialize(board);
        ParametersManager.initialize(board);   // a reconnect
        ParametersManager params = ParametersManager.getInstance();
        try {
            params.setAutoSendingMode(true);
            waitFor(params::isAllParamsReceived);
            assertEquals(5, params.getParamsList().size());

            params.setAutoSendingMode(false);
            // Loading while auto-sending is off need not complete the list; switching it back on
            // must bring all five.
            params.startLoadParams();
            params.setAutoSendingMode(true);
            waitFor(params::isAllParamsReceived);
            assertEquals(5, params.getParamsList().size(), "the missing indexes are requested again");
        } finally {
            // Always switched off again, even when an assertion fails.
            params.setAutoSendingMode(false);
        }
    }

    private static int frontLedBits() {
        // Returns the raw bits of the board's stored float, the form the LED colour is kept in.
        return Float.floatToIntBits(board.value("FrontLed"));
    }

    @Test
    void ledColourIsReadFromAndWrittenToItsParameter() throws Exception {
        List<List<Integer>> front = new CopyOnWriteArrayList<>();
        LEDsManager leds = LEDsManager.getInstance();
        leds.addListener(new LEDsManager.LEDsManagerListener() {
            public void setCurrentFrontLED(ArrayList<Integer> list) { front.add(new ArrayList<>(list)); }
            public void setCurrentBackLED(ArrayList<Integer> list) { }
        });
        leds.requestParamByName("FrontLed");
        // Worked: bits 0x00FF26FF give r = 0xFF = 255, g = 0x26 = 38, b = 0xFF = 255, and a = the
        // top byte, 0. The list is there with no wait, so the request answers synchronously.
        assertEquals(List.of(255, 38, 255, 0), front.get(0), "r, g, b, a from the float's bits");

        leds.setFrontLEDsColor(leds.convertRgbToInt(10, 128, 255, 0.5f), true);
        // Worked: 10, 128 and 255 at brightness 0.5 give 5, 64 and 127 (127.5 cut down). As 0x05,
        // 0x40 and 0x7F they pack to 0x0005407F.
        waitFor(() -> frontLedBits() == 0x0005407F);
        assertEquals(0x0005407F, frontLedBits(), "0x00RRGGBB scaled by the brightness");
    }
}
