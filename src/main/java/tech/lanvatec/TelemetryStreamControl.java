/*
 * Builds a JavaFX control from an FXML layout that pairs one stream toggle with a grid of
 * per-value toggles laid out two per row. When the stream toggle changes, the control notifies its
 * registered listeners, copies the new state onto every value button and shows or hides the values
 * box. Each value button reports its own changes to listeners by value name. The control registers
 * itself with TelemetryManager under its stream name. Switch events from the manager then set the
 * stream toggle on the FX thread, and a switch to off also raises an error alert.
 * forceNotifyListeners replays the current states on demand.
 */
package tech.lanvatec;

import ValtaTo.TelemetryManager;

import com.jfoenix.controls.JFXToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class TelemetryStreamControl extends VBox implements ValtaTo.TelemetryManager.SwitchStatusStreamListener {
    @Override
    public void streamSwitched(String name, boolean isSelected) {
        if (name.equals(streamName)) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // Setting the toggle here goes through its selection listener, so listeners,
                    // value buttons and the values box all follow the reported state as if the
                    // user had clicked.
                    enableButton.setSelected(isSelected);
                }
            });

            // Post alert about failed telemetry streaming
            if (!isSelected) {
                ResourceBundle bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
                // An off state is treated as a failed stream, and the message uses the button's
                // displayed text, which may be the localized name rather than streamName.
                final String error = bundle.getString("error_received_telemetry") + " '" + enableButton.getText() + "'. " + bundle.getString("check_connection");
                // The alert is posted with runLater because JavaFX dialogs must be created and
                // shown on the FX thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new Alert(Alert.AlertType.ERROR, error).showAndWait();
                    }
                });
            }
        }
    }

    /**
     * addListener skips a listener that is already present, so each one is notified once per
     * change, in registration order.
     */
    private ArrayList<TelemetryStreamControlListener> listeners = new ArrayList<TelemetryStreamControlListener>();

    /**
     * streamChanged reports the whole-stream toggle, while streamValueChanged reports a single
     * value toggle by its entry in valuesNames.
     */
    public interface TelemetryStreamControlListener {
        void streamChanged(String streamName, boolean newValue);

        void streamValueChanged(String streamName, String valueName, boolean newValue);
    }

    public void addListener(TelemetryStreamControlListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public JFXToggleButton enableButton;
    /**
     * Buttons are added in valuesNames order, so index i here matches valuesNames[i], which
     * forceNotifyListeners relies on.
     */
    private ArrayList<JFXToggleButton> valuesButtons = new ArrayList<JFXToggleButton>();
    public VBox valuesVBox;
    private Logger logger = Logger.getLogger("MainLogger");
    private TelemetryManager.StreamType streamType;
    private String streamName;
    private String[] valuesNames;

    public TelemetryStreamControl(String streamName, String[] valuesNames, TelemetryManager.StreamType type) {
        super();

        // Load GUI
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("telemetry_stream_control.fxml"));
        // The FXML root and controller are this VBox, so injected fields such as enableButton and
        // valuesVBox stay null until load() returns.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        this.valuesNames = valuesNames;
        this.streamName = streamName;

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // A missing or malformed layout is rethrown unchecked, so construction fails instead
            // of leaving a half-built control.
            throw new RuntimeException(exception);
        }

        ResourceBundle bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        streamType = type;

        try {
            // The stream name doubles as a bundle key; an absent key throws, and the raw name is
            // shown instead.
            this.enableButton.setText(bundle.getString(streamName));
        } catch (Exception e) {
            logger.info("Can't set stream button name from bundle, " + streamName + ", " + e.getMessage());
            this.enableButton.setText(streamName);
        }
        // ChangeListener fires only on a real change, so listeners get streamChanged first, and
        // then a streamValueChanged for each value button whose state actually flips.
        this.enableButton.selectedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                // Notify listeners about changes
                for (TelemetryStreamControlListener listener : listeners) {
                    listener.streamChanged(streamName, new_val);
                }

                // Mirror the stream state on all value buttons
                for (JFXToggleButton btn : valuesButtons) {
                    btn.setSelected(new_val);
                }

                // Setup properly visibility of values
                valuesVBox.setVisible(new_val);
            }
        });

        // Inject 'values' buttons
        HBox valuesLine = new HBox();
        int counter = 0;
        for (String name : valuesNames) {
            String localized_name;
            try {
                localized_name = bundle.getString(name);
            } catch (Exception e) {
                logger.info("Can't set stream value button name from bundle, " + name + ", " + e.getMessage());
                localized_name = name;
            }

            // Setup managing of values
            valuesVBox.managedProperty().bind(valuesVBox.visibleProperty());
            valuesVBox.setVisible(false);

            JFXToggleButton valueButton = new JFXToggleButton();
            valueButton.setPadding(new Insets(0, 0, 0, 0));
            valueButton.setSize(4);
            valueButton.setFont(new Font(10));
            valueButton.setText(localized_name);
            valueButton.selectedProperty().addListener(new ChangeListener<Boolean>() {
                public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                    // Notify listeners about changes
                    for (TelemetryStreamControlListener listener : listeners) {
                        listener.streamValueChanged(streamName, name, new_val);
                    }
                }
            });
            valuesLine.getChildren().add(valueButton);
            valuesButtons.add(valueButton);
            counter++;

            // Setup only '2' buttons per line
            if (counter % 2 == 0 || counter == valuesNames.length) {
                valuesVBox.getChildren().add(valuesLine);
                valuesLine = new HBox();
            }
        }

        // Registration comes last, so any switch event finds enableButton and the value buttons
        // already built.
        TelemetryManager.getInstance().addStreamSwitchingListener(streamName, this);
    }

    // Forcing listeners to be notified about every initial settings of stream
    public void forceNotifyListeners() {
        // Needed because the change listeners report only changes, so a listener added later would
        // not otherwise learn the initial states. Each listener gets the stream state first, then
        // every value in valuesNames order.
        for (TelemetryStreamControlListener listener : listeners) {
            listener.streamChanged(streamName, enableButton.isSelected());

            for (int i = 0; i < valuesButtons.size(); ++i) {
                listener.streamValueChanged(streamName, valuesNames[i], valuesButtons.get(i).isSelected());
            }
        }
    }

    /**
     * Can be called from any thread, because the change is posted to the FX thread and then flows
     * through the toggle listener like a user click.
     */
    public void setStreamState(final boolean is_enabled) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                enableButton.setSelected(is_enabled);
            }
        });
    }

    public TelemetryManager.StreamType getType() {
        return streamType;
    }
}
