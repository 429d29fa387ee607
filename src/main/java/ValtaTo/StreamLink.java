package ValtaTo;

/**
 * Receives a byte stream one byte at a time
 */
public interface StreamLink {

    /**
     * Called separately for each byte of the incoming stream.
     */
    void newByteReceived(byte newByte);

}
