// Stand-in for the Nanopix device and its factory JIG, for runs without hardware (never on the
// program's own classpath). As the drone (default) it talks MAVLink v1 over UDP on 127.0.0.1 with the
// ground station: sends to --gs-port=14550 and --gs-esp-port=5605, reads on --port=14555 and
// --esp-port=5610. As the JIG with the board on it (--jig) it talks over stdin/stdout, which socat
// joins to a pseudo serial port for the jig host. It speaks the encodings of ValtaTo.SystemManager's
// comments and what ParamService, WifiSettingsManager, TelemetryManager and FirmwareDataSender send.
// Drone options: --flying (starts in the air), --ssid=S --pass=P (Wi-Fi), --flash-size=BYTES (larger
// firmware is refused), --sensor-absent= / --sensor-off= / --sensor-fail=Accel,Gyro,Range,Flow,EEPROM.
// JIG options: --auto-power=SEC (powers the board by itself), --power-fail=RAIL, --wrong-boot=MODE,
// --esp-no-boot, --esp-blank (asks for ESP flashing until firmware has come down the line), --no-espnow,
// --motor-fail=1,3 and --led-fail=2 (failed in the tests; escape the comma as \, inside socat's EXEC),
// --mute-after=SEC --mute-for=SEC (silent for a while, so the host's watchdog reopens the port).
package standins;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.Parser;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_log_data;
import com.MAVLink.common.msg_manual_control;
import com.MAVLink.common.msg_param_request_read;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;
import com.MAVLink.common.msg_rc_channels;
import com.MAVLink.common.msg_statustext;
import com.MAVLink.common.msg_sys_status;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NanopixDevice implements FirmwareReceiver.Listener {
    static final int ESP_SYSID = 1, STM_SYSID = 2, JIG_SYSID = 100, COMPID = 1;
    static final int CMD_LAND = 21, CMD_SET_MESSAGE_INTERVAL = 511, CMD_JIG = 31013, FW_SENDER_COMPID = 3;
    static final int MOTORS = 4, LEDS = 2;
    // SYS_STATUS sensor bits, as SystemManager reads them
    static final String[] SENSORS = {"Gyro", "Accel", "Flow", "Range", "EEPROM"};
    static final long[] SENSOR_BITS = {0x01, 0x02, 0x40, 0x100, 0x1000000};
    static final int ABSENT = 0, OFF = 1, FAILING = 2, WORKING = 3;
    static final List<String> OPTIONS = Arrays.asList("port", "esp-port", "gs-port", "gs-esp-port", "flying", "ssid",
            "pass", "flash-size", "sensor-absent", "sensor-off", "sensor-fail", "jig", "auto-power", "power-fail",
            "wrong-boot", "esp-no-boot", "esp-blank", "no-espnow", "motor-fail", "led-fail", "mute-after", "mute-for");

    private final Map<String, String> opt;
    private final boolean jig;
    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    private final long startMs = System.currentTimeMillis();

    // links
    private DatagramSocket mainSocket, espSocket;
    private OutputStream serialOut;
    private final int[] txSeq = new int[2];
    private int rxSeq = -1, rxCount, rxLost, rssi = 255;

    // board
    private final int[] sensors = new int[SENSORS.length];
    private final List<String> names = new ArrayList<>();
    private final List<float[]> table = new ArrayList<>();     // default, min, max
    private float[] values, saved;
    private int flightState;            // 0 on the ground, 1 taking off, 2 flying, 3 landing
    private double altitude, usedMah;
    private long lastTickNs, loopMicros;
    private boolean batteryLowReported;
    private msg_manual_control manual = new msg_manual_control();
    private final Map<Integer, double[]> streams = new HashMap<>();   // msgid -> {period ms, next due ms}
    private long boardSilentUntil;
    private String ssid, pass;
    private final FirmwareReceiver firmware;

    // JIG
    private boolean powered, boardLinked;
    private int powerGen;
    private long lastJigStateMs;
    // --esp-blank: bytes outside MAVLink packets since the flashing request (what the flasher wrote)
    private long espFirmwareBytes;
    private boolean espRequested, espFlashed;

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new LinkedHashMap<>();
        for (String a : args) {
            if (!a.startsWith("--")) throw new IllegalArgumentException("unknown argument " + a);
            int eq = a.indexOf('=');
            String key = eq < 0 ? a.substring(2) : a.substring(2, eq);
            if (!OPTIONS.contains(key)) throw new IllegalArgumentException("unknown option " + a);
            opt.put(key, eq < 0 ? "" : a.substring(eq + 1));
        }
        new NanopixDevice(opt).run();
    }

    NanopixDevice(Map<String, String> opt) {
        this.opt = opt;
        jig = opt.containsKey("jig");
        Arrays.fill(sensors, WORKING);
        setSensors("sensor-absent", ABSENT);
        setSensors("sensor-off", OFF);
        setSensors("sensor-fail", FAILING);
        ssid = opt.getOrDefault("ssid", String.format("NANOPIX_%04X", new Random().nextInt(0x10000)));
        pass = opt.getOrDefault("pass", "nanopix123");
        firmware = new FirmwareReceiver(Long.parseLong(opt.getOrDefault("flash-size", "4194304")), this);

        // name (at most 11 characters, bytes 12-15 of param_id carry min and max), default, min, max
        param("Rate P", 2.5f, 0, 10);
        param("Rate I", 0.4f, 0, 5);
        param("Rate D", 0.05f, 0, 1);
        param("Angle P", 4.5f, 0, 10);
        param("Yaw P", 3f, 0, 10);
        param("Hover thr", 48, 0, 100);
        param("Max tilt", 25, 0, 45);
        param("Headfree", 0, 0, 1);
        param("IsSaveParms", 1, 0, 1);
        param("FrontLed", Float.intBitsToFloat(0x00FFFFFF), 0, 0);
        param("BackLed", Float.intBitsToFloat(0x00FF0000), 0, 0);
        // HM:<device>: bit 1 available, bit 2 self-test passed (DeviceStatusInfoFactory)
        for (int i = 0; i < SENSORS.length; i++) {
            int mask = (sensors[i] >= FAILING ? 2 : 0) | (sensors[i] == WORKING ? 4 : 0);
            param("HM:" + SENSORS[i], Float.intBitsToFloat(mask), 0, 1);
        }
        saved = new float[names.size()];
        for (int i = 0; i < saved.length; i++) saved[i] = table.get(i)[0];
        values = saved.clone();
    }

    private void setSensors(String key, int state) {
        if (!opt.containsKey(key)) return;
        for (String s : opt.get(key).split(",")) {
            int i = Arrays.asList(SENSORS).indexOf(s.trim());
            if (i < 0) throw new IllegalArgumentException("unknown sensor " + s + " in --" + key);
            sensors[i] = state;
        }
    }

    private void param(String name, float def, int min, int max) {
        names.add(name);
        table.add(new float[] {def, min, max});
    }

    void run() throws Exception {
        if (jig) {
            serialOut = System.out;
            startReader(System.in);
            exec.scheduleAtFixedRate(this::jigTick, 0, 1000, TimeUnit.MILLISECONDS);
            if (opt.containsKey("auto-power"))
                later(ms("auto-power"), powerGen, () -> jigPower(true));
        } else {
            InetAddress lo = InetAddress.getLoopbackAddress();
            mainSocket = new DatagramSocket(new InetSocketAddress(lo, port("port", 14555)));
            espSocket = new DatagramSocket(new InetSocketAddress(lo, port("esp-port", 5610)));
            startReader(mainSocket, false);
            startReader(espSocket, true);
            boardLinked = true;
            exec.execute(() -> {
                boardReset();
                if (opt.containsKey("flying")) {
                    flightState = 2;
                    altitude = 1;
                }
            });
        }
        lastTickNs = System.nanoTime();
        exec.scheduleAtFixedRate(this::tick, 20, 20, TimeUnit.MILLISECONDS);
        exec.scheduleAtFixedRate(this::boardStatus, 500, 1000, TimeUnit.MILLISECONDS);
        System.err.println("NanopixDevice: " + (jig ? "JIG on stdin/stdout" : "drone on UDP, main port "
                + port("port", 14555) + ", ESP port " + port("esp-port", 5610)));
    }

    private int port(String key, int def) {
        return Integer.parseInt(opt.getOrDefault(key, String.valueOf(def)));
    }

    private long ms(String key) {
        return (long) (Double.parseDouble(opt.get(key)) * 1000);
    }

    // ---- links ----

    private void startReader(DatagramSocket socket, boolean esp) {
        Thread t = new Thread(() -> {
            Parser parser = new Parser();
            byte[] buf = new byte[2048];
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                while (true) {
                    socket.receive(dp);
                    for (int i = 0; i < dp.getLength(); i++) {
                        MAVLinkPacket p = parser.mavlink_parse_char(buf[i] & 0xFF);
                        if (p != null) exec.execute(() -> receive(p, esp));
                    }
                }
            } catch (Exception e) {
                System.err.println("NanopixDevice: UDP reader stopped: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void startReader(InputStream in) {
        Thread t = new Thread(() -> {
            Parser parser = new Parser();
            byte[] buf = new byte[1024];
            try {
                for (int n; (n = in.read(buf)) >= 0; ) {
                    int other = n;
                    for (int i = 0; i < n; i++) {
                        MAVLinkPacket p = parser.mavlink_parse_char(buf[i] & 0xFF);
                        if (p != null) {
                            other -= p.payload.length + 8;
                            exec.execute(() -> receive(p, false));
                        }
                    }
                    int firmwareBytes = other;
                    exec.execute(() -> espFirmwareBytes += firmwareBytes);
                }
            } catch (Exception e) {
                System.err.println("NanopixDevice: serial reader stopped: " + e);
            }
            System.exit(0);
        });
        t.start();
    }

    private synchronized void send(MAVLinkPacket p, int sysid, boolean esp) {
        if (jig && muted()) return;
        int ch = esp ? 1 : 0;
        p.sysid = sysid;
        p.compid = COMPID;
        p.seq = txSeq[ch]++ & 0xFF;
        byte[] bytes = p.encodePacket();
        try {
            if (jig) {
                serialOut.write(bytes);
                serialOut.flush();
            } else {
                int port = esp ? port("gs-esp-port", 5605) : port("gs-port", 14550);
                (esp ? espSocket : mainSocket).send(new DatagramPacket(bytes, bytes.length,
                        InetAddress.getLoopbackAddress(), port));
            }
        } catch (Exception e) {
            System.err.println("NanopixDevice: send failed: " + e);
        }
    }

    private boolean muted() {
        if (!opt.containsKey("mute-after")) return false;
        long t = System.currentTimeMillis() - startMs - ms("mute-after");
        return t >= 0 && t < (opt.containsKey("mute-for") ? ms("mute-for") : 5000);
    }

    private void text(int sysid, int severity, String line, boolean esp) {
        msg_statustext m = new msg_statustext();
        m.severity = (short) severity;
        m.setText(line);
        send(m.pack(), sysid, esp);
    }

    private void log(int severity, String line) {
        if (boardUp()) text(STM_SYSID, severity, line, false);
        System.err.println("NanopixDevice: " + line);
    }

    private void jigLog(int severity, String line) {
        text(JIG_SYSID, severity, line, false);
        System.err.println("NanopixDevice: " + line);
    }

    private void later(long ms, int gen, Runnable r) {
        exec.schedule(() -> {
            if (gen == powerGen) r.run();
        }, ms, TimeUnit.MILLISECONDS);
    }

    // ---- received packets ----

    private void receive(MAVLinkPacket p, boolean esp) {
        if (!esp) {
            // link quality from the sender's sequence gaps
            if (rxSeq >= 0) rxLost += (p.seq - rxSeq - 1) & 0xFF;
            rxSeq = p.seq;
            rxCount++;
        }
        if (jig && p.msgid == msg_command_int.MAVLINK_MSG_ID_COMMAND_INT) {
            msg_command_int c = new msg_command_int();
            c.unpack(p.payload);
            if (c.command == CMD_JIG) {
                jigCommand((int) c.param1);
                return;
            }
        }
        if (!boardUp()) return;
        if (esp) {
            if (p.msgid == msg_statustext.MAVLINK_MSG_ID_STATUSTEXT) {
                msg_statustext m = new msg_statustext();
                m.unpack(p.payload);
                espCommand(m.getText());
            }
            return;
        }
        switch (p.msgid) {
            case msg_param_request_read.MAVLINK_MSG_ID_PARAM_REQUEST_READ: {
                msg_param_request_read m = new msg_param_request_read();
                m.unpack(p.payload);
                int i = m.param_index >= 0 ? m.param_index : names.indexOf(m.getParam_Id());
                if (i >= 0 && i < names.size()) sendParam(i);
                break;
            }
            case msg_param_set.MAVLINK_MSG_ID_PARAM_SET: {
                msg_param_set m = new msg_param_set();
                m.unpack(p.payload);
                setParam(m.getParam_Id(), m.param_value);
                break;
            }
            case msg_command_int.MAVLINK_MSG_ID_COMMAND_INT: {
                msg_command_int m = new msg_command_int();
                m.unpack(p.payload);
                if (m.command == CMD_LAND) land("land command");
                if (m.command == CMD_SET_MESSAGE_INTERVAL) setStream((int) m.param1, m.param2);
                break;
            }
            case msg_manual_control.MAVLINK_MSG_ID_MANUAL_CONTROL: {
                manual.unpack(p.payload);
                if (flightState == 0 && manual.z > 500) {
                    flightState = 1;
                    log(0, "Taking off");
                }
                break;
            }
            case msg_log_data.MAVLINK_MSG_ID_LOG_DATA: {
                // FirmwareDataSender marks its packets with component 3; others are not its protocol
                if (p.compid != FW_SENDER_COMPID) break;
                msg_log_data m = new msg_log_data();
                m.unpack(p.payload);
                msg_log_data answer = firmware.receive(m);
                if (answer != null) send(answer.pack(), STM_SYSID, false);
                break;
            }
        }
    }

    // ---- board ----

    private boolean boardUp() {
        return boardLinked && System.currentTimeMillis() >= boardSilentUntil;
    }

    /** The STM starts: on the ground, parameters as saved, no streams. */
    private void boardReset() {
        flightState = 0;
        altitude = 0;
        values = saved.clone();
        streams.clear();
        log(0, "STM: started, " + names.size() + " parameters");
    }

    /** The board goes quiet for ms (a reboot of its ESP or STM) and starts again. */
    private void reboot(String what, long ms) {
        log(0, what + ": rebooting");
        boardSilentUntil = System.currentTimeMillis() + ms;
        int gen = powerGen;
        later(ms, gen, () -> {
            if (what.equals("STM")) boardReset();
            else log(0, "ESP: started");
            if (jig && what.equals("ESP")) jigLog(1, "JIG: Nanopix connected via ESPNOW");
            if (jig) runTests(gen);
        });
    }

    private void sendParam(int i) {
        msg_param_value m = new msg_param_value();
        byte[] name = names.get(i).getBytes();
        System.arraycopy(name, 0, m.param_id, 0, name.length);
        short min = (short) table.get(i)[1], max = (short) table.get(i)[2];
        m.param_id[12] = (byte) (min >> 8);
        m.param_id[13] = (byte) min;
        m.param_id[14] = (byte) (max >> 8);
        m.param_id[15] = (byte) max;
        m.param_value = values[i];
        m.param_count = names.size();
        m.param_index = i;
        m.param_type = 9;   // MAV_PARAM_TYPE_REAL32
        send(m.pack(), STM_SYSID, false);
    }

    private void setParam(String name, float value) {
        int i = names.indexOf(name);
        if (i < 0) return;
        // Float.MAX_VALUE asks for the default (OnboardParameter.restoreDefaultValue)
        values[i] = value == Float.MAX_VALUE ? table.get(i)[0] : value;
        if (values[names.indexOf("IsSaveParms")] == 1) saved = values.clone();
        sendParam(i);
        String shown = name.endsWith("Led") ? String.format("0x%08X", Float.floatToRawIntBits(values[i]))
                : String.valueOf(values[i]);
        log(0, "Param " + name + " = " + shown);
    }

    private void land(String why) {
        if (flightState == 1 || flightState == 2) {
            flightState = 3;
            log(0, "Landing (" + why + ")");
        }
    }

    private void setStream(int msgid, float rate) {
        if (rate <= 0) {
            streams.remove(msgid);
        } else if (msgid == msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS
                || msgid == msg_manual_control.MAVLINK_MSG_ID_MANUAL_CONTROL) {
            double period = 1000.0 / rate;
            double[] s = streams.get(msgid);
            if (s == null || s[0] != period) streams.put(msgid, new double[] {period, System.currentTimeMillis()});
        }
    }

    /** Every 20 ms: flight, battery, telemetry streams. */
    private void tick() {
        long now = System.nanoTime();
        double dt = (now - lastTickNs) / 1e9;
        loopMicros = loopMicros == 0 ? (now - lastTickNs) / 1000 : (loopMicros * 49 + (now - lastTickNs) / 1000) / 50;
        lastTickNs = now;
        if (!boardUp()) return;

        if (flightState == 1 && (altitude += 0.5 * dt) >= 1) {
            altitude = 1;
            flightState = 2;
            log(0, "Flying");
        }
        if (flightState == 3 && (altitude -= 0.5 * dt) <= 0) {
            altitude = 0;
            flightState = 0;
            log(1, "Landed");
        }
        usedMah += currentCentiAmps() * 10.0 * dt / 3600;
        if (batteryMillivolts() < 3500 && !batteryLowReported) {
            batteryLowReported = true;
            log(2, "Battery low: " + batteryMillivolts() + " mV");
            land("battery low");
        }

        long ms = System.currentTimeMillis();
        for (Map.Entry<Integer, double[]> s : streams.entrySet()) {
            if (ms < s.getValue()[1]) continue;
            s.getValue()[1] = Math.max(s.getValue()[1] + s.getValue()[0], ms);
            sendStream(s.getKey());
        }
    }

    private int currentCentiAmps() {
        return flightState == 0 ? 12 : 450;
    }

    private int batteryMillivolts() {
        // 1S 600 mAh: 4200 mV full, 3500 mV near empty
        return (int) Math.max(3300, 4200 - 700 * usedMah / 600);
    }

    private void sendStream(int msgid) {
        if (msgid == msg_manual_control.MAVLINK_MSG_ID_MANUAL_CONTROL) {
            // the manual control the board applies: the last it received
            msg_manual_control m = new msg_manual_control();
            m.x = manual.x;
            m.y = manual.y;
            m.z = manual.z;
            m.r = manual.r;
            m.buttons = manual.buttons;
            m.target = STM_SYSID;
            send(m.pack(), STM_SYSID, false);
        } else {
            msg_rc_channels m = new msg_rc_channels();
            m.time_boot_ms = System.currentTimeMillis() - startMs;
            m.chan1_raw = 1500 + manual.x / 2;
            m.chan2_raw = 1500 + manual.y / 2;
            m.chan3_raw = 1000 + Math.max(0, (int) manual.z);
            m.chan4_raw = 1500 + manual.r / 2;
            m.chan5_raw = values[names.indexOf("Headfree")] != 0 ? 2000 : 1000;
            m.chan6_raw = (manual.buttons & 1) != 0 ? 2000 : 1000;
            m.chan7_raw = (manual.buttons & 2) != 0 ? 2000 : 1000;
            m.chan8_raw = (manual.buttons & 4) != 0 ? 2000 : 1000;
            m.chancount = 8;
            m.rssi = (short) rssi;
            send(m.pack(), STM_SYSID, false);
        }
    }

    /** Every second: HEARTBEAT and SYS_STATUS of the board. */
    private void boardStatus() {
        if (rxCount + rxLost > 0) rssi = 255 * rxCount / (rxCount + rxLost);
        rxCount = rxLost = 0;
        if (!boardUp()) return;

        msg_heartbeat hb = new msg_heartbeat();
        hb.type = 2;    // quadrotor
        hb.system_status = (short) flightState;
        boolean imuOk = sensors[0] == WORKING && sensors[1] == WORKING;
        hb.base_mode = (short) ((values[names.indexOf("Headfree")] != 0 ? 1 : 0) | (imuOk ? 2 : 0)
                | (flightState == 0 ? 4 : 0));
        hb.custom_mode = loopMicros;
        send(hb.pack(), STM_SYSID, false);

        msg_sys_status st = new msg_sys_status();
        for (int i = 0; i < SENSORS.length; i++) {
            if (sensors[i] >= OFF) st.onboard_control_sensors_present |= SENSOR_BITS[i];
            if (sensors[i] >= FAILING) st.onboard_control_sensors_enabled |= SENSOR_BITS[i];
            if (sensors[i] == WORKING) st.onboard_control_sensors_health |= SENSOR_BITS[i];
        }
        st.voltage_battery = batteryMillivolts();
        st.current_battery = (short) currentCentiAmps();
        st.battery_remaining = (byte) Math.max(0, 100 - usedMah * 100 / 600);
        st.load = (int) Math.min(1000, loopMicros / 20);
        send(st.pack(), STM_SYSID, false);
    }

    // ---- ESP channel: Wi-Fi text commands of WifiSettingsManager ----

    private void espCommand(String line) {
        if (line.equals("ESP:ssid_pass_request")) {
            espAuth();
        } else if (line.startsWith("ESP:setAuth:") && line.endsWith(";") && line.contains(",")) {
            String auth = line.substring("ESP:setAuth:".length(), line.length() - 1);
            ssid = auth.substring(0, auth.indexOf(','));
            pass = auth.substring(auth.indexOf(',') + 1);
            espAuth();
        } else if (line.equals("ESP:setRandomSSID")) {
            ssid = String.format("NANOPIX_%04X", new Random().nextInt(0x10000));
            espAuth();
        } else if (line.startsWith("ESP:setChan:")) {
            text(ESP_SYSID, 0, "ESP.wifiChan:" + line.substring("ESP:setChan:".length()), true);
        } else if (line.equals("ESP:reboot")) {
            reboot("ESP", 2000);
        }
    }

    private void espAuth() {
        text(ESP_SYSID, 0, "ESP.auth:" + ssid + ":" + pass, true);
    }

    // ---- firmware ----

    @Override
    public void firmwareStarted(int systemId, int size) {
        log(0, (systemId == ESP_SYSID ? "ESP" : "STM") + ": firmware update, " + size + " bytes");
    }

    @Override
    public void firmwareReceived(int systemId, int size, String md5, boolean ok) {
        String what = systemId == ESP_SYSID ? "ESP" : "STM";
        if (!ok) {
            log(2, what + ": firmware MD5 check failed");
            return;
        }
        log(1, what + ": firmware updated, md5 " + md5.substring(0, 8));
        reboot(what, what.equals("ESP") ? 2000 : 1000);
    }

    // ---- JIG ----

    private void jigCommand(int code) {
        if (code == 1) jigPower(true);
        else if (code == 3) jigPower(false);
        else if (code == 4) runTests(powerGen);
        else jigLog(2, "JIG: unknown command " + code);
    }

    private void jigPower(boolean on) {
        int gen = ++powerGen;
        powered = on;
        boardLinked = false;
        jigLog(0, "JIG: board power " + (on ? "on" : "off"));
        if (!on) return;
        later(300, gen, () -> {
            if (opt.containsKey("power-fail")) {
                powered = false;
                jigLog(2, "JIG: power FAIL: " + opt.get("power-fail"));
                return;
            }
            later(500, gen, () -> {
                if (opt.containsKey("wrong-boot")) jigLog(2, "JIG: wrong boot: " + opt.get("wrong-boot"));
                else if (opt.containsKey("esp-no-boot")) jigLog(2, "JIG: ESP no boot token");
                else if (opt.containsKey("esp-blank") && !espFirmwareReceived()) jigLog(0, "JIG: request ESP flashing");
                else later(1000, gen, () -> {
                    if (opt.containsKey("no-espnow")) {
                        jigLog(2, "JIG: can't connect to JIG via ESPNOW");
                        return;
                    }
                    boardLinked = true;
                    boardSilentUntil = 0;
                    jigLog(1, "JIG: Nanopix connected via ESPNOW");
                    boardReset();
                    runTests(gen);
                });
            });
        });
    }

    /** The blank ESP counts as flashed once firmware has come down the line after the request. */
    private boolean espFirmwareReceived() {
        if (!espFlashed && espRequested && espFirmwareBytes > 0) {
            espFlashed = true;
            jigLog(1, "JIG: ESP firmware received, " + espFirmwareBytes + " bytes");
        }
        espRequested = true;
        espFirmwareBytes = 0;
        return espFlashed;
    }

    /** Motors and LEDs are tested on the powered, linked board; without it nothing passes. */
    private void runTests(int gen) {
        later(2000, gen, () -> {
            jigLog(0, "JIG: MOTORS test: " + results(MOTORS, "motor-fail"));
            jigLog(0, "JIG: LEDS test: " + results(LEDS, "led-fail"));
        });
    }

    private String results(int count, String failKey) {
        List<String> failed = Arrays.asList(opt.getOrDefault(failKey, "").split(","));
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= count; i++)
            s.append(powered && boardUp() && !failed.contains(String.valueOf(i)) ? '1' : '0');
        return s.toString();
    }

    /** Every second: the JIG's HEARTBEAT and its state line. */
    private void jigTick() {
        long now = System.currentTimeMillis();
        msg_heartbeat hb = new msg_heartbeat();
        hb.base_mode = 4;
        hb.custom_mode = lastJigStateMs == 0 ? 0 : (now - lastJigStateMs) * 1000;
        lastJigStateMs = now;
        send(hb.pack(), JIG_SYSID, false);
        text(JIG_SYSID, 0, "JIG state: power " + (powered ? "on" : "off"), false);
    }
}
