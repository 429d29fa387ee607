/*
 * Tests TelemetryManager's stream switching. `switchStream` sends a SET_MESSAGE_INTERVAL command
 * through the injected transmitter, which collects it into `wire`. The first matching packet from
 * the board then reports the stream as switched on and passes its field values to listeners. A
 * stream that stays silent is reported failed after a delay. RcChannelsManager is checked for how
 * PARAM_MAP_RC maps reach its subscribers.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_command_int;
import com.MAVLink.common.msg_param_map_rc;
import com.MAVLink.common.msg_rc_channels;
import com.MAVLink.enums.MAV_CMD;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TelemetryManagerTest {

    private final List<MAVLinkPacket> wire = new CopyOnWriteArrayList<>();
    /**
     * Holds each switching report as "name ok"; timed polls return null when no report comes.
     */
    private final BlockingQueue<String> switched = new LinkedBlockingQueue<>();
    private final TelemetryManager tm = TelemetryManager.getInstance();

    @BeforeEach
    void setUp() {
        PacketsCommutator.initialize();
        tm.initialize(new PacketsTransmitter() {
            public void sendMavlinkPacket(MAVLinkPacket packet, int connectionID) { wire.add(packet); }
            public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID) { wire.add(packet); }
        });
    }

    /**
     * Waits up to 40 × 25 ms = 1 s for five packets, decodes the fifth as the command, and empties
     * `wire` for the next call.
     */
    private msg_command_int lastCommand() throws InterruptedException {
        for (int i = 0; i < 40 && wire.size() < 5; i++) Thread.sleep(25);
        assertEquals(5, wire.size(), "sent 5 times, as RcChannelsManager does");
        msg_command_int cmd = new msg_command_int();
        cmd.unpack(wire.get(4).payload);
        assertEquals(MAV_CMD.MAV_CMD_SET_MESSAGE_INTERVAL, cmd.command);
        wire.clear();
        return cmd;
    }

    @Test
    void streamOnAsksTheBoardAndReportsTheFirstMessage() throws Exception {
        String name = TelemetryManager.StreamType.RC_CHANNELS.getStreamName();
        BlockingQueue<Map<String, Number>> values = new LinkedBlockingQueue<>();
        tm.addStreamSwitchingListener(name, (n, ok) -> switched.add(n + " " + ok));
        tm.addValuesListener((stream, v) -> values.add(v));

        tm.switchStream(name, true);
        msg_command_int on = lastCommand();
        // param1 names the message by its id, and param2 is the interval, positive when the stream
        // is switched on.
        assertEquals(msg_rc_channels.MAVLINK_MSG_ID_RC_CHANNELS, on.param1);
        assertTrue(on.param2 > 0);

        msg_rc_channels rc = new msg_rc_channels();
        rc.chan1_raw = 1500;
        MAVLinkPacket packet = rc.pack();
        packet.sysid = 2;
        // Sent from system 2, the board. This first RC_CHANNELS both confirms the switch and
        // delivers its values by field name.
        PacketsCommutator.onReceivePacket(packet, 0);
        assertEquals(name + " true", switched.poll(1, TimeUnit.SECONDS));
        assertEquals(1500, values.poll(1, TimeUnit.SECONDS).get("chan1_raw").intValue());

        tm.switchStream(name, false);
        // An interval of -1 is the MAVLink value that stops a message.
        assertEquals(-1f, lastCommand().param2);
        assertNull(switched.poll(100, TimeUnit.MILLISECONDS), "switching off is not reported");
    }

    @Test
    void streamThatNeverComesIsReportedFailed() throws Exception {
        String name = TelemetryManager.StreamType.MANUAL_CONTROL.getStreamName();
        tm.addStreamSwitchingListener(name, (n, ok) -> switched.add(n + " " + ok));

        tm.switchStream(name, true);
        // Nothing may come for 2.5 s; then the failure must arrive within the next 2 s.
        assertNull(switched.poll(2500, TimeUnit.MILLISECONDS));
        assertEquals(name + " false", switched.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void rcChannelMapsByNameAndDisablingAreTaken() throws Exception {
        List<String> maps = new CopyOnWriteArrayList<>();
        RcChannelsManager rc = new RcChannelsManager(new PacketsTransmitter() {
            public void sendMavlinkPacket(MAVLinkPacket packet, int connectionID) { }
            public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID) { }
        });
        try {
            rc.addListener(new RcChannelsSubscriber() {
                public void rcChannelsMapReceived(RcChannelMapInfo[] mapArray, int mapCount) {
                    maps.add(mapArray[0].paramName + " " + mapArray[0].paramIndex);
                }
                public void rcChannelValuesReceived(int[] channelsValues, int count) { }
            });
            msg_rc_channels channels = new msg_rc_channels();
            // One channel is announced before any map arrives.
            channels.chancount = 1;
            MAVLinkPacket packet = channels.pack();
            packet.sysid = 2;
            PacketsCommutator.onReceivePacket(packet, 0);
            // PARAM_MAP_RC: index -1 maps by name, -2 disables the channel's map
            for (short index : new short[] {-1, -2}) {
                msg_param_map_rc map = new msg_param_map_rc();
                map.setParam_Id("Rate P");
                map.param_index = index;
                map.scale = 1;
                packet = map.pack();
                packet.sysid = 2;
                PacketsCommutator.onReceivePacket(packet, 0);
            }
            // Both maps reach subscribers with their index unchanged, the disabling one included.
            assertEquals(List.of("Rate P -1", "Rate P -2"), maps);
        } finally {
            // The manager is registered with the shared static commutator, so it is removed here
            // to keep it from hearing later tests' packets.
            PacketsCommutator.removeSubscriber(rc);
        }
    }
}
