package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_heartbeat;
import com.MAVLink.common.msg_statustext;
import com.MAVLink.common.msg_sys_status;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/*
 * Link encoding of the Nanopix board and the factory JIG (a device stand-in speaks the same).
 *
 * Board -> host: any sysid but 255 (255 is the controller); the board's STM uses sysid 2.
 *  HEARTBEAT, about once a second; connected while one came in the last 3000 ms:
 *   system_status = flight state: 0 on the ground, 1 taking off, 2 flying, 3 landing
 *   base_mode     = bit 0 headfree enabled, bit 1 IMU calibrated, bit 2 motionless
 *   custom_mode   = main loop interval in microseconds
 *  SYS_STATUS: voltage_battery (mV) and current_battery (cA) give the battery status;
 *   onboard_control_sensors_present / _enabled / _health, one bit per sensor (MAVLink's
 *   MAV_SYS_STATUS_SENSOR bits): GYRO 0x01 (3D_GYRO), ACCEL 0x02 (3D_ACCEL), FLOW 0x40
 *   (OPTICAL_FLOW), RANGE 0x100 (LASER_POSITION), EEPROM 0x1000000 (LOGGING).
 *   Not present: NOT_PRESENT; present, not enabled: NOT_AVAILABLE; enabled, not healthy:
 *   WRONG_MEASUREMENTS; healthy: WORKS_PROPERLY.
 * Host -> board: COMMAND_INT command 21 (MAV_CMD_NAV_LAND), params 0: land now.
 *
 * JIG -> host: STATUSTEXT lines, any sysid, severity 0 info / 1 done / 2 error (see LogsMonitor).
 *  "JIG: MOTORS test: 1101" and "JIG: LEDS test: 11": hardware test results, one character per
 *   motor / LED in order, '1' passed, '0' failed; sent after each test run (the JIG runs them when
 *   the board has connected after power on or after an STM update, and on command 4).
 *  Lines JigHostUiController reacts to: "JIG state: power on" / "JIG state: power off" at least
 *   once a second (3 s without one reopens the serial port); "JIG: Nanopix connected via ESPNOW"
 *   once per power on, when the board has joined the JIG by ESPNOW (the STM is flashed 1.5 s later
 *   unless a power command came in the last 2 s), "JIG: can't connect to JIG via ESPNOW" when not;
 *   "JIG: request ESP flashing", "JIG: ESP no boot token", "JIG: power FAIL: <rail>",
 *   "JIG: wrong boot: <mode>".
 *  The JIG also sends its own HEARTBEAT (sysid other than 255, flight state 0), so the serial
 *  auto-connect, which searches only while isConnected() is false, keeps its port.
 * Host -> JIG: COMMAND_INT command 31013, param1 = code: 1 board power on, 3 board power off,
 *  4 restart the hardware tests.
 */

/**
 * Singleton that follows the Nanopix board: heartbeats (connection and flight state), battery and
 * sensor health from SYS_STATUS, and the JIG's hardware test reports.
 */
public class SystemManager implements PacketsSubscriber
{
	public enum HardwareDevice
	{
		ACCEL_SENSOR, GYRO_SENSOR, RANGE_SENSOR, FLOW_SENSOR, EEPROM, MOTORS, LEDS
	}

	public enum HardwareStatus
	{
		NOT_PRESENT, WORKS_PROPERLY, NOT_AVAILABLE, WRONG_MEASUREMENTS, UNKNOWN
	}

	public interface HardwareStatusSubscriber
	{
		void hardwareDeviceStatusUpdated(HardwareDevice device, HardwareStatus status);
	}

	public interface JIGHardwareHealthSubscriber
	{
		void jigHardwareHealthUpdated(HardwareDevice jigCheckDevice, boolean[] health);
	}

	private final static int CONNECTED_TIMEOUT_MS = 3000;
	private final static int CONTROLLER_SYSID = 255;
	private final static int MAV_CMD_NAV_LAND = 21;
	private final static int JIG_COMMAND = 31013;
	private final static String JIG_TEST_PREFIX = "JIG: ";
	private final static String JIG_TEST_SUFFIX = " test: ";

