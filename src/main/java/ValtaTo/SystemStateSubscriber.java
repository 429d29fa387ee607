package ValtaTo;

/**
 * Receivers of the board's state from SystemManager; called on the packet receiving thread, and
 * deviceDisconnected on SystemManager's timer thread.
 */
public interface SystemStateSubscriber {
    /**
     * flightState 0 means on the ground.
     */
    void systemStateReceived(int flightState, boolean isHeadfreeEnable, boolean isImuCalibrated, boolean isMotionless);
    void deviceConnected();
    void deviceDisconnected();
    /**
     * Voltage in millivolts and current in centiamperes, as SYS_STATUS carries them.
     */
    void updateBatteryStatus(int batteryVoltage, int batteryCurrent);
    void heartbeatReceived(long loopIntervalMicros, String stateName, boolean isImuCalibrated);
}
