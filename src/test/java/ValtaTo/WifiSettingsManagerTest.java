/*
 * Checks that WifiSettingsManager sends each Wi-Fi command as a status-text packet on the ESP
 * channel only, and that a listener hears only a well-formed auth line among the status texts fed
 * in through PacketsCommutator. PacketsCommutator.initialize runs before anything is sent or
 * received.
 */
package ValtaTo;

import static org.junit.jupiter.api.Assertions.*;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_statustext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class WifiSettingsManagerTest {

    @Test
    void wifiCommandsGoToTheEspAndItsAuthAnswerIsRead() {
        PacketsCommutator.initialize();
        List<String> toEsp = new CopyOnWriteArrayList<>();
        // The transmitter fails the test on the general channel and records each ESP packet's
        // decoded text, so the list holds the exact command strings in call order.
        WifiSettingsManager wifi = new WifiSettingsManager(new PacketsTransmitter() {
            public void sendMavlinkPacket(MAVLinkPacket packet, int connectionID) { fail("Wi-Fi commands go on the ESP channel"); }
            public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID) {
                msg_statustext msg = new msg_statustext();
                msg.unpack(packet.payload);
                toEsp.add(msg.getText());
            }
        });
        List<String> auth = new CopyOnWriteArrayList<>();
        wifi.addListener(new WifiSettingsListener() {
            // Joining ssid and password with a slash lets one list comparison check both values
            // and how many times the listener fired.
            public void authSettingsChanged(String ssid, String pass) { auth.add(ssid + "/" + pass); }
            public void wifiChannelChanged(String channel) { }
        });

        wifi.readSSID_Pass();
        wifi.writeSSID_Pass("Home", "secret123");
        wifi.restartWiFi();
        wifi.resetToRandomSSID();
        // Every command starts with "ESP:". The auth write joins SSID and password with a comma
        // and ends with a semicolon.
        assertEquals(List.of("ESP:ssid_pass_request", "ESP:setAuth:Home,secret123;", "ESP:reboot", "ESP:setRandomSSID"), toEsp);

        // There are three lines: one without the auth prefix, one valid line, and one with a
        // single field after the prefix. Only the second should reach the listener.
        for (String line : new String[] {"ESP: started", "ESP.auth:NANOPIX_1C86:pw123456", "ESP.auth:broken"}) {
            msg_statustext msg = new msg_statustext();
            msg.setText(line);
            PacketsCommutator.onReceivePacket(msg.pack(), 1);
        }
        assertEquals(List.of("NANOPIX_1C86/pw123456"), auth, "only a whole ESP.auth:<ssid>:<pass> line counts");
        // The SSID comes from the valid line, so the malformed one after it left it unchanged.
        assertEquals("NANOPIX_1C86", wifi.getSSID());
    }
}
