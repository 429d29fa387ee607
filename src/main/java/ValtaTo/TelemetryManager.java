/*
 * Turns the board's telemetry streams on and off and passes their decoded values on. switchStream
 * by name reaches a private switchStream(StreamType, boolean), which records the stream in
 * streamsOn, arms a timeout task and queues the repeated command on one daemon timer. Packets come
 * in through onReceiveMavPacket, which marks a stream as received, cancels its timeout and decodes
 * its values; if no packet comes, the timer thread runs streamTimedOut instead. streamsOn,
 * switchTimeouts and switchListeners are used from the caller's thread, the timer thread and the
 * packet thread, and are touched only inside methods synchronized on the instance.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_manual_control;
import com.MAVLink.common.msg_rc_channels;
import com.MAVLink.enums.MAV_CMD;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/**
 * Singleton that switches the board's telemetry streams, each named by its StreamType's
 * getStreamName(); initialize(transmitter) first. switchStream(name, true) sends COMMAND_INT
 * MAV_CMD_SET_MESSAGE_INTERVAL, param1 = the message id, param2 = STREAM_RATE_HZ messages per
 * second (as RcChannelsManager asks for RC channels), 5 times 50 ms apart; streamSwitched(name,
 * true) follows the first such message, streamSwitched(name, false) when none came within
 * SWITCH_TIMEOUT_MS. switchStream(name, false): the same command with param2 = -1, no report. The
 * values of each message of a stream switched on go to the values listeners.
 */
public class TelemetryManager implements PacketsSubscriber
{
	public enum StreamType
	{
		/**
		 * The names of each constant must equal the keys decodeValues puts for it, because
		 * listeners match values by these names.
		 */
		RC_CHANNELS(msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS, "chan1_raw", "chan2_raw", "chan3_raw", "chan4_raw",
				"chan5_raw", "chan6_raw", "chan7_raw", "chan8_raw", "rssi"),
		MANUAL_CONTROL(msg_manual_control.MAVLINK_MSG_ID_MANUAL_CONTROL, "x", "y", "z", "r", "buttons");

		/**
		 * MAVLink message id, used for the subscription, as param1 of the switch command, and to
		 * match incoming packets.
		 */
		private final int msgId;
		private final String[] valuesNames;

		StreamType(int msgId, String... valuesNames)
		{
			this.msgId = msgId;
			this.valuesNames = valuesNames;
		}

		/**
		 * The enum constant name, e.g. "RC_CHANNELS"; switchStream(String) compares it exactly,
		 * case included.
		 */
		public String getStreamName()
		{
			return name();
		}

		public String[] getValuesNames()
		{
			return valuesNames;
		}
	}

	public interface SwitchStatusStreamListener
	{
		void streamSwitched(String name, boolean isSwitched);
	}

	public interface TelemetryValuesListener
	{
		/**
		 * values: value name to value, in getValuesNames() order.
		 */
		void telemetryValuesReceived(String streamName, Map<String, Number> values);
	}

	/**
	 * Sent as param2 when switching on; switching off sends -1 there.
	 */
	private final static int STREAM_RATE_HZ = 5;
	/**
	 * How long a stream switched on may go without its first message before streamSwitched(name,
	 * false) is reported.
	 */
	private final static int SWITCH_TIMEOUT_MS = 3000;

	/**
	 * Listeners per stream name; a name that matches no StreamType is stored but never notified.
	 */
	private Map<String, List<SwitchStatusStreamListener>> switchListeners = new HashMap<>();
	private List<TelemetryValuesListener> valuesListeners = new CopyOnWriteArrayList<>();

	public synchronized void addStreamSwitchingListener(String name, SwitchStatusStreamListener toAdd)
	{
		switchListeners.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(toAdd);
	}

	public void addValuesListener(TelemetryValuesListener toAdd)
	{
		valuesListeners.add(toAdd);
	}

	private PacketsTransmitter _transmitter = null;
	// streams switched on; false until their first message came
	private Map<StreamType, Boolean> streamsOn = new HashMap<>();
	/**
	 * Pending first-message timeout per stream. An entry exists only from switching on until the
	 * first message, the timeout, or the next switch.
	 */
	private Map<StreamType, TimerTask> switchTimeouts = new HashMap<>();
	/**
	 * One daemon thread runs both the timeouts and the delayed sends, so they never overlap and do
	 * not keep the JVM alive.
	 */
	private Timer timer = new Timer(true);

	private static TelemetryManager _instance = null;
	private Logger logger = Logger.getLogger("CoreLogger");

	private TelemetryManager()
	{
	}

	public static synchronized TelemetryManager getInstance()
	{
		if(_instance == null)
			_instance = new TelemetryManager();

		return _instance;
	}

	/**
	 * Keeps the transmitter; subscribes once, so PacketsCommutator.initialize must have run.
	 */
	public synchronized void initialize(PacketsTransmitter transmitter)
	{
		// A second call only replaces the transmitter used for later sends.
		if(_transmitter == null)
		{
			for (StreamType type : StreamType.values())
				PacketsCommutator.addSubscriber(this, type.msgId);
		}
		_transmitter = transmitter;
	}

