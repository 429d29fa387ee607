/*
 * JavaFX entry point: it sends the "MainLogger" and "CoreLogger" output to one log file, makes
 * sure preferences are loaded, then picks one of three FXML windows from the raw command-line
 * flags. Each branch loads its FXML, takes the controller the loader created, shows the stage and
 * forwards the window's close request to that controller's stageClosing. In the two non-stand
 * modes, named --key=value arguments can also set packet drop rates on the DevEnvironment
 * singleton.
 */
package tech.lanvatec;

import ValtaTo.DevEnvironment;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application {

    private static Main instance;
    public static Main getInstance() {
        return instance;
    }

    @Override
    public void start(Stage primaryStage) throws Exception{

        // SimpleFormatter format: date and time from the record, level left-aligned in 6 columns,
        // source, message, then any thrown exception and a newline.
        System.setProperty("java.util.logging.SimpleFormatter.format",
                "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %4$-6s %2$s %5$s%6$s%n");
        Logger logger = Logger.getLogger("MainLogger");
        Logger coreLogger = Logger.getLogger("CoreLogger");
        try {
            Path logFilepath = Paths.get(Configs.getAppFolder().toString(), "gs.log");
            // Append mode, so each start adds to the existing log rather than truncating it.
            FileHandler fh = new FileHandler(logFilepath.toString(), true);
            logger.addHandler(fh);
            // One handler on both loggers, so both loggers write to the same file.
            coreLogger.addHandler(fh);
            SimpleFormatter formatter = new SimpleFormatter();
            fh.setFormatter(formatter);
            logger.info("App started");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Called for its side effect: the first call builds the singleton, which creates the app
        // folder and loads or writes the preferences file before any controller is loaded.
        PreferencesManager.getInstance();


        // Loading UI form FXML markup
        URL[] url = new URL[1];

        Parameters params = this.getParameters();
        // getRaw holds every argument as typed, so only the exact token "--stand_mode" matches;
        // "--stand_mode=1" would not. This check runs before the --jig_host one, so stand mode
        // wins if both are given.
        if (params.getRaw().contains("--stand_mode")) {
            // Stand mode
            url[0] = getClass().getResource("stand_ui.fxml");

            FXMLLoader fxmlLoader = new FXMLLoader();
            Pane p = fxmlLoader.load(url[0].openStream());
            // getController is only valid after load, which creates the controller named in the
            // FXML.
            final StandUiController controller = fxmlLoader.getController();

            primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
            primaryStage.setTitle("Nanopix EduStand");
            // Fixed 800x600 scene; the JIG host branch below instead sizes the scene from the
            // pane's preferred size.
            Scene scene = new Scene(p, 800, 600);
            primaryStage.setScene(scene);
            primaryStage.show();
            // finishing correctly
            primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent we) {
                    controller.stageClosing();
                }
            });
        } else {
            if (params.getRaw().contains("--jig_host")) {
                url[0] = getClass().getResource("jig_host_ui.fxml");

                FXMLLoader fxmlLoader = new FXMLLoader();
                Pane p = fxmlLoader.load(url[0].openStream());
                final JigHostUiController controller = fxmlLoader.getController();

                primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
                primaryStage.setTitle("Nanopix JIG Host");
                Scene scene = new Scene(p);
                primaryStage.setScene(scene);
                primaryStage.show();
                // finishing correctly
                primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent we) {
                        controller.stageClosing();
                    }
                });

            } else {
                // Standard GroundStation mode
                boolean devMode = params.getRaw().contains("--dev_mode");

                // Loading UI form FXML markup
                url[0] = getClass().getResource("sample.fxml");

                FXMLLoader fxmlLoader = new FXMLLoader();
                Pane p = fxmlLoader.load(url[0].openStream());
                final MainController controller = fxmlLoader.getController();
                // Set right after loading and before the stage is shown.
                controller.setDevMode(devMode);

                primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("images/icon.png")));
                primaryStage.setTitle("Nanopix Ground Station");
                Scene scene = new Scene(p, 1100, 690);
                primaryStage.setScene(scene);
                primaryStage.sizeToScene();
                primaryStage.show();
                // Minimum sizes apply from here on; the initial 1100x690 scene is larger than both
                // limits.
                primaryStage.setMinWidth(820);
                primaryStage.setMinHeight(650);

                // finishing correctly
                primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent we) {
                        controller.stageClosing();
                    }
                });
            }

            // Named arguments come from --name=value, e.g. --dev_drop_tx_rate=0.05 gives 0.05f. A
            // non-numeric value makes parseFloat throw out of start.
            Map<String, String> named = params.getNamed();
            if (named.containsKey("dev_drop_tx_rate")) {
                float rate = Float.parseFloat(named.get("dev_drop_tx_rate"));
                DevEnvironment.getInstance().setTxDropPacketRate(rate);
            }
            if (named.containsKey("dev_drop_rx_rate")) {
                float rate = Float.parseFloat(named.get("dev_drop_rx_rate"));
                DevEnvironment.getInstance().setRxDropPacketRate(rate);
            }
        }
    }

    public static void main(String[] args) {

        // launch creates a Main instance and calls start on the JavaFX application thread.
        launch(args);
    }
}
