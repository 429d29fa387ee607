package ValtaTo;

import java.net.InetAddress;

/**
 * Sends a raw byte array to the given address. The port is left to the implementation.
 */
public interface NetworkTransmitter {                                     //NetworkTransmitter interface; responsible for sending byte arrays through network
    void sendBytesArray(byte[] bytesToSend, InetAddress ipAddress);
}