	/**
	 * A name that matches no type does nothing.
	 */
	public void switchStream(String streamName, boolean enable)
	{
		for (StreamType type : StreamType.values())
		{
			if (type.getStreamName().equals(streamName))
				switchStream(type, enable);
		}
	}

	private synchronized void switchStream(StreamType type, boolean enable)
	{
		// Cancelling the earlier timeout first means that switching on twice within 3000 ms
		// restarts the wait instead of leaving two timeouts.
		TimerTask pending = switchTimeouts.remove(type);
		if (pending != null)
			pending.cancel();

		if (enable)
		{
			// false until the first message arrives; onReceiveMavPacket ignores the ids of types
			// that are not keys in this map.
			streamsOn.put(type, false);
			TimerTask timeout = new TimerTask() {
				@Override
				public void run() {
					streamTimedOut(type, this);
				}
			};
			switchTimeouts.put(type, timeout);
			timer.schedule(timeout, SWITCH_TIMEOUT_MS);
		}
		else
		{
			// Once the entry is removed, onReceiveMavPacket drops messages that still arrive;
			// switching off sends no streamSwitched.
			streamsOn.remove(type);
		}

		msg_command_int msg = new msg_command_int();
		msg.command = MAV_CMD.MAV_CMD_SET_MESSAGE_INTERVAL;
		msg.param1 = type.msgId;
		msg.param2 = enable ? STREAM_RATE_HZ : -1;
		// The 5 copies go out on the timer thread at 0, 50, 100, 150 and 200 ms, not on the
		// caller's thread.
		sendPacketRepeats(msg.pack(), 5);
		logger.info(String.format("Telemetry stream %s switched %s", type.getStreamName(), enable ? "on" : "off"));
	}

	private void sendPacketRepeats(final MAVLinkPacket packet, int repeats)
	{
		// Taken now, so the queued sends keep the transmitter of switching time even if initialize
		// replaces it in between.
		final PacketsTransmitter transmitter = _transmitter;
		for (int i = 0; i < repeats; i++)
		{
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					transmitter.sendMavlinkPacket(packet, 0);
				}
			}, 50 * i);
		}
	}

	private synchronized void streamTimedOut(StreamType type, TimerTask task)
	{
		// A task cancelled while it already waits for this lock still runs. Comparing it with the
		// map's current task drops it when a newer switch or the first message has replaced or
		// removed it.
		if (switchTimeouts.get(type) != task)
			return;
		switchTimeouts.remove(type);
		streamsOn.remove(type);
		logger.info("Telemetry stream " + type.getStreamName() + " not received");
		notifySwitched(type, false);
	}

	private void notifySwitched(StreamType type, boolean isSwitched)
	{
		// Only called while the instance lock is held, and that lock guards this HashMap.
		List<SwitchStatusStreamListener> list = switchListeners.get(type.getStreamName());
		if (list == null)
			return;
		for (SwitchStatusStreamListener subs : list)
			subs.streamSwitched(type.getStreamName(), isSwitched);
	}

	private Map<String, Number> decodeValues(StreamType type, MAVLinkPacket packet)
	{
		// LinkedHashMap keeps the insertion order below, which matches getValuesNames().
		Map<String, Number> values = new LinkedHashMap<>();
		switch (type)
		{
			case RC_CHANNELS:
			{
				msg_rc_channels msg = new msg_rc_channels();
				msg.unpack(packet.payload);
				values.put("chan1_raw", msg.chan1_raw);
				values.put("chan2_raw", msg.chan2_raw);
				values.put("chan3_raw", msg.chan3_raw);
				values.put("chan4_raw", msg.chan4_raw);
				values.put("chan5_raw", msg.chan5_raw);
				values.put("chan6_raw", msg.chan6_raw);
				values.put("chan7_raw", msg.chan7_raw);
				values.put("chan8_raw", msg.chan8_raw);
				values.put("rssi", msg.rssi);
				break;
			}
			case MANUAL_CONTROL:
			{
				msg_manual_control msg = new msg_manual_control();
				msg.unpack(packet.payload);
				values.put("x", msg.x);
				values.put("y", msg.y);
				values.put("z", msg.z);
				values.put("r", msg.r);
				values.put("buttons", msg.buttons);
				break;
			}
		}
		return values;
	}

	@Override
	public synchronized void onReceiveMavPacket(MAVLinkPacket packet, int connectionID)
	{
		for (StreamType type : StreamType.values())
		{
			// Only streams switched on through this class are decoded; other packets with the same
			// id are ignored.
			if (type.msgId != packet.msgid || !streamsOn.containsKey(type))
				continue;

			// First message after switching on: report success once and stop the timeout.
			if (!streamsOn.get(type))
			{
				streamsOn.put(type, true);
				TimerTask pending = switchTimeouts.remove(type);
				if (pending != null)
					pending.cancel();
				notifySwitched(type, true);
			}

			Map<String, Number> values = decodeValues(type, packet);
			// Listeners run on the packet receiving thread while the instance lock is held.
			for (TelemetryValuesListener subs : valuesListeners)
				subs.telemetryValuesReceived(type.getStreamName(), values);
		}
	}
}
