/*
 * Loads the vehicle's parameter list into a list kept unique by index, and pushes local changes
 * back through PARAM_SET, separately from ParamService. initialize builds a fresh singleton bound
 * to a transmitter and subscribed to PARAM_VALUE replies; getInstance returns null before that.
 * With auto-sending on, a 100 ms timer resends changed parameters and requests missing indexes.
 * Replies are added to the list, marked as received and passed to the static listeners. Both the
 * timer tick and the reply handler hold the instance lock, so they never interleave.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_param_request_read;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

public class ParametersManager implements PacketsSubscriber {

    /**
     * Static, so the listeners outlive any instance that initialize replaces and are shared by all
     * instances.
     */
    private static List<ParametersTuningSubscriber> listeners = new ArrayList<ParametersTuningSubscriber>();
    /**
     * The timer sends each change at most five times, one send per 100 ms tick, unless a matching
     * reply stops it first.
     */
    private static final int RESEND_COUNT = 5;

    public void addListener(ParametersTuningSubscriber toAdd) {
        listeners.add(toAdd);
    }

    public void clearListeners() { listeners.clear(); }

    private static ParametersManager instance = null;
    /**
     * Static, so only one auto-sending timer exists at a time; it runs the task of the instance
     * that switched it on.
     */
    private static Timer autoSendingTimer = null;

    private boolean autoSendingMode=false;


    /**
     * set autoSendingMode parameters
     * @param isEnable true if allowed to send parameters
     */
    public void setAutoSendingMode(boolean isEnable) {
        // Repeated calls with the current mode do nothing, so the timer is created only on a
        // switch to on and cancelled only on a switch to off.
        if (autoSendingMode == isEnable) {
            return;
        }
        autoSendingMode = isEnable;

        if (autoSendingMode) {

            if (autoSendingTimer == null) {
                autoSendingTimer = new Timer();
                // First run is immediate, then every 100 ms. A task can be scheduled only once, so
                // each new timer gets its own one; it holds the instance lock that the replies take.
                autoSendingTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (ParametersManager.this) {
                            autoSendingTimerTask.run();
                        }
                    }
                }, 0, 100);
            }
        }
        else {
            if (autoSendingTimer != null) {
                autoSendingTimer.cancel();
                autoSendingTimer = null;
            }
        }
    }


    /**
     * Holds one flag per index. It is allocated on the first tick after the count is known and
     * reset to null whenever the list is cleared.
     */
    private volatile boolean paramReceivedStatus[] = null;
    /**
     * Marks where the next scan for a missing index begins; it advances by one each tick and wraps
     * past the end.
     */
    private int indexToRequest = 0;

    TimerTask autoSendingTimerTask = new TimerTask() {
        @Override
        public void run() {

            // Each pending change is sent once per tick and its counter lowered, so a counter of 5
            // gives five sends about 100 ms apart.
            for (int i = 0; i < paramsList.size(); i++) {
                if (paramsList.get(i).isChangedSendCounter > 0) {
                    setParam(paramsList.get(i).name, paramsList.get(i).value);
                    paramsList.get(i).isChangedSendCounter--;
                    paramsList.get(i).lastSendTs = Instant.now().toEpochMilli();


                }
            }

            // Request all parameters continuously!
            if (!isAllParamsReceived()) {
                if (paramsCount != 0) {
                    if (paramReceivedStatus == null) {
                        paramReceivedStatus = new boolean[paramsCount];
                        for (int i = 0; i < paramsCount; i++) {
                            paramReceivedStatus[i] = false;
                        }
                    }
                    // Example: with flags true, false, true, false and indexToRequest 1, the tick
                    // requests 1. The next two ticks start at 2 and 3, and both request 3. The
                    // start then wraps to 0, and 1 is requested again. A scan that finds nothing
                    // sends no request that tick.
                    if (indexToRequest >= paramReceivedStatus.length) {
                        indexToRequest = 0;
                    }
                    for (int i = indexToRequest; i < paramReceivedStatus.length; i++)
                    {
                        if (paramReceivedStatus[i] == false) {
                            requestParam((short)i);
                            break;
                        }
                    }
                    indexToRequest++;
                }
                else {
                    // Until a reply supplies the count, index 0 is requested on each tick to
                    // obtain it.
                    paramReceivedStatus = null;
                    requestParam((short)0);
                }
            }

        }
    };

    public class Parameter {
        public String name;
        public int index;
        public float value;
        public short minValue;
        public short maxValue;
        public long lastSendTs = 0;
        public int isChangedSendCounter=0;


        /**
         * @param v object to compare
         * @return comparison result
         */
        @Override
        public boolean equals(Object v) {
            boolean retVal = false;
            if (v instanceof Parameter) {
                Parameter ptr = (Parameter) v;
                retVal = (ptr.index == this.index);
            }
            return retVal;
        }


        @Override
        public int hashCode() {
            int hash = 7;
            hash = 17 * hash + (this.name != null ? this.name.hashCode() : 0);
            return hash;
        }

    }


    List<Parameter> paramsList = new ArrayList<Parameter>();
    public int paramsCount = 0;

    PacketsTransmitter transmitter;


    /**
     * Static flag telling initialize whether the current instance is registered with the
     * commutator.
     */
    public static boolean isSubscribedRx=false;

    private ParametersManager()
    {

    }

    /**
     * Replaces the instance and its transmitter on every call; the replaced instance's timer stops
     * and its subscription passes to the new one, so the commutator holds one subscription.
     */
    public static void initialize(PacketsTransmitter _transmitter) {
        if(isSubscribedRx) {
            instance.setAutoSendingMode(false);
            PacketsCommutator.removeSubscriber(instance);
            isSubscribedRx=false;
        }
        instance = new ParametersManager();

        if(!isSubscribedRx) {
            PacketsCommutator.addSubscriber(instance, msg_param_value.MAVLINK_MSG_ID_PARAM_VALUE);
            isSubscribedRx=true;
        }
        instance.transmitter = _transmitter;

    }

    public static ParametersManager getInstance(){
        return instance;
    }


    /**
     * Checks, is all params received and equal to list size value
     * @return true if all params received
     */
    public boolean isAllParamsReceived() {
        // Returns false while the count is unknown, because a count of zero never counts as
        // complete.
        return ((paramsCount == paramsList.size()) && (paramsCount > 0));
    }

    /**
     * @return list with parameters
     */
    public List<Parameter> getParamsList() {
        return paramsList;
    }

    /**
     * Request the parameter with index 0
     */
    public void updateParamsValues(){
        // Sends a single request; any further requests come from the timer.
        requestParam((short) 0);
    }


    /**
     * @param name is parameter name
     * @return current value of this parameter. Return 0 if parameter not found
     */
    public synchronized float getParamValue(String name){
        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).name.equals(name)) {
                return paramsList.get(i).value;
            }
        }

        return 0;
    }

    /**
     * @param index searched param
     * @param value new param value
     */
    public synchronized void markParamAsChanged(int index, float value) {

        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).index == index) {

                paramsList.get(i).isChangedSendCounter = RESEND_COUNT + 0;
                paramsList.get(i).value = value;

                return;
            }
        }
    }

    /**
     * Set value for the present param
     * @param name param name
     * @param value new param value
     */
    public synchronized void changeParam(String name, float value) {
        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).name.equals(name)) {
                // An equal value leaves any pending resends untouched, and an unknown name is
                // ignored.
                if (paramsList.get(i).value != value) {
                    paramsList.get(i).isChangedSendCounter = RESEND_COUNT + 0;
                    paramsList.get(i).value = value;
                }
                return;
            }

        }
    }

    /**
     * erase all params
     */
    public synchronized void eraseAllParams() {
        indexToRequest = 0;
        paramReceivedStatus = null;
        paramsCount = 0;
        paramsList.clear();

    }




    /**
     * Stop resending the present param if new and current values are equal
     * @param param param to compare
     */
    private void unmarkParamIfValid(Parameter param) {
        // Only the first entry with the same name is checked. Float.compare treats NaN as equal to
        // NaN and 0.0 as different from -0.0.
        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).name.equals(param.name)) {
                if (Float.compare(paramsList.get(i).value,param.value)==0) {
                    paramsList.get(i).isChangedSendCounter = 0;
                }
                return;
            }
        }
    }

    /**
     * send all changed params
     */
    public synchronized void sendChangedParams() {

        // Each pending change is sent once and its counter zeroed, so the timer does not resend
        // it.
        for (int i = 0; i < paramsList.size(); i++) {
            if (paramsList.get(i).isChangedSendCounter > 0) {
                setParam(paramsList.get(i).name, paramsList.get(i).value);
                paramsList.get(i).isChangedSendCounter = 0;
            }
        }
    }

    /**
     * Clear param list and request the parameter with index 0
     */
    public synchronized void startLoadParams() {
        // Performs the same reset as eraseAllParams, plus an immediate request for index 0, whose
        // reply brings the count.
        paramsList.clear();
        indexToRequest = 0;
        paramReceivedStatus = null;
        paramsCount = 0;
        requestParam((short)0);
    }

    /**
     * Only the name and value are filled in, and the message is sent on connection 0, as every
     * request here is.
     */
    public void setParam(String name, float value) {
        msg_param_set msg = new msg_param_set();
        msg.setParam_Id(name);
        msg.param_value = value;
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }

    public void requestParam(short index) {
        msg_param_request_read msg = new msg_param_request_read();
        msg.param_index = index;
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }
    public void requestParam(String strId, short index) {
        msg_param_request_read msg = new msg_param_request_read();
        msg.param_index = index;
        msg.setParam_Id(strId);
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacket(pack, 0);
    }

    /**
     * Builds the same request as requestParam(String, short) but sends it through the
     * transmitter's ESP path.
     */
    public void requestEspParam(String strId, short index) {
        msg_param_request_read msg = new msg_param_request_read();
        msg.param_index = index;
        msg.setParam_Id(strId);
        MAVLinkPacket pack = msg.pack();
        transmitter.sendMavlinkPacketToESP(pack, 0);
    }

    private Logger logger = Logger.getLogger("CoreLogger");

    @Override
    public synchronized void onReceiveMavPacket(MAVLinkPacket mavPacket, int connectionID) {

        msg_param_value msg = new msg_param_value();
        msg.unpack(mavPacket.payload);

        logger.info(String.format("New param: %s | value %f | index %d | params count %d | listeners %d",
                getText(msg.param_id), msg.param_value, msg.param_index,msg.param_count, listeners.size()));

        Parameter param = new Parameter();
        param.name = getText(msg.param_id);
        param.value = msg.param_value;
        param.index = msg.param_index;

        // The last four bytes of the name field are read as two big-endian signed 16-bit bounds;
        // for example, bytes 0x00 0x64 give 100.
        int len =msg.param_id.length;
        param.minValue = (short) (((msg.param_id[len - 4] & 0xFF)<<8) | (msg.param_id[len - 3] & 0xFF));
        param.maxValue = (short) (((msg.param_id[len-2] & 0xFF)<<8)| (msg.param_id[len - 1] & 0xFF));

        // Every reply overwrites the count, so the most recent reply's count decides when the list
        // is complete.
        paramsCount = msg.param_count;

        // A reply is added only while the list is short and its index is new. Repeats therefore
        // never grow the list, and allParamsReceived fires once, on the reply that fills it.
        if (paramsList.size() < paramsCount) {

            boolean found = false;
            for (Parameter p: paramsList) {
                if (p.index == param.index) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                paramsList.add(param);

                if (paramsList.size() == paramsCount) { // All params received
                    for (ParametersTuningSubscriber listener : listeners) {
                        listener.allParamsReceived(paramsList);
                    }
                }
            }
        }

        // The range check skips indexes that lie beyond an array sized from an earlier count.
        if (paramReceivedStatus != null && param.index < paramReceivedStatus.length) paramReceivedStatus[param.index] = true;

        // Every reply is passed on, including repeats and replies that were not added to the list.
        for (ParametersTuningSubscriber listener : listeners) {
            listener.paramValueReceived(param);
        }

        // A reply whose value matches the one being resent stops those resends early.
        unmarkParamIfValid(param);
    }

    /**
     * Copies bytes up to the first zero or the end of the array, one char per byte, with no
     * charset decoding.
     */
    public String getText(byte [] data){
        String result="";
        for(int i = 0; ((i < data.length) && (data[i] != 0x00)); i++){
            char val = (char)data[i];
            result+=val;
        }
        return result;
    }

}
