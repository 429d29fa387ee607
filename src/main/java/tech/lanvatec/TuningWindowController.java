/*
 * Controls a parameter tuning window. initialize loads the status images and localized texts, and
 * registers this controller with the ParamService singleton. It wires a save-to-memory toggle that
 * writes the IsSaveParms parameter, and a refresh button that clears the list, shows the waiting
 * image and calls eraseAllParameters. When wholeParamsListReceived arrives, the list is rebuilt on
 * the FX thread with one ParamSliderControl per parameter name in sorted order, minus filtered
 * names. Acks and single-parameter updates are ignored.
 */
package tech.lanvatec;

import ValtaTo.OnboardParameter;
import ValtaTo.ParamService;

import com.jfoenix.controls.JFXToggleButton;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class TuningWindowController implements ParamService.ParamServiceListener {
    public VBox paramsScrollVBox;
    public Button paramsListRequestButton;
    public ImageView loadingImageView;
    public JFXToggleButton isSaveToMemory;
    ParamService paramService;
    private Image waitImage, completedImage;
    public Pane mainPane;
    private ResourceBundle bundle;

    private static final boolean IS_SAVE_TO_MEMORY_DEFAULT = true;

    @Override
    public void wholeParamsListReceived(Map<String, OnboardParameter> params) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Resetting the toggle only fires its listener if it was off. In that case it also
                // sends IsSaveParms as 1.0 to the service.
                isSaveToMemory.setSelected(IS_SAVE_TO_MEMORY_DEFAULT);
                loadingImageView.setImage(completedImage);
                paramsScrollVBox.getChildren().clear();
                List<String> paramNames = new ArrayList<String>(params.keySet());
                // The sort uses String natural order, which compares UTF-16 codes, so uppercase
                // names precede lowercase ones; for example "Yaw" sorts before "alt".
                Collections.sort(paramNames);
                for (String name : paramNames) {
                    // The first five tests match only at the start of a name, and the rest match
                    // anywhere in it. IsSaveParms is skipped here because the toggle above drives
                    // it.
                    if (name.startsWith("_")
                            || name.startsWith("IsSaveParms")
                            || name.startsWith("HM:")
                            || name.startsWith("Headfree")
                            || name.startsWith("Use PPM")
                            || name.contains("Hard vers")
                            || name.contains("Mav vers")
                            || name.contains("Soft vers")
                            || name.contains("RC roll")
                            || name.contains("RC pitch")
                            || name.contains("RC throttle")
                            || name.contains("RC yaw"))
                        continue; // Don't process inner and hardware params
                    // Each remaining name gets one control, appended in sorted order.
                    paramsScrollVBox.getChildren().add(new ParamSliderControl(name, name, 80));
                }
            }
        });
    }

    /**
     * Acks, completion and single updates leave the displayed list as it is.
     */
    @Override
    public void paramAcked(OnboardParameter acked_param,
                           final boolean isDefaultRestored) {
    }

    @Override
    public void allAcked() {
    }

    @Override
    public void paramUpdated(OnboardParameter updated_param) {
    }

    @FXML
    public void initialize() {

        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        paramsScrollVBox.getChildren().clear();
        paramService = ParamService.getInstance();
        FileInputStream input = null;
        // Both images are read as classpath resources relative to Main's package.
        waitImage = new Image(Main.class.getResourceAsStream("images/gear_lightgrey_30px.gif"));
        completedImage = new Image(Main.class.getResourceAsStream("images/completed_small.png"));
        loadingImageView.setImage(waitImage);
        paramsListRequestButton.setText(bundle.getString("update_parameters"));
        isSaveToMemory.setText(bundle.getString("is_save_to_memory_toggle"));
        isSaveToMemory.selectedProperty().addListener(new ChangeListener<Boolean>() {
            public void changed(ObservableValue<? extends Boolean> ov, Boolean old_val, Boolean new_val) {
                // The listener sees only real changes and maps the toggle state to 1.0f for on and
                // 0.0f for off.
                paramService.modifyParameterValue("IsSaveParms",
                        (new_val) ? 1.0f : 0.0f);
            }
        });
        paramsListRequestButton.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                paramsScrollVBox.getChildren().clear();
                loadingImageView.setImage(waitImage);
                // The view stays cleared and shows the waiting image until wholeParamsListReceived
                // rebuilds it.
                paramService.eraseAllParameters();
            }
        });
        // Registered last, so callbacks find the images and controls already set up.
        paramService.addListener(this);
    }
}
