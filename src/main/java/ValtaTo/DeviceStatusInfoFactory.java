/*
 * Builds a DeviceStatusInfo with availability at flag bit 1 and self-test passed at bit 2.
 */
package ValtaTo;

public class DeviceStatusInfoFactory {
    public static DeviceStatusInfo createDeviceStatusInfo(String devName) {
        DeviceStatusInfo info = new DeviceStatusInfo(devName);
        info.addLogicalParam(2, "is_dev_selftest_passed");
        info.addLogicalParam(1, "is_dev_available");
        return info;
    }
}
