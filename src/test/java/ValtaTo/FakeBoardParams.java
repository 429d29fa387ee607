package ValtaTo;

import com.MAVLink.MAVLinkPacket;
import com.MAVLink.common.msg_param_request_read;
import com.MAVLink.common.msg_param_set;
import com.MAVLink.common.msg_param_value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Test board for ParamService: answers PARAM_REQUEST_READ by index and PARAM_SET by name with
 * PARAM_VALUE (min and max in param_id bytes 12-15), delivered through PacketsCommutator from its
 * own thread as a link would.
 */
public class FakeBoardParams implements PacketsTransmitter {
    public final List<String> names = new ArrayList<>();
    public final Map<String, float[]> params = new ConcurrentHashMap<>();   // value, min, max
    public final List<String> sets = new CopyOnWriteArrayList<>();          // "name=value" as received
    private final ExecutorService link = Executors.newSingleThreadExecutor();
    private static volatile FakeBoardParams connected;

    public FakeBoardParams param(String name, float value, int min, int max) {
        names.add(name);
        params.put(name, new float[] {value, min, max});
        return this;
    }

    /**
     * Joins ParamService to this board and waits until it has read the list. A board connected
     * before it answers no more, and the list is erased before any answer of this board can come.
     */
    public void connect() throws Exception {
        PacketsCommutator.initialize();
        FakeBoardParams previous = connected;
        connected = this;
        if (previous != null) previous.link.submit(() -> { }).get();
        ParamService service = ParamService.getInstance();
        service.eraseAllParameters();
        service.initialize(this);
        service.start();
        for (int i = 0; i < 100 && !service.isAllSynchronized(); i++) Thread.sleep(50);
    }

    public float value(String name) {
        return params.get(name)[0];
    }

    private void answer(int index) {
        String name = names.get(index);
        float[] p = params.get(name);
        msg_param_value msg = new msg_param_value();
        msg.setParam_Id(name);
        msg.param_id[12] = (byte) ((int) p[1] >> 8);
        msg.param_id[13] = (byte) p[1];
        msg.param_id[14] = (byte) ((int) p[2] >> 8);
        msg.param_id[15] = (byte) p[2];
        msg.param_value = p[0];
        msg.param_count = names.size();
        msg.param_index = index;
        MAVLinkPacket packet = msg.pack();
        packet.sysid = 2;
        link.execute(() -> {
            if (connected == this) PacketsCommutator.onReceivePacket(packet, 0);
        });
    }

    @Override
    public void sendMavlinkPacket(MAVLinkPacket packet, int connectionID) {
        if (packet.msgid == msg_param_request_read.MAVLINK_MSG_ID_PARAM_REQUEST_READ) {
            msg_param_request_read msg = new msg_param_request_read();
            msg.unpack(packet.payload);
            if (msg.param_index >= 0 && msg.param_index < names.size()) answer(msg.param_index);
        } else if (packet.msgid == msg_param_set.MAVLINK_MSG_ID_PARAM_SET) {
            msg_param_set msg = new msg_param_set();
            msg.unpack(packet.payload);
            String name = Utils.getTextFromBytes(msg.param_id);
            params.get(name)[0] = msg.param_value;
            sets.add(name + "=" + msg.param_value);
            answer(names.indexOf(name));
        }
    }

    @Override
    public void sendMavlinkPacketToESP(MAVLinkPacket packet, int connectionID) {
    }
}
