package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_manual_control;

public class ManualController {
    private static ManualController instance = null;                 //ManualController instance initialization
    private PacketsTransmitter transmitter;                          //initializing PacketsTransmitter
    /**
     * Volatile, so block and unlock calls from another thread are seen by sendManualControl
     * without taking its lock.
     */
    private volatile boolean isManualControlBlocked = false;         //initializing a volatile boolean isManualControlBlocked
                                                                     //which is responsible for blocking manual control

    private ManualController() {                                     //private ManualController constructor where instance of PacketsTransmitter "transmitter" is set
        transmitter = ConnectionsManager.getInstance();
    }

    public static ManualController getInstance(){                     //getting instance of ManualController
        if (instance == null) {
            instance = new ManualController();
        }
        return instance;
    }


    public void blockManualControl(){                              //turning isManualControlBlocked on
        isManualControlBlocked = true;
    }                                       //*Joystick control is blocked

    public void unlockManualControl(){                             //turning isManualControlBlocked off
        isManualControlBlocked = false;
    }                                     //*Joystick control is unlocked


    /**
     * While blocked, calls are dropped silently. The argument order differs from the field
     * mapping: pitch goes to x, roll to y, throttle to z and yaw rate to r.
     */
    synchronized public void sendManualControl(short thr, short yawRate, short rollSetPoint, short pitchSetPoint){
        if (isManualControlBlocked){
            return;
        }

        msg_manual_control msg = new msg_manual_control();
        msg.x = pitchSetPoint;
        msg.y = rollSetPoint;
        msg.z = thr;
        msg.r = yawRate;
        msg.buttons = 0;
        msg.target = 0;

        MAVLinkPacket packet = msg.pack();

        // Always sent on connection id 0.
        int defaultConnectionID = 0;
        transmitter.sendMavlinkPacket(packet, defaultConnectionID);
    }                                                             //*Methods lets to control drone manually by sending parameters to PacketsTransmitter

}