	// board sensors and their SYS_STATUS bits
	private final static HardwareDevice[] BOARD_DEVICES = {
			HardwareDevice.GYRO_SENSOR, HardwareDevice.ACCEL_SENSOR, HardwareDevice.FLOW_SENSOR,
			HardwareDevice.RANGE_SENSOR, HardwareDevice.EEPROM };
	private final static long[] BOARD_DEVICE_BITS = { 0x01, 0x02, 0x40, 0x100, 0x1000000 };

	private final static String[] FLIGHT_STATE_NAMES = { "ON_GROUND", "TAKEOFF", "FLIGHT", "LANDING" };

	private List<SystemStateSubscriber> listeners = new CopyOnWriteArrayList<>();
	private List<HardwareStatusSubscriber> hwListeners = new CopyOnWriteArrayList<>();
	private List<JIGHardwareHealthSubscriber> jigHwListeners = new CopyOnWriteArrayList<>();

	public void addListener(SystemStateSubscriber toAdd)
	{
		listeners.add(toAdd);
	}

	public void addHwListener(HardwareStatusSubscriber toAdd)
	{
		hwListeners.add(toAdd);
	}

	public void addJigHwListener(JIGHardwareHealthSubscriber toAdd)
	{
		jigHwListeners.add(toAdd);
	}

	private PacketsTransmitter _transmitter = null;

	private volatile long lastHbTimestampMs = 0;
	private boolean _isConnected = false;
	private volatile int _flightState = 0;

	private static SystemManager _instance = null;
	private Timer connectionTimer;
	private Logger logger = Logger.getLogger("CoreLogger");

