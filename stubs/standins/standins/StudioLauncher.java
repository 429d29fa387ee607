// Stand-in launcher, for runs here only: installs the studio's stand-ins (the generated-frames
// webcam driver and the generated-tone microphone), then starts the program as usual. Start it
// with --stand_mode.
package standins;

import com.github.sarxos.webcam.Webcam;

public class StudioLauncher {

    public static void main(String[] args) {
        Webcam.setDriver(new GeneratedWebcamDriver());
        // Generated cameras may be open in several studios at once, so they take no lock.
        for (Webcam webcam : Webcam.getWebcams()) {
            webcam.getLock().disable();
        }
        System.setProperty("javax.sound.sampled.TargetDataLine", "standins.MicrophoneStandIn"); // generated-tone microphone
        tech.lanvatec.Main.main(args);
    }
}
