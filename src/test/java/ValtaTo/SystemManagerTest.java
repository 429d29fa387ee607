/*
 * Feeds MAVLink packets to SystemManager as if a link delivered them, and checks the listener
 * calls and the packets it sends. Before each test the commutator is initialized again, and the
 * manager gets a transmitter that appends every outgoing packet to `wire`. Heartbeats drive
 * connection, mission state and loop time; SYS_STATUS gives battery and sensor health; STATUSTEXT
 * gives jig flags and log lines. Listeners are only ever added to the singleton, so earlier tests'
 * listeners still hear later packets.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_statustext;
import com.MAVLink.common.msg_sys_status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Packets go in through PacketsCommutator as the links deliver them; SystemManager is a singleton,
// so each test brings its own listener and transmitter.
class SystemManagerTest {

    /**
     * Copy-on-write since the manager may send from its own threads.
     */
    private final List<MAVLinkPacket> wire = new CopyOnWriteArrayList<>();
    private final SystemManager sm = SystemManager.getInstance();

    @BeforeEach
    void setUp() {
        PacketsCommutator.initialize();
        // Replacing the transmitter in each test makes `wire` hold only that test's outgoing
        // packets, whether meant for the board or the ESP.
        sm.initialize(new PacketsTransmitter() {
            public void sendMavlinkPacket(MAVLinkPacket packet, int connectionID) { wire.add(packet); }
            public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID) { wire.add(packet); }
        });
    }

    /**
     * Connection 0 is used throughout. The system id decides whose packet it is: 2 is the board
     * and 255 the controller.
     */
    private static void receive(MAVLinkPacket packet, int sysid) {
        packet.sysid = sysid;
        PacketsCommutator.onReceivePacket(packet, 0);
    }

    /**
     * Flight state goes in `system_status`, and the loop time, in microseconds, goes in
     * `custom_mode`.
     */
    private static void heartbeat(int sysid, int flightState, int baseMode, long loopMicros) {
        msg_heartbeat hb = new msg_heartbeat();
        hb.system_status = (short) flightState;
        hb.base_mode = (short) baseMode;
        hb.custom_mode = loopMicros;
        receive(hb.pack(), sysid);
    }

    /**
     * Sent as system 1; the jig and log tests depend on these texts being taken.
     */
    private static void statusText(String text) {
        msg_statustext st = new msg_statustext();
        st.setText(text);
        receive(st.pack(), 1);
    }

    @Test
    void heartbeatConnectsAndTimeoutDisconnects() throws Exception {
        if (sm.isConnected()) {
            for (int i = 0; i < 80 && sm.isConnected(); i++) Thread.sleep(50);
            Thread.sleep(300);   // the 250 ms check reports that disconnect before the listener is added
        }
        List<String> events = new CopyOnWriteArrayList<>();
        sm.addListener(new SystemStateSubscriber() {
            public void systemStateReceived(int s, boolean hf, boolean imu, boolean still) { events.add("state " + s + " " + hf + " " + imu + " " + still); }
            public void deviceConnected() { events.add("connected"); }
            public void deviceDisconnected() { events.add("disconnected"); }
            public void updateBatteryStatus(int v, int c) { }
            public void heartbeatReceived(long us, String name, boolean imu) { events.add("hb " + us + " " + name + " " + imu); }
        });

        // System 255 is the controller, so its heartbeat must neither connect nor reach listeners.
        heartbeat(255, 2, 0, 0);
        assertFalse(sm.isConnected(), "the controller's heartbeat is not the board's");
        assertTrue(events.isEmpty());

        heartbeat(2, 2, 0b011, 2500);
        assertTrue(sm.isConnected());
        assertTrue(sm.isMissionRunning());
        // The first board heartbeat brings, in order, the connect, the heartbeat with its loop
        // time and a mode name, then the state. With flight state 2 and base mode 0b011 the three
        // flags come out true, true, false.
        assertEquals(List.of("connected", "hb 2500 FLIGHT true", "state 2 true true false"), events);

        heartbeat(2, 0, 0b100, 2500);
        assertFalse(sm.isMissionRunning(), "flight state 0 is on the ground");
        // Flight state 0 with base mode 0b100 turns all three flags around: false, false, true.
        assertEquals("state 0 false false true", events.get(events.size() - 1));

        events.clear();
        // No heartbeat follows, so the timeout must report exactly one disconnect within 4 s.
        for (int i = 0; i < 80 && !events.contains("disconnected"); i++) Thread.sleep(50);
        assertEquals(List.of("disconnected"), events);
        assertFalse(sm.isConnected());
    }

    @Test
    void sysStatusGivesBatteryAndEachSensorStatus() {
        Map<SystemManager.HardwareDevice, SystemManager.HardwareStatus> seen = new EnumMap<>(SystemManager.HardwareDevice.class);
        List<String> battery = new ArrayList<>();
        sm.addHwListener((device, status) -> seen.put(device, status));
        sm.addListener(new SystemStateSubscriber() {
            public void systemStateReceived(int s, boolean hf, boolean imu, boolean still) { }
            public void deviceConnected() { }
            public void deviceDisconnected() { }
            public void updateBatteryStatus(int v, int c) { battery.add(v + " " + c); }
            public void heartbeatReceived(long us, String name, boolean imu) { }
        });

        msg_sys_status st = new msg_sys_status();
        // Per sensor: present, enabled and healthy gives WORKS_PROPERLY (gyro, accel). Present and
        // enabled but unhealthy gives WRONG_MEASUREMENTS (flow). Present but not enabled gives
        // NOT_AVAILABLE (range). EEPROM, in none of the masks, gives NOT_PRESENT.
        st.onboard_control_sensors_present = 0x01 | 0x02 | 0x40 | 0x100;   // gyro, accel, flow, range
        st.onboard_control_sensors_enabled = 0x01 | 0x02 | 0x40;
        st.onboard_control_sensors_health = 0x01 | 0x02;
        st.voltage_battery = 3900;
        st.current_battery = 120;
        MAVLinkPacket fromController = st.pack();
        // System and component 255 mark the controller's own status, which must be ignored.
        fromController.compid = 255;
        receive(fromController, 255);
        assertTrue(seen.isEmpty() && battery.isEmpty(), "the controller's SYS_STATUS is its own");

        receive(st.pack(), 2);
        // Voltage and current are passed on exactly as sent.
        assertEquals(List.of("3900 120"), battery);
        assertEquals(SystemManager.HardwareStatus.WORKS_PROPERLY, seen.get(SystemManager.HardwareDevice.GYRO_SENSOR));
        assertEquals(SystemManager.HardwareStatus.WORKS_PROPERLY, seen.get(SystemManager.HardwareDevice.ACCEL_SENSOR));
        assertEquals(SystemManager.HardwareStatus.WRONG_MEASUREMENTS, seen.get(SystemManager.HardwareDevice.FLOW_SENSOR));
        assertEquals(SystemManager.HardwareStatus.NOT_AVAILABLE, seen.get(SystemManager.HardwareDevice.RANGE_SENSOR));
        assertEquals(SystemManager.HardwareStatus.NOT_PRESENT, seen.get(SystemManager.HardwareDevice.EEPROM));

        sm.resetMainHwHealth();
        // The reset reports all five devices again, each as UNKNOWN.
        assertEquals(5, seen.size());
        assertTrue(seen.values().stream().allMatch(s -> s == SystemManager.HardwareStatus.UNKNOWN));
    }

    @Test
    void jigTestReportAndReset() {
        List<String> health = new ArrayList<>();
        sm.addJigHwListener((device, flags) -> health.add(device + " " + Arrays.toString(flags)));

        // A "JIG state" line is not a test result, so it adds no health event.
        statusText("JIG state: power on");
        statusText("JIG: MOTORS test: 1101");
        statusText("JIG: LEDS test: 10");
        // Each digit of the result becomes one flag in order, 1 true and 0 false: 1101 gives four
        // flags, 10 gives two.
        assertEquals(List.of("MOTORS [true, true, false, true]", "LEDS [true, false]"), health);

        health.clear();
        sm.resetJigHwHealth();
        // The reset reports MOTORS and LEDS again, each with an empty flag array.
        assertEquals(List.of("MOTORS []", "LEDS []"), health);
    }

    @Test
    void jigCommandsAndLandOnTheWire() {
        sm.sendCommandToJIG(4);
        sm.land();
        // Each call sends exactly one COMMAND_INT packet, in call order.
        assertEquals(2, wire.size());
        msg_command_int jig = new msg_command_int();
        jig.unpack(wire.get(0).payload);
        msg_command_int land = new msg_command_int();
        land.unpack(wire.get(1).payload);
        assertEquals(msg_command_int.MAVLINK_MSG_ID_COMMAND_INT, wire.get(0).msgid);
        assertEquals(31013, jig.command);
        // The jig command's argument travels in param1.
        assertEquals(4f, jig.param1);
        assertEquals(msg_command_int.MAVLINK_MSG_ID_COMMAND_INT, wire.get(1).msgid);
        // 21 is the MAVLink land command, MAV_CMD_NAV_LAND.
        assertEquals(21, land.command);
    }

    @Test
    void logLinesCanBeReadWhileNewOnesArrive() throws Exception {
        LogsMonitor logs = LogsMonitor.getInstance();
        Thread lines = new Thread(() -> {
            // Another thread sends 500 texts while this thread walks the log list again and again;
            // any exception from iterating while lines are added fails the test.
            for (int i = 0; i < 500; i++) statusText("line " + i);
        });
        lines.start();
        try {
            while (lines.isAlive()) {
                for (LogMessage line : logs.getLogMessages()) assertNotNull(line);
            }
        } finally {
            lines.join();
        }
        // At least 500, since status texts from earlier tests may already be in the singleton's
        // log.
        assertTrue(logs.getLogMessages().size() >= 500);
    }
}
