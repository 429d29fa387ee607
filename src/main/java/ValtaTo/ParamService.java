/*
 * Keeps a name-keyed map of onboard parameters in step with the vehicle through PARAM_VALUE
 * replies, PARAM_REQUEST_READ requests and PARAM_SET writes. The singleton subscribes to the
 * commutator when it is created and reacts only after initialize has supplied a transmitter. start
 * launches a 25 ms timer that either resends the longest-waiting unacknowledged change or requests
 * the next missing index. Replies fill the map, acknowledge pending changes and shrink the missing
 * list, and listeners hear of each of these events. The map, the missing list and the flags are
 * guarded by syncObject.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_param_request_read;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class ParamService implements PacketsSubscriber {


    private Map<String, OnboardParameter> paramsMap;

    /**
     * Holds the indexes not yet received; it is filled from the first reply's param_count and
     * emptied as replies arrive.
     */
    private List<Short> unsynchronizedParameterIndexes;

    /**
     * Records the last index requested, so the timer walks the missing list in rising order before
     * it wraps around.
     */
    private short lastRequestedParamIndex = -1;
    private volatile boolean isParamsSynchronized = false;
    private Timer paramUpdaterTimer = null;

    private final Object syncObject = new Object();

    private PacketsTransmitter transmitter;
    private boolean isInitialized = false;

    private static ParamService instance = null;

    private Logger logger = Logger.getLogger("CoreLogger");

    /**
     * Cleared when a change is accepted, and set again by the timer once no change is pending, so
     * allAcked fires once per batch of changes.
     */
    private boolean isAllAcked;

    private boolean isServiceStarted = false;

    public void initialize(PacketsTransmitter transmitter) {
        if (transmitter != null) {
            logger.info(String.format("ParamService is initialize"));
            this.transmitter = transmitter;
            isInitialized = true;
        }
        isServiceStarted = false;
    }

    /**
     * Because the constructor subscribes here, PacketsCommutator.initialize must already have run
     * when the instance is first created.
     */
    private ParamService() {
        paramsMap = new HashMap<String, OnboardParameter>();
        unsynchronizedParameterIndexes = new LinkedList<Short>();
        eraseAllParameters();
        PacketsCommutator.addSubscriber(this, msg_param_value.MAVLINK_MSG_ID_PARAM_VALUE);
        isServiceStarted = false;
    }

    public static ParamService getInstance() {
        if (instance == null) {
            instance = new ParamService();
        }
        return instance;
    }

    /**
     * Returns the service to its unsynchronized state, so a later timer tick starts over by
     * requesting index 0.
     */
    public void eraseAllParameters() {
        synchronized (syncObject) {
            isAllAcked = true;
            isParamsSynchronized = false;
            lastRequestedParamIndex = -1;
            unsynchronizedParameterIndexes.clear();
            paramsMap.clear();
        }
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public Map<String, OnboardParameter> getAllParams() {
        return paramsMap;
    }

    public void start() {
        if (!isServiceStarted) {
            TimerTask paramUpdaterTask = new TimerTask() {
                @Override
                public void run() {
                    // Ticks before initialize do nothing, because there is no transmitter to send
                    // with.
                    if (!isInitialized) return;

                    OnboardParameter eldestParam = null;

                    synchronized (syncObject) {
                        long minTimestamp = Long.MAX_VALUE;
                        // Picks the unacknowledged parameter with the oldest timestamp. Sending
                        // refreshes that timestamp, so several pending changes are sent in turn,
                        // one per tick.
                        for (OnboardParameter param : paramsMap.values()) {
                            if (param.isAcked() == false) {
                                long lastTs = param.getLastModificationTs();
                                if (lastTs < minTimestamp) {
                                    minTimestamp = lastTs;
                                    eldestParam = param;
                                }
                            }
                        }

                        // All changed parameters values was acked
                        if (eldestParam == null) {
                            if (isAllAcked == false) {
                                isAllAcked = true;
                                for (ParamServiceListener listener : listeners) {
                                    listener.allAcked();
                                }
                            }

                            // Request the next missing parameter after the last requested one
                            boolean requested = false;
                            // Example: with missing indexes 3, 7 and 9 and 7 last requested, the
                            // tick asks for 9. On the next tick no index is above 9, so the code
                            // wraps around to 3.
                            for (int i = 0; i < unsynchronizedParameterIndexes.size(); i++) {
                                short index = unsynchronizedParameterIndexes.get(i);
                                if (index > lastRequestedParamIndex) {
                                    requestParamByIndex(index);
                                    lastRequestedParamIndex = index;
                                    requested = true;
                                    break;
                                }
                            }
                            if (requested == false && unsynchronizedParameterIndexes.size() != 0) {
                                lastRequestedParamIndex = unsynchronizedParameterIndexes.get(0);
                                requestParamByIndex(lastRequestedParamIndex);
                            }
                            // While unsynchronized and with nothing requested above, index 0 is
                            // requested; before the first reply, this request is what brings in
                            // the parameter count.
                            if ((requested == false) && (isParamsSynchronized == false)) {
                                requestParamByIndex((short) 0);
                            }
                        }
                        // Send changed parameter to onboard
                        else {
                            // For a default restore the pending value is Float.MAX_VALUE, so that
                            // marker is what gets sent. Refreshing the timestamp afterwards puts
                            // this parameter behind the others that are still waiting.
                            sendParamByName(eldestParam.getName(), eldestParam.getNewValue());
                            eldestParam.setLastModificationTsToNow();
                        }
                    }
                }
            };
            paramUpdaterTimer = new Timer();
            // The first run is immediate, and later runs follow every 25 ms on the timer's own
            // thread.
            paramUpdaterTimer.schedule(paramUpdaterTask, 0, 25);
            isServiceStarted = true;
        }
    }

    public boolean isAllSynchronized() {
        return isParamsSynchronized;
    }

    public void stop() {
        paramUpdaterTimer.cancel();
        isServiceStarted = false;
    }

    /**
     * An unknown name returns false. An accepted restore is not sent here; the timer sends it.
     */
    public boolean restoreDefaultValue(String name) {
        OnboardParameter param = paramsMap.get(name);
        if (param != null) {
            boolean res;
            synchronized (syncObject) {
                res = param.restoreDefaultValue();
                if (res) isAllAcked = false;
            }
            return res;
        }
        return false;
    }
    public boolean modifyParameterValue(String name, float value) {
        OnboardParameter param = paramsMap.get(name);
        if (param != null) {
            boolean res;
            synchronized (syncObject) {
                res = param.modifyValue(value);
                if (res) isAllAcked = false;
            }
            return res;
        }
        return false;
    }

    public void requestParamByIndex(short index) {
        logger.info("requestParamByIndex " + String.valueOf(index));
        msg_param_request_read msg = new msg_param_request_read();
        msg.param_index = index;
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }

    /**
     * Scans every value by name. When none matches, it returns a fresh placeholder with an empty
     * name, index 0 and value 0, so the result is never null.
     */
    public OnboardParameter getParameterByName(String name){
        OnboardParameter parameter = new OnboardParameter("",0,0);
        if(!paramsMap.isEmpty())
        for(OnboardParameter par : paramsMap.values()){
            if(par.getName().equals(name)){
                parameter = par;
            }
        }
        return parameter;
    }

    /**
     * Only the name and value are filled in, and the message goes out on connection 0.
     */
    private void sendParamByName(String name, float newValue) {
        msg_param_set msg = new msg_param_set();
        msg.setParam_Id(name);
        msg.param_value = newValue;
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }

    public interface ParamServiceListener {
        void wholeParamsListReceived(Map<String, OnboardParameter> params);
        void paramAcked(OnboardParameter param, boolean isRestoredDefault);
        void paramUpdated(OnboardParameter param);
        void allAcked();
    }
    private List<ParamServiceListener> listeners = new  ArrayList<ParamServiceListener>();

    public void addListener(ParamServiceListener listener) {
        // A listener added after synchronization gets the full map at once, because
        // wholeParamsListReceived fires again only after eraseAllParameters and a new full load.
        if (!listeners.contains(listener) && (listener != null)) {
            listeners.add(listener);
            if (isParamsSynchronized == true) {
                listener.wholeParamsListReceived(paramsMap);
            }
        }
    }

    public void removeListener(ParamServiceListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onReceiveMavPacket(MAVLinkPacket mavPacket, int connectionID) {
        if (!isInitialized) return;
        synchronized (syncObject) {
            msg_param_value msg = new msg_param_value();
            msg.unpack(mavPacket.payload);

            // Parsing of new parameter
            String paramName = Utils.getTextFromBytes(msg.param_id);
            logger.info(String.format("New param: %s | value %f | index %d | params count %d | listeners %d",
                    paramName, msg.param_value, msg.param_index, msg.param_count, listeners.size()));


            // Check if we are at the start of synchronization (filling the list with all params keys)
            if ((isParamsSynchronized == false) && (unsynchronizedParameterIndexes.size() == 0)) {
                for (short i = 0; i < msg.param_count; i++) {
                    unsynchronizedParameterIndexes.add(i);
                }
            }

            // Update parameter in the map
            if (!paramsMap.containsKey(paramName)) {
                OnboardParameter param = new OnboardParameter(paramName, msg.param_index, msg.param_value);
                // The last four bytes of the name field hold the bounds as two big-endian signed
                // 16-bit numbers: bytes 0x01 0x2C give 300, and 0xFF 0x9C give -100.
                int len =msg.param_id.length;
                float minValue = (short) (((msg.param_id[len - 4] & 0xFF)<<8) | (msg.param_id[len - 3] & 0xFF));
                float maxValue = (short) (((msg.param_id[len-2] & 0xFF)<<8)| (msg.param_id[len - 1] & 0xFF));
                param.setMinMaxBounds(minValue,maxValue);
                paramsMap.put(paramName, param);
            }
            else {
                OnboardParameter param = paramsMap.get(paramName);
                // Read before the ack, because tryAckNewValue overwrites the pending value that
                // marks a restore.
                boolean isRestoringDefault = param.isRestoringDefault();
                boolean paramAcked = param.isAcked();
                // paramAcked fires only when a change was pending. After an ack the confirmed
                // value already matches, so isValueUpdated returns false; paramUpdated therefore
                // fires only for replies that differ from the confirmed value.
                if (param.tryAckNewValue(msg.param_value) && !paramAcked) {
                    for (ParamServiceListener listener : listeners) {
                        listener.paramAcked(param, isRestoringDefault);
                    }
                }
                if (param.isValueUpdated(msg.param_value)) {
                    for (ParamServiceListener listener : listeners) {
                        listener.paramUpdated(param);
                    }
                }
            }

            // We are synchronized, if we received all parameters (send read_by_index command to each)
            unsynchronizedParameterIndexes.remove(new Short((short) msg.param_index));
        }


        // Checked after the lock is released, so listener callbacks run without holding
        // syncObject.
        if ((isParamsSynchronized == false) && (unsynchronizedParameterIndexes.size() == 0)) {
            isParamsSynchronized = true;

            for (ParamServiceListener listener : listeners) {
                listener.wholeParamsListReceived(paramsMap);
            }

        }
    }
}
