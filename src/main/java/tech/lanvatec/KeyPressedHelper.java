/*
 * Passes the studio's arrow, Space, Shift and Ctrl keys to registered listeners through event
 * filters on the scene of a ScrollPane. setScrollPane must be called before KeyPressedEvent and
 * KeyReleasedEvent, because both install their filter through installHandler, which reads the
 * pane. Each of those calls adds one more filter, so listeners hear a key once for every call
 * made. Listeners are called in the order they were added.
 */
package tech.lanvatec;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyEvent;

/**
 * Studio keyboard: arrows, Space, Shift and Ctrl are handed to every registered view.
 */
public class KeyPressedHelper {

    /**
     * Shift and Ctrl arrive as press and release pairs, so a listener can track whether they are
     * held.
     */
    public interface KeyEventListener {
        void leftArrowKeyPressed();

        void rightArrowKeyPressed();

        void spaceKeyPressed();

        void shiftKeyPressed();

        void shiftKeyReleased();

        void ctrlKeyPressed();

        void ctrlKeyReleased();
    }

    /**
     * Created on the first getInstance call.
     */
    private static KeyPressedHelper instance = null;

    public static KeyPressedHelper getInstance() {
        if (instance == null) {
            instance = new KeyPressedHelper();
        }
        return instance;
    }

    private ArrayList<KeyEventListener> listeners = new ArrayList<>();
    private ScrollPane scrollPane;

    public void addListener(KeyEventListener lis) {
        // Null and duplicates by equals are ignored, so a view that registers again is still
        // called only once.
        if (!listeners.contains(lis) && lis != null) {
            listeners.add(lis);
        }
    }

    public void setScrollPane(ScrollPane scrollPane) {
        this.scrollPane = scrollPane;
    }

    public void KeyPressedEvent() {
        installHandler(KeyEvent.KEY_PRESSED, event -> {
            // Arrows and Space stay with a text field the user is typing in.
            boolean typing = event.getTarget() instanceof TextInputControl;
            // Only LEFT, RIGHT and SPACE are consumed; every other key still reaches the focused
            // control.
            switch (event.getCode()) {
                case LEFT:
                    if (!typing) {
                        for (KeyEventListener lis : listeners) {
                            lis.leftArrowKeyPressed();
                        }
                        event.consume();
                    }
                    break;
                case RIGHT:
                    if (!typing) {
                        for (KeyEventListener lis : listeners) {
                            lis.rightArrowKeyPressed();
                        }
                        event.consume();
                    }
                    break;
                case SPACE:
                    if (!typing) {
                        for (KeyEventListener lis : listeners) {
                            lis.spaceKeyPressed();
                        }
                        event.consume();
                    }
                    break;
                // Shift and Ctrl go to the listeners even while typing and are not consumed, so
                // Shift selection in text fields keeps working.
                case SHIFT:
                    for (KeyEventListener lis : listeners) {
                        lis.shiftKeyPressed();
                    }
                    break;
                case CONTROL:
                    for (KeyEventListener lis : listeners) {
                        lis.ctrlKeyPressed();
                    }
                    break;
                default:
                    break;
            }
        });
    }

    public void KeyReleasedEvent() {
        installHandler(KeyEvent.KEY_RELEASED, event -> {
            // The release handler has no typing check, so every Shift or Ctrl release reaches the
            // listeners and a held state set by a press gets cleared.
            switch (event.getCode()) {
                case SHIFT:
                    for (KeyEventListener lis : listeners) {
                        lis.shiftKeyReleased();
                    }
                    break;
                case CONTROL:
                    for (KeyEventListener lis : listeners) {
                        lis.ctrlKeyReleased();
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The handler is a filter on the pane's scene, added once the pane is in one: it sees the keys
     * before the focused control does, so the pane doesn't scroll with the arrows or page with
     * Space, and a focused button doesn't fire on Space.
     */
    private void installHandler(EventType<KeyEvent> type, EventHandler<KeyEvent> handler) {
        // If the pane is already in a scene, the filter goes on at once; otherwise it waits for
        // the first non-null scene.
        if (scrollPane.getScene() != null) {
            scrollPane.getScene().addEventFilter(type, handler);
        } else {
            scrollPane.sceneProperty().addListener(new ChangeListener<Scene>() {
                @Override
                public void changed(ObservableValue<? extends Scene> observable, Scene oldScene, Scene newScene) {
                    if (newScene != null) {
                        newScene.addEventFilter(type, handler);
                        // Removing the listener keeps a later scene change from adding a second
                        // filter; the filter stays on the first scene only.
                        observable.removeListener(this);
                    }
                }
            });
        }
    }
}
