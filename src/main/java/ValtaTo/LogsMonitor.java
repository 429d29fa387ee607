/*
 * Collects status text messages arriving as MAVLink STATUSTEXT packets into an in-memory log and
 * forwards each new entry to LogsMonitorListener objects. The single instance subscribes to
 * PacketsCommutator for that message id when first created; onReceiveMavPacket then unpacks each
 * packet, maps its severity to a LogMessageType, stores the entry and notifies listeners. Adding
 * listeners, reading, clearing and receiving all synchronize on the instance, so a reader gets a
 * consistent copy while packets arrive.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_statustext;

import java.util.ArrayList;
import java.util.List;

public class LogsMonitor implements PacketsSubscriber {              //LogsMonitor

    private List<LogsMonitorListener> listeners = new ArrayList<LogsMonitorListener>();      //initializing a list of referencing listeners of LogsMonitor
    /**
     * Duplicates and null are not filtered, so a listener added twice is notified twice.
     */
    public synchronized void addListener(LogsMonitorListener toAdd) {            //method for adding new listeners of LogsMonitor
        listeners.add(toAdd);
    }

    private static LogsMonitor instance = null;                     //LogsMonitor instance
    private ArrayList<LogMessage> logMessages = new ArrayList<LogMessage>();  //initializing an array for storing LogMessage-s

    private LogsMonitor() {
        PacketsCommutator.addSubscriber(this, msg_statustext.MAVLINK_MSG_ID_STATUSTEXT);
    }

    public static LogsMonitor getInstance(){                  //getting instance of LogsMonitor
        if (instance == null)
        {
            instance = new LogsMonitor();
        }
        return instance;
    }


    /**
     * Returns a copy, since incoming packets add to the list on the receive thread.
     */
    public synchronized ArrayList<LogMessage> getLogMessages() {
        return new ArrayList<LogMessage>(logMessages);
    }

    public synchronized void clearAll(){
        logMessages.clear();
    }

    @Override
    synchronized public void onReceiveMavPacket(MAVLinkPacket packet, int connectionSourceID) {
        msg_statustext msg = new msg_statustext();
        msg.unpack(packet.payload);

        String newLine = msg.getText();

        LogMessage.LogMessageType type = LogMessage.LogMessageType.DefaultLog;
        // Severity 0, 1 and 2 map to DefaultLog, CompleteLog and ErrorLog; any other value keeps
        // DefaultLog.
        switch (msg.severity){
            case 0:
                type = LogMessage.LogMessageType.DefaultLog;
                break;
            case 1:
                type = LogMessage.LogMessageType.CompleteLog;
                break;
            case 2:
                type = LogMessage.LogMessageType.ErrorLog;
                break;
            default:
                break;
        }

        LogMessage newLogMsg = new LogMessage(newLine, type);

        logMessages.add(newLogMsg);

        // Listeners run on the receiving thread while the monitor is held, so a listener may call
        // getLogMessages, but other threads wait until it returns.
        for (LogsMonitorListener logsLst : listeners) {
            logsLst.newLogMessageReceived(newLogMsg);
        }
    }
}
