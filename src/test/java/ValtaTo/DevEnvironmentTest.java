/*
 * Checks both drop rates at 0.5, so about 200 of 400 packets should get through; the 140 to 260
 * bounds leave room for random spread. Received packets go straight into PacketsCommutator and are
 * counted by a subscriber; sent ones go through ConnectionsManager and are counted at
 * FakeNanopixLink.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_param_map_rc;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

// --dev_drop_rx_rate and --dev_drop_tx_rate (Main sets them on DevEnvironment) drop that share of
// the received and of the sent packets.
class DevEnvironmentTest {

    private static final int ID = msg_param_map_rc.MAVLINK_MSG_ID_PARAM_MAP_RC;

    @Test
    void dropRatesDropThatShareOfReceivedAndSentPackets() throws Exception {
        DevEnvironment dev = DevEnvironment.getInstance();
        AtomicInteger delivered = new AtomicInteger();
        PacketsCommutator.initialize();
        PacketsCommutator.addSubscriber((packet, connectionID) -> delivered.incrementAndGet(), ID);
        try (FakeNanopixLink nanopix = new FakeNanopixLink()) {
            dev.setRxDropPacketRate(0.5f);
            for (int i = 0; i < 400; i++) PacketsCommutator.onReceivePacket(new msg_param_map_rc().pack(), 0);
            assertTrue(delivered.get() > 140 && delivered.get() < 260, "delivered " + delivered);
            dev.setRxDropPacketRate(0f);

            dev.setTxDropPacketRate(0.5f);
            for (int i = 0; i < 400; i++) {
                ConnectionsManager.getInstance().sendMavlinkPacket(new msg_param_map_rc().pack(), 0);
                Thread.sleep(1);
            }
            dev.setTxDropPacketRate(0f);
            int sent = 0;
            while (nanopix.next(ID, 500) != null) sent++;
            assertTrue(sent > 140 && sent < 260, "sent " + sent);
        } finally {
            // DevEnvironment is a singleton, so the rates are reset even when an assertion fails,
            // keeping them from reaching later tests.
            dev.setRxDropPacketRate(0f);
            dev.setTxDropPacketRate(0f);
        }
    }
}
