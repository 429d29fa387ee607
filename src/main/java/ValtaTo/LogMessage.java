package ValtaTo;

/**
 * Plain holder for one text line and its severity category. Both fields are public and can be
 * changed.
 */
public class LogMessage {
    //class for creating log messages that contain such types of data as line and type

    public enum LogMessageType {      //log message type(types)
        DefaultLog,
        CompleteLog,
        ErrorLog
    }

    public LogMessage(String line, LogMessageType type)                  //constructor for creating
    {
        this.line = line;
        this.type = type;
    }

    public LogMessageType type;                                  //field for storing type(types) of log message
    public String line;                                          //field for storing info about the log message
}
