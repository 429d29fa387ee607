/*
 * Callbacks for SSID/password and channel values that the ESP reports back.
 */
package ValtaTo;

public interface WifiSettingsListener {
	public abstract void authSettingsChanged(String SSID, String pass);
	public abstract void wifiChannelChanged(String channel);
}
