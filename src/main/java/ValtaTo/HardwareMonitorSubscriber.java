/*
 * Callback through which HardwareMonitor delivers a device's updated status.
 */
package ValtaTo;

public interface HardwareMonitorSubscriber {
    public void hwDeviceStatusUpdated(DeviceStatusInfo deviceStatusInfo);
}
