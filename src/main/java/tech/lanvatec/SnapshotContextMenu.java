/*
 * Holds one shared ContextMenu whose copy and insert items call a ContextManager's copyObject and
 * insertCopyObjects.
 */
package tech.lanvatec;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

public class SnapshotContextMenu {

    public ContextMenu contextMenu =   new ContextMenu();
    private static SnapshotContextMenu instance;
    public static SnapshotContextMenu getInstance(){
        if(instance == null){
            instance  = new SnapshotContextMenu();
        }
        return instance;
    }
    private SnapshotContextMenu(){
    }

    public ContextMenu createContextMenu(String CopyTitle, String insertTitle, ContextManager contextManager){
        MenuItem copyItem = new MenuItem(CopyTitle);
        MenuItem insertItem = new MenuItem(insertTitle);
        // Items are added only on the first call. Later calls return the same menu with the first
        // titles and first ContextManager, and the MenuItems built on those calls are discarded.
        if (contextMenu.getItems().size() == 0) {

            contextMenu.getItems().addAll(copyItem, insertItem);
            copyItem.setOnAction(event -> contextManager.copyObject());
            insertItem.setOnAction(event -> contextManager.insertCopyObjects());
        }
        return contextMenu;
    }


}
