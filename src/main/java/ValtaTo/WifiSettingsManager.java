/*
 * Sends text commands to the ESP as MAVLink status-text messages on connection 0. It parses
 * incoming status texts that start with "ESP." to update the cached SSID, password and channel and
 * to notify listeners. Write methods update the cache at once, without waiting for a reply.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_statustext;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class WifiSettingsManager implements PacketsSubscriber{
	
	public enum AuthSettingsValidationStatus{
		ALL_OK,
		TOO_LONG_SSID,
		TOO_LONG_PASS,
		TOO_SHORT_SSID,
		TOO_SHORT_PASS
	}
	
	private List<WifiSettingsListener> listeners = new ArrayList<WifiSettingsListener>();
	public void addListener(WifiSettingsListener toAdd) {
        listeners.add(toAdd);
    }
	
	

	private Logger logger = Logger.getLogger("CoreLogger");
	
	PacketsTransmitter transmitter;
	
	String SSID = "";
	String PASS = "";
	String wifiChannel = "";
	
	public WifiSettingsManager(PacketsTransmitter transmitter) {
		PacketsCommutator.addSubscriber(this, msg_statustext.MAVLINK_MSG_ID_STATUSTEXT);
		this.transmitter = transmitter;
	}	
	
	public void sendText(String str){
		msg_statustext msg = new msg_statustext();
		msg.setText(str);
		msg.severity = 0;
		MAVLinkPacket pack = msg.pack();
		
		// ID 0 resolves through the ESP lookup to the peer whose ESP link has ID 1, which is the
		// first address ever registered.
		transmitter.sendMavlinkPacketToESP(pack, 0);
	}
	
	public void restartWiFi(){
		sendText("ESP:reboot");
	}
	
	public void resetToRandomSSID(){
		sendText("ESP:setRandomSSID");
	}
	
	public void readSSID_Pass(){		
		sendText("ESP:ssid_pass_request");		
	}
	
	public void writeSSID_Pass(String ssid, String pass){
		// Example: ssid "home" and pass "12345678" send "ESP:setAuth:home,12345678;".
		sendText("ESP:setAuth:" + ssid + "," + pass + ";");
		this.SSID = ssid;
		this.PASS = pass;
	}
	
	public void setWifiChannel(String channel){
		sendText("ESP:setChan:" + channel);
		this.wifiChannel = channel;
	}
	
	public String getSSID() {
		return SSID;
	}
	
	public String getPass() {
		return PASS;
	}
	
	/**
	 * Checks run in order and each later failure overwrites the result, so password problems win:
	 * SSID "" with pass "abc" returns TOO_SHORT_PASS. Accepted lengths are 1 to 18 characters for
	 * the SSID and 8 to 18 for the password.
	 */
	public AuthSettingsValidationStatus isSSID_PassValid(String editSSID, String editPass){
		AuthSettingsValidationStatus res = AuthSettingsValidationStatus.ALL_OK;
		if(editSSID.length()>18) res = AuthSettingsValidationStatus.TOO_LONG_SSID;
		if(editSSID.length()<1)  res = AuthSettingsValidationStatus.TOO_SHORT_SSID;
		if(editPass.length()>18) res = AuthSettingsValidationStatus.TOO_LONG_PASS;		
		if(editPass.length()<8)  res = AuthSettingsValidationStatus.TOO_SHORT_PASS;
		return res;
	}

	@Override
	public void onReceiveMavPacket(MAVLinkPacket packet, int connectionID) {
				
		msg_statustext msg = new msg_statustext();
		msg.unpack(packet.payload);
		String newLine = msg.getText();
		
		//auth messages carry the password, keep them out of the log
		if(!newLine.startsWith("ESP.auth")) logger.info(newLine);
		
		//parsing ESP` messages from start
		String startEspToken = newLine.length() >= 4 ? newLine.substring(0, 4) : "";
		// Texts shorter than four characters get an empty token and skip parsing.
		if( startEspToken.equals("ESP.") ){
					
			//parsing testText (example) "ESP.wifiChan:11"
			String[] separated = newLine.split("\\:"); 
										
			// Example: "ESP.auth:home:12345678" sets SSID "home" and PASS "12345678". A colon
			// inside either value splits it into more fields, and fields past the third are
			// ignored.
			if(separated[0].equals("ESP.auth") && separated.length >= 3){
				SSID = separated[1];
				PASS = separated[2];
				for (WifiSettingsListener listener : listeners)
		            listener.authSettingsChanged(SSID, PASS);
			}
				
			if(separated[0].equals("ESP.wifiChan") && separated.length >= 2){
				wifiChannel = separated[1];
				for (WifiSettingsListener listener : listeners)
		            listener.wifiChannelChanged(wifiChannel);
			}
		}
	}

}
