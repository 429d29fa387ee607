/*
 * HBox that only stores the integer id given to its constructor.
 */
package tech.lanvatec;

import javafx.scene.layout.HBox;

public class CellForAudioTimeline extends HBox{
    public int id;

    CellForAudioTimeline(int id) {
        this.id = id;
    }
}
