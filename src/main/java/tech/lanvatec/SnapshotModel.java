/*
 * Holds one snapshot frame: its image, sequence id, display delay in seconds and a name derived
 * from the id. Setting or changing the id rewrites the name to "<id>.png", the same pattern
 * saveSnapshotToDirectory uses for image files.
 */
package tech.lanvatec;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.Image;

public class SnapshotModel { //Data Model
    private Image snapshot;
    private Integer seq_id = 0;
    private Double delay_sec = 0.0;
    private String name = "";

    /**
     * If id is null, toString throws, and the exception is caught and logged. By then snapshot,
     * seq_id and delay_sec are already updated, but name is left as before.
     */
    public void setSnapshot(Image snap, Integer id, Double delay_sec){
        try {
            snapshot = snap;
            seq_id = id;
            this.delay_sec = delay_sec;
            name = this.seq_id.toString() + ".png";
        }
        catch (Exception ex) {
            Logger logger;
            logger = Logger.getLogger("MainLogger");
            logger.log(Level.SEVERE, "Failed to add new snapshot in model.", ex);
        }
    }

    /**
     * Overrides the derived name until the next setSnapshot or changeId call.
     */
    public void setSnapshotName(String name){
        try {
            this.name = name;
        }
        catch (Exception ex) {
            Logger logger;
            logger = Logger.getLogger("MainLogger");
            logger.log(Level.SEVERE, "Failed to set path in model.", ex);
        }
    }
    public Image getSnapshotImage() {
        return snapshot;
    }

    public Integer getSeqId() {
        return seq_id;
    }
    public Double getDelaySec() {
        return delay_sec;
    }
    public void setDelaySec(Double newValue) {
        this.delay_sec = newValue;
    }

    public String getSnapshotName() {
        return name;
    }

    /**
     * If new_id is null, seq_id becomes null and the exception is logged, with name unchanged.
     */
    public void changeId(Integer new_id) {
        try {
            seq_id = new_id;
            name = seq_id.toString() + ".png";
        }
        catch (Exception ex) {
            Logger logger;
            logger = Logger.getLogger("MainLogger");
            logger.log(Level.SEVERE, "Failed to change seg_id in model.", ex);
        }
    }

    public void changeSnapshot(Image new_snap) {
        try {
            snapshot = new_snap;
        }
        catch (Exception ex) {
            Logger logger;
            logger = Logger.getLogger("MainLogger");
            logger.log(Level.SEVERE, "Failed to change snapshot in model.", ex);
        }
    }

    public void changeDelay(Double new_delay) {
        try {
            delay_sec = new_delay;
        }
        catch (Exception ex) {
            Logger logger;
            logger = Logger.getLogger("MainLogger");
            logger.log(Level.SEVERE, "Failed to change delay in model.", ex);
        }
    }

}
