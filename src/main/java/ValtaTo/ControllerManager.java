/*
 * Tracks a hand controller's state from its SYS_STATUS heartbeats and pushes the wanted settings
 * back to it. A heartbeat from sysid and compid 255 refreshes the connected timestamp, decodes the
 * status bit field, and tells listeners which peer slots are alive. The public setters only record
 * a target and raise a flag. A 250 ms timer task compares each target with the last decoded state
 * and resends command_int messages through ConnectionsManager until they match, but only while a
 * heartbeat arrived within 3000 ms.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_param_map_rc;
import com.MAVLink.common.msg_statustext;
import com.MAVLink.common.msg_sys_status;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class ControllerManager implements PacketsSubscriber
{
	public interface ControllerManagerListener
	{
		/**
		 * Receives the indices 0–19 whose bits are set in the heartbeat's sensors-present mask.
		 */
		void updatePeerConnections(ArrayList<Integer> alivePeers);
	}

	private List<ControllerManagerListener> listeners = new ArrayList<>();
	/**
	 * Sent as param_index in PARAM_MAP_RC messages to pick the ESP-NOW erase and enter-binding
	 * actions.
	 */
	private final static int ESPNOW_ERASE_BINDING_PARAM_INDEX = 5998;
	private final static int ESPNOW_ENTER_BINDING_PARAM_INDEX = 5999;

	private final static int MAX_PEERS_COUNT = 20;
	private final static int CONNECTED_TIMEOUT_MS = 3000;
	public void addListener(ControllerManagerListener toAdd)
	{
		listeners.add(toAdd);
	}

	public void removeListener(ControllerManagerListener toRemove)
	{
		listeners.remove(toRemove);
	}

	// controller status variables
	private long lastControllerHbTimestampMs = 0;

	private float _controllerBatPercents = 0;

	private boolean _isControllerBatFull = false;

	private boolean _isControllerManualControlEnabled = true;

	private boolean _isControllerIMUControlEnabled = false;

	private boolean _isControllerHeadfreeEnabled = false;

	private boolean _manualControlTargetValue = true;
	private int _targetControllerMode = CONTROLLER_MODE_DEFAULT;

	private static final int CONTROLLER_MODE_DEFAULT = 0;
	private static final int CONTROLLER_MODE_DEVICE_FLASHING = 1;
	private static final int CONTROLLER_MODE_WIRE_DEVICE_FLASHING = 2;
	private int _controllerMode = CONTROLLER_MODE_DEFAULT;
	private int _controllerLeftSwitch = 0;
	private int _controllerRightSwitch = 0;

	private PacketsTransmitter _transmitter;

	private static ControllerManager _instance = null;
	private Timer cmdProcessingTimer;
	
	private boolean manualControlSwitchCmd = false;
	private boolean modeSwitchCmd = false;
	private Logger logger = Logger.getLogger("CoreLogger");

	private ControllerManager()
	{
		PacketsCommutator.addSubscriber(this, msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS);
		PacketsCommutator.addSubscriber(this, msg_statustext.MAVLINK_MSG_ID_STATUSTEXT);
		_transmitter = ConnectionsManager.getInstance();

		// The manual-control command is resent only while manualControlSwitchCmd is set, and that
		// flag clears once the decoded state matches. The mode command is resent whenever target
		// and decoded mode differ; modeSwitchCmd is cleared only after they match.
		TimerTask manualControlTask = new TimerTask() {
			@Override
			public void run() {
				if(isControllerConnected()) {
					if (manualControlSwitchCmd) {
						if (_manualControlTargetValue != _isControllerManualControlEnabled) {
							setManualControlState(_manualControlTargetValue);
							logger.info(String.format("send setManualControlState: %s", String.valueOf(_manualControlTargetValue)));
						} else {
							manualControlSwitchCmd = false;
						}
					}

					if(_targetControllerMode != _controllerMode) {
						setControllerMode(_targetControllerMode);
						logger.info(String.format("send setControllerMode: %s", String.valueOf(_targetControllerMode)));
					} else {
						if(modeSwitchCmd) {
							modeSwitchCmd = false;
						}
					}
				}
			}
		};

		cmdProcessingTimer = new Timer();
		// Runs first at once, then every 250 ms on the Timer's own thread.
		cmdProcessingTimer.schedule(manualControlTask, 0, 250);
	}

	public static ControllerManager getInstance()
	{
		if(_instance == null)
			_instance = new ControllerManager();

		return _instance;
	}

	/**
	 * Only this timer is cancelled; Timers already started by sendPacketRepeats still fire.
	 */
	public void stop() {
		cmdProcessingTimer.cancel();
	}

	public void enableManualControl() {
		manualControlSwitchCmd = true;
		_manualControlTargetValue = true;
	}

	public void disableManualControl()
	{
		manualControlSwitchCmd = true;
		_manualControlTargetValue = false;
	}

	public void setFlashingMode()
	{
		modeSwitchCmd = true;
		_targetControllerMode = CONTROLLER_MODE_DEVICE_FLASHING;
	}

	public void setWireFlashingMode()
	{
		modeSwitchCmd = true;
		_targetControllerMode = CONTROLLER_MODE_WIRE_DEVICE_FLASHING;
	}

	public void setDefaultMode() {
		modeSwitchCmd = true;
		_targetControllerMode = CONTROLLER_MODE_DEFAULT;
	}

	/**
	 * Set state for controller manual control
	 *
	 * @param enabled new manual control state
	 */
	private void setManualControlState(boolean enabled) {
		// Command 31011 carries 1 or 0 in param1; connectionID 0 sends it to every peer on the
		// main channel.
		msg_command_int msg = new msg_command_int();
		msg.command = 31011;
		msg.param1 = enabled ? 1 : 0;
		_transmitter.sendMavlinkPacket(msg.pack(),0);
	}

	/**
	 * Set controller mode
	 *
	 * @param mode new controller mode
	 */
	private void setControllerMode(int mode)
	{
		// Command 31012 carries the mode number (0 default, 1 flashing, 2 wire flashing) in
		// param1.
		msg_command_int msg = new msg_command_int();
		msg.command = 31012;
		msg.param1 = mode;
		_transmitter.sendMavlinkPacket(msg.pack(),0);
	}

	/**
	 * Decode current state of controller
	 *
	 * @param status current status of controller
	 */
	private void decodeControllerState(long status) {
		// Bits 0–2 scale the battery by 13.5, so level 7 reads 94.5. Bit 3 marks a full battery,
		// bits 4–5 and 6–7 hold the left and right switches, bits 8–10 the manual, IMU and
		// headfree flags, and bits 16–23 the mode. Example: 0x10305 gives battery 67.5, both
		// switches 0, manual and IMU on, headfree off, mode 1.
		_controllerBatPercents = 13.5f * (status & 0x7);
		_isControllerBatFull = (status & 0x8) > 0;
		_controllerLeftSwitch = (int) ((status >> 4) & 0x3);
		_controllerRightSwitch = (int) ((status >> 6) & 0x3);
		_isControllerManualControlEnabled = (status & 0x100) > 0;
		_isControllerIMUControlEnabled = (status & 0x200) > 0;
		_isControllerHeadfreeEnabled = (status & 0x400) > 0;
		_controllerMode = (int) ((status >> 16) & 0xff);

		logger.info(String.format("Controller: bat %d, lsw: %s, rsw: %s, man: %s, imu: %s, hf: %s, mode: %s",
				(int) _controllerBatPercents,
				String.valueOf(_controllerLeftSwitch),
				String.valueOf(_controllerRightSwitch),
				String.valueOf(_isControllerManualControlEnabled),
				String.valueOf(_isControllerIMUControlEnabled),
				String.valueOf(_isControllerHeadfreeEnabled),
				String.valueOf(_controllerMode)));
	}

	public boolean isControllerConnected()
	{
		// True only when the last heartbeat is under 3000 ms old.
		return (System.currentTimeMillis() - lastControllerHbTimestampMs) < CONNECTED_TIMEOUT_MS;
	}

	/**
	 * Sends go out at 0, 50, 100... ms, each from its own Timer, so 5 repeats span 200 ms; each
	 * Timer ends after its send. The same packet object is reused, and sendMavlinkPacket rewrites
	 * its seq and sysid each time.
	 */
	private void sendPacketRepeats(MAVLinkPacket packet, int repeats, boolean broadcast)
	{
		for (int i = 0; i < repeats; i++)
		{
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Broadcast maps to connectionID -1, which makes ConnectionsManager set sysid
					// 255.
					_transmitter.sendMavlinkPacket(packet, broadcast ? -1 : 0);
					timer.cancel();
				}
			}, 50 * i);
		}
	}

	public void espNowEraseBindingData() {
		msg_param_map_rc msg = new msg_param_map_rc();
		msg.param_index = ESPNOW_ERASE_BINDING_PARAM_INDEX;
		// Five sends, 50 ms apart, on the main channel without broadcast.
		sendPacketRepeats(msg.pack(), 5, false);
	}

	public void espNowEnterBindingMode()
	{
		msg_param_map_rc msg = new msg_param_map_rc();
		msg.param_index = ESPNOW_ENTER_BINDING_PARAM_INDEX;
		sendPacketRepeats(msg.pack(), 5, false);
	}

	@Override
	public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID)
	{
		switch (packet.msgid)
		{
			case msg_sys_status.MAVLINK_MSG_ID_SYS_STATUS:
			{
				msg_sys_status sysmsg = new msg_sys_status();
				sysmsg.unpack(packet.payload);

				logger.info(String.format("SysState msg: sysid: %d, compid: %d", packet.sysid, packet.compid));

				// Only the controller heartbeat, with sysid and compid both 255, is processed;
				// other SYS_STATUS packets are only logged.
				if (packet.sysid == 0xff && packet.compid == 0xff) {
					// Controller heartbeat message
					ArrayList<Integer> alivePeers = new ArrayList<>();

					for (int i = 0; i < MAX_PEERS_COUNT; i++) {
						if (Utils.getBit(sysmsg.onboard_control_sensors_present, i) != 0) {
							alivePeers.add(i);
						}
					}

					decodeControllerState(sysmsg.onboard_control_sensors_enabled);

					for (ControllerManagerListener subs: listeners)
					{
						subs.updatePeerConnections(alivePeers);
					}

					// Set after the listeners run, so a listener calling isControllerConnected
					// still sees the previous heartbeat's time.
					lastControllerHbTimestampMs = System.currentTimeMillis();
				}
				break;
			}
		}
	}


}
