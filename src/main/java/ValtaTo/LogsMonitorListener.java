package ValtaTo;

public interface LogsMonitorListener{
    /**
     * Called inside LogsMonitor's synchronized receive method, after the message has been stored.
     */
    void newLogMessageReceived(LogMessage newLine);                    //every listener of LogsMonitor must implement this method
}
