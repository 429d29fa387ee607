/*
 * Empty HBox subclass; its constructor adds no children or state.
 */
package tech.lanvatec;

import javafx.scene.layout.HBox;

public class CellForAddAudioFile extends HBox{
    CellForAddAudioFile(){
    }
}