	private SystemManager()
	{
		// Reports the disconnect once no heartbeat came for CONNECTED_TIMEOUT_MS.
		connectionTimer = new Timer(true);
		connectionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				updateConnectionState();
			}
		}, 0, 250);
	}

	public static synchronized SystemManager getInstance()
	{
		if(_instance == null)
			_instance = new SystemManager();

		return _instance;
	}

	/**
	 * Keeps the transmitter; subscribes once, so PacketsCommutator.initialize must have run.
	 */
	public void initialize(PacketsTransmitter transmitter)
	{
		if(_transmitter == null)
		{
			PacketsCommutator.addSubscriber(this, msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT);
			PacketsCommutator.addSubscriber(this, msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS);
			PacketsCommutator.addSubscriber(this, msg_statustext.MAVLINK_MSG_ID_STATUSTEXT);
		}
		_transmitter = transmitter;
	}

	public boolean isConnected()
	{
		return (System.currentTimeMillis() - lastHbTimestampMs) < CONNECTED_TIMEOUT_MS;
	}

	public boolean isMissionRunning()
	{
		return isConnected() && _flightState != 0;
	}

	public void land()
	{
		msg_command_int msg = new msg_command_int();
		msg.command = MAV_CMD_NAV_LAND;
		_transmitter.sendMavlinkPacket(msg.pack(), 0);
	}

	public void sendCommandToJIG(int code)
	{
		msg_command_int msg = new msg_command_int();
		msg.command = JIG_COMMAND;
		msg.param1 = code;
		_transmitter.sendMavlinkPacket(msg.pack(), 0);
		logger.info(String.format("JIG command sent: %d", code));
	}

	public void resetMainHwHealth()
	{
		for (HardwareDevice device : BOARD_DEVICES)
		{
			for (HardwareStatusSubscriber subs : hwListeners)
				subs.hardwareDeviceStatusUpdated(device, HardwareStatus.UNKNOWN);
		}
	}

	public void resetJigHwHealth()
	{
		notifyJigHealth(HardwareDevice.MOTORS, new boolean[0]);
		notifyJigHealth(HardwareDevice.LEDS, new boolean[0]);
	}

	private void notifyJigHealth(HardwareDevice device, boolean[] health)
	{
		for (JIGHardwareHealthSubscriber subs : jigHwListeners)
			subs.jigHardwareHealthUpdated(device, health);
	}

	/**
	 * Called on each heartbeat and by the timer; listeners hear each change once.
	 */
	private synchronized void updateConnectionState()
	{
		boolean connected = isConnected();
		if (connected == _isConnected)
			return;

		_isConnected = connected;
		logger.info("Nanopix " + (connected ? "connected" : "disconnected"));
		for (SystemStateSubscriber subs : listeners)
		{
			if (connected)
				subs.deviceConnected();
			else
				subs.deviceDisconnected();
		}
	}

	private void decodeHeartbeat(msg_heartbeat msg)
	{
		int flightState = msg.system_status;
		boolean isHeadfreeEnabled = (msg.base_mode & 0x1) != 0;
		boolean isImuCalibrated = (msg.base_mode & 0x2) != 0;
		boolean isMotionless = (msg.base_mode & 0x4) != 0;
		String stateName = flightState < FLIGHT_STATE_NAMES.length ? FLIGHT_STATE_NAMES[flightState] : "STATE_" + flightState;

		_flightState = flightState;
		lastHbTimestampMs = System.currentTimeMillis();
		updateConnectionState();

		for (SystemStateSubscriber subs : listeners)
		{
			subs.heartbeatReceived(msg.custom_mode, stateName, isImuCalibrated);
			subs.systemStateReceived(flightState, isHeadfreeEnabled, isImuCalibrated, isMotionless);
		}
	}

	private void decodeSysStatus(msg_sys_status msg)
	{
		for (SystemStateSubscriber subs : listeners)
			subs.updateBatteryStatus(msg.voltage_battery, msg.current_battery);

		for (int i = 0; i < BOARD_DEVICES.length; i++)
		{
			long bit = BOARD_DEVICE_BITS[i];
			HardwareStatus status;
			if ((msg.onboard_control_sensors_present & bit) == 0)
				status = HardwareStatus.NOT_PRESENT;
			else if ((msg.onboard_control_sensors_enabled & bit) == 0)
				status = HardwareStatus.NOT_AVAILABLE;
			else if ((msg.onboard_control_sensors_health & bit) == 0)
				status = HardwareStatus.WRONG_MEASUREMENTS;
			else
				status = HardwareStatus.WORKS_PROPERLY;

			for (HardwareStatusSubscriber subs : hwListeners)
				subs.hardwareDeviceStatusUpdated(BOARD_DEVICES[i], status);
		}
	}

	// "JIG: MOTORS test: 1101" gives MOTORS {true, true, false, true}
	private void decodeJigTestReport(String line)
	{
		int prefix = line.indexOf(JIG_TEST_PREFIX);
		int suffix = line.indexOf(JIG_TEST_SUFFIX);
		if (prefix < 0 || suffix < prefix)
			return;

		HardwareDevice device;
		try {
			device = HardwareDevice.valueOf(line.substring(prefix + JIG_TEST_PREFIX.length(), suffix));
		} catch (IllegalArgumentException e) {
			return;
		}
		String flags = line.substring(suffix + JIG_TEST_SUFFIX.length()).trim();
		boolean[] health = new boolean[flags.length()];
		for (int i = 0; i < health.length; i++)
			health[i] = flags.charAt(i) == '1';

		notifyJigHealth(device, health);
	}

	@Override
	public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID)
	{
		switch (packet.msgid)
		{
			case msg_heartbeat.MAVLINK_MSG_ID_HEARTBEAT:
			{
				if (packet.sysid == CONTROLLER_SYSID)
					break;
				msg_heartbeat msg = new msg_heartbeat();
				msg.unpack(packet.payload);
				decodeHeartbeat(msg);
				break;
			}
			case msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS:
			{
				if (packet.sysid == CONTROLLER_SYSID)
					break;
				msg_sys_status msg = new msg_sys_status();
				msg.unpack(packet.payload);
				decodeSysStatus(msg);
				break;
			}
			case msg_statustext.MAVLINK_MSG_ID_STATUSTEXT:
			{
				msg_statustext msg = new msg_statustext();
				msg.unpack(packet.payload);
				decodeJigTestReport(msg.getText());
				break;
			}
		}
	}
}
