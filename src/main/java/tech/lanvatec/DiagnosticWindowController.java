/*
 * Shows a diagnostic list with one block per device reported by the hardware monitor. After
 * initialize subscribes the controller, each status report is passed to the JavaFX thread. There
 * the first report for a device name builds a block: a header row plus one row per title. Every
 * report, including that first one, then fills the rows by position. Each row shows a loader until
 * it gets a value, then an ok or fail icon, and the header sums up the device's logical checks.
 */
package tech.lanvatec;

import ValtaTo.DeviceStatusInfo;
import ValtaTo.HardwareMonitor;
import ValtaTo.HardwareMonitorSubscriber;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class DiagnosticWindowController implements HardwareMonitorSubscriber {


    /**
     * Icon edge in pixels for a device's header row; every other row uses DEFAULT_ROW_SIZE.
     */
    private static final int MAIN_ROW_SIZE = 30;
    private static final int DEFAULT_ROW_SIZE = 20;

    private ResourceBundle bundle;

    private Image okIconImage;
    private Image failIconImage;
    private Image waitImage;
    private Image emptyIcon;



    private HardwareMonitor hardwareMonitor;

    /**
     * Device blocks keyed by device name; read and written only inside Platform.runLater tasks, so
     * only on the JavaFX thread.
     */
    private Map<String, DeviceDiagnosticItem> deviceItems = new HashMap<>();



    public VBox diagnosticItems;

    public DiagnosticWindowController() {

    }

    @FXML
    public void initialize()  {
        bundle = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());

        FileInputStream input = null;

        // Icons are loaded before the controller subscribes below, so rows built for incoming
        // reports can already use them.
        okIconImage = new Image(Main.class.getResourceAsStream("images/ok_icon.png"));
        failIconImage= new Image(Main.class.getResourceAsStream("images/fail_icon.png"));
        emptyIcon = new Image(Main.class.getResourceAsStream("images/empty_icon.png"));
        waitImage= new Image(Main.class.getResourceAsStream("images/loader.gif"));

        hardwareMonitor = HardwareMonitor.getInstance();
        hardwareMonitor.addListener(this);
    }

    /**
     * Один итем в диагностическом списке, отвечающий за отдельное устройство
     */
    class DeviceDiagnosticItem extends VBox {

        /**
         * Логическая строка диагностической записи, логический блок, либо вывод
         */
        class DeviceDiagnosticLogicalRow implements DeviceDiagnosticRow {
            HBox rowHbox;
            Label titleLabel = new Label();
            ImageView paramValueImage;

            /**
             * Edge length in pixels applied to the icon every time its image changes.
             */
            int bitNumber;
            boolean value;
            int size;

            public DeviceDiagnosticLogicalRow(String title, int size) {
                titleLabel.setText(title);
                paramValueImage = new ImageView();
                this.size = size;
                rowHbox = new HBox();
                rowHbox.getChildren().add(titleLabel);
                rowHbox.getChildren().add(paramValueImage);

                // A new row starts in the waiting state with the loader image until its first
                // setValue.
                resetStatus();
            }

            @Override
            public void setValue(int value) {
                // Any positive value counts as a pass: 3 shows the ok icon, while 0 or -1 shows
                // the fail icon.
                this.value = value > 0;
                paramValueImage.setImage(this.value ? okIconImage : failIconImage);
                paramValueImage.setFitWidth(size);
                paramValueImage.setFitHeight(size);
            }

            @Override
            public void resetStatus() {
                paramValueImage.setImage(waitImage);
                paramValueImage.setFitWidth(size);
                paramValueImage.setFitHeight(size);
            }

            @Override
            public List<Node> getElements() {
                List<Node> elements = new ArrayList<>();
                elements.add(rowHbox);
                return elements;
            }
        }

        /**
         * Строки диагностики устройства, первая строка — заголовок устройства
         */
        List<DeviceDiagnosticRow> rows = new ArrayList<>();


        /**
         * Добавить новый логический блок, по сути добавить строку
         *
         * @param itemTitle - Название строки
         */
        void addDiagnosticLogicalItem(String itemTitle) {
            // The first row added becomes the device header at 30 px; every later row gets 20 px.
            int size = DEFAULT_ROW_SIZE;
            if (rows.size() == 0) {
                size = MAIN_ROW_SIZE;
            }

            DeviceDiagnosticLogicalRow row = new DeviceDiagnosticLogicalRow(itemTitle, size);
            rows.add(row);

            getChildren().addAll(row.getElements());
        }

        /**
         * Сконструировать набор строк
         *
         * @param mainTitle - имя устройства
         */
        DeviceDiagnosticItem(String mainTitle) {
            // Adding the device name first puts the header at index 0 of rows, which setValues
            // relies on.
            setSpacing(2);
            addDiagnosticLogicalItem(mainTitle);
        }

        /**
         * Установить значение для каждой диагностической записи в логическом блоке
         *
         * @param values - список значений диагностических записей
         */
        void setValues(List<DeviceStatusInfo.DeviceStatusValue> values) {
            // Starts true, so a report with no logical values leaves the header showing ok.
            boolean allCheck = true;
            for (int i = 0; i < values.size(); i++) {
                DeviceStatusInfo.DeviceStatusValue val = values.get(i);
                if (val.isLogical) {
                    // Only logical values decide the header. For example, logical 1, logical 0 and
                    // non-logical 5 give a failed header, though the non-logical row itself still
                    // shows ok.
                    allCheck = allCheck && val.value > 0;
                }
                rows.get(i + 1).setValue(val.value); // +1 поскольку первая строка — заголовок устройства
            }

            // заголовок отражает общий результат логических проверок
            rows.get(0).setValue(allCheck ? 1 : 0);
        }
    }

    interface DeviceDiagnosticRow {
        List<Node> getElements();
        void setValue(int value);
        void resetStatus();

    }

    @Override
    public void hwDeviceStatusUpdated(DeviceStatusInfo info) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                String devName = info.getName();

                DeviceDiagnosticItem devItem = null;
                // Only the first report for a name builds a block and adds it to the window; later
                // reports reuse the stored block.
                if (!deviceItems.containsKey(devName)) {
                    devItem = new DeviceDiagnosticItem(devName);
                    // Rows follow the iteration order of this set, and setValues matches values to
                    // rows by that same position.
                    Set<String> titles = info.getTitles();
                    for (String t : titles) {
                        devItem.addDiagnosticLogicalItem(t);
                    }

                    deviceItems.put(devName, devItem);
                    diagnosticItems.getChildren().add(devItem);

                }
                devItem = deviceItems.get(devName);
                devItem.setValues(info.getValues());

            }
        });
    }
}
