/*
 * Routes each received MAVLink packet to the subscribers registered for its message ID, and counts
 * packets for a loss estimate on connection 0. initialize must run before any subscriber is added
 * or any packet is routed, because it creates the per-ID lists that addSubscriber and
 * onReceivePacket index into. Subscribers are called while the list lock is held, so their
 * callbacks run one at a time.
 */
package ValtaTo;

import com.MAVLink.MAVLinkPacket;

import java.util.ArrayList;
import java.util.logging.Logger;

public class PacketsCommutator {
    /**
     * This is the highest message ID served: initialize creates MAX_IDs + 1 lists, one for each ID
     * from 0 to 255.
     */
    private static final int MAX_IDs = 255;
    private static ArrayList<ArrayList<PacketsSubscriber>> subscribersLists = new ArrayList<ArrayList<PacketsSubscriber>>();
    private static final Object subscribersListLock = new Object();
    private static Logger logger = Logger.getLogger("CoreLogger");

    public static void initialize() {
        synchronized(subscribersListLock) {
            for (int i = 0; i <= MAX_IDs; i++) {
                subscribersLists.add(new ArrayList<PacketsSubscriber>());
            }
        }
    }

    private static int prevPacketSeq = 0;
    private static int dropPackCounter = 0;
    private static int receivedPacksCounter = 0;
    private static int activeNanopixId = -1;

    public static void setActiveNanopixId(int id)
    {
        activeNanopixId = id;
    }

    public synchronized static void onReceivePacket(MAVLinkPacket mavPacket, int connectionID) {
        if(DevEnvironment.getInstance().isDropRxPacket()) return;
        // Once a system ID is selected, packets from any other system are dropped, except those
        // with system ID 255.
        if(activeNanopixId != -1 && (mavPacket.sysid != 255) && (mavPacket.sysid != activeNanopixId))
        {
            return;
        }

        // Check for dropped MAVLink packet on Radio Connection
        if (connectionID == 0) {
            int packetSeq = mavPacket.seq;
            // Example: a previous sequence of 10 and a new one of 13 give a difference of 3, so 2
            // packets count as dropped. A zero or negative difference, as on a repeat or a
            // wrap-around, adds nothing.
            int dif = (packetSeq - prevPacketSeq);
            if (dif > 1) {
                dropPackCounter += (dif - 1);
            }
            prevPacketSeq = packetSeq;
            receivedPacksCounter++;
        }

        int packetID = mavPacket.msgid;
        boolean subscribersIsExist = false;
        synchronized(subscribersListLock) {
            for (PacketsSubscriber subs : subscribersLists.get(packetID)) {
                subs.onReceiveMavPacket(mavPacket, connectionID);
                subscribersIsExist = true;
            }
        }
        if (!subscribersIsExist) {
            logger.info(String.format("No subscribers for packet ID: %d", packetID));
        }
    }

    public static void addSubscriber(PacketsSubscriber newSubscriber, int packetID) {
        synchronized(subscribersListLock) {
            // IDs outside 0 to 255 are ignored without an error.
            if ((packetID >= 0) && (packetID <= MAX_IDs)) {
                subscribersLists.get(packetID).add(newSubscriber);
            }
        }
    }

    public static void removeSubscriber(PacketsSubscriber subscriber) {
        synchronized(subscribersListLock) {
            for (ArrayList<PacketsSubscriber> subscribersList : subscribersLists) {
                subscribersList.remove(subscriber);
            }
        }
    }

    public static int getReceivedPacksCounter() {
        return receivedPacksCounter;
    }

    /**
     * Reading the rate also resets both counters, so each call covers only the packets since the
     * previous call: 3 dropped over 97 received gives about 0.031.
     */
    public static float getDropRate() {
        float dropRate = 0f;
        if (receivedPacksCounter > 0) {
            dropRate = (float)dropPackCounter / (float)receivedPacksCounter;
        }
        receivedPacksCounter = 0;
        dropPackCounter = 0;
        return dropRate;
    }
}
