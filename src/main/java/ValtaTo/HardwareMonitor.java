/*
 * Tracks per-device hardware status carried by onboard parameters whose names start with "HM:". It
 * keeps one DeviceStatusInfo per device name and pushes each update to subscribers. Values arrive
 * from ParamService either as the whole list or as single acknowledged parameters.
 */
package ValtaTo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HardwareMonitor implements ParamService.ParamServiceListener {
    
    private List<HardwareMonitorSubscriber> listeners = new ArrayList<>();
    public void addListener(HardwareMonitorSubscriber toAdd) {
        listeners.add(toAdd);
        // When parameters are already synchronized, every status is replayed so the new listener
        // starts with data; earlier listeners receive these updates again too.
        if (paramService.isAllSynchronized()) {
            wholeParamsListReceived(paramService.getAllParams());
        }
    }
    public void clearListeners() {
      listeners.clear();
    }
    
    private static HardwareMonitor instance = null;
    private ParamService paramService = ParamService.getInstance();
    private HardwareMonitor() {
        // The service is started before this monitor subscribes to it.
        paramService.start();
        paramService.addListener(this);
    }
    public static HardwareMonitor getInstance() {
        if (instance == null) {
            instance = new HardwareMonitor();
        }
        return instance;
    }
    
    private Map<String, DeviceStatusInfo> devStatus = new HashMap<>();
    
    // параметры "HM:<устройство>" несут битовую маску состояния в битах float
    private void parseParameter(OnboardParameter param) {
        if (param.getName().startsWith("HM:")) {
            // Takes the text between the first and any second colon: "HM:GPS" gives "GPS".
            String devName = param.getName().split(":")[1];
            DeviceStatusInfo deviceStatusInfo = null;
            if (!devStatus.containsKey(devName)) {
                deviceStatusInfo = DeviceStatusInfoFactory.createDeviceStatusInfo(devName);
                devStatus.put(devName, deviceStatusInfo);
            }
            deviceStatusInfo = devStatus.get(devName);
            // Copies the raw bits rather than converting the number: a value of 1.0f gives mask
            // 0x3F800000.
            int mask = Float.floatToIntBits(param.getNewValue());
            deviceStatusInfo.setMask(mask);
            for (HardwareMonitorSubscriber s: listeners) {
                s.hwDeviceStatusUpdated(deviceStatusInfo);
            }
        }
    }
    @Override
    public void wholeParamsListReceived(Map<String, OnboardParameter> params) {
        for (OnboardParameter param: params.values()) {
            parseParameter(param);
        }
        
    }

    @Override
    public void allAcked() {
    }

    @Override
    public void paramUpdated(OnboardParameter updatedParam) {
    }

    /**
     * Only acknowledged values and the full list feed the monitor; paramUpdated is ignored.
     */
    @Override
    public void paramAcked(OnboardParameter updatedParam, boolean isDefaultRestored) {
        parseParameter(updatedParam);
    }
    
}
