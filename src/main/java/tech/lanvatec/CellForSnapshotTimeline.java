/*
 * VBox that holds a public id and a separate nested VBox, created empty.
 */
package tech.lanvatec;

import javafx.scene.layout.VBox;

public class CellForSnapshotTimeline extends VBox{
    public int id;
    public VBox cell;

    public CellForSnapshotTimeline(int id) {
        this.id = id;
        cell = new VBox();
    }
}
