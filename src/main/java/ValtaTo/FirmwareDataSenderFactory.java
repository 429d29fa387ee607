package ValtaTo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Использование:
 * 
 * FirmwareDataSender sender = FirmwareDataSenderFactory.getInstance().tryToCreateEspFirmwareSender(file); 
 * if (sender != null) { 
 *   sender.addListener(...); 
 * } 
 *  else { 
 *    //  получить причину по которой не создался ...
 *    RejectedReason lastReason = FirmwareDataSenderFactory.getInstance().getLastRejectedReason(); 
 * }
 */
public class FirmwareDataSenderFactory {
    // Выставляется при подготовке прошивки ESP
    public boolean isEspUpdating = false;    
    
    // Выставляется при подготовке прошивки STM
    public boolean isStmUpdating = false;
    
    public static interface FirmwareDataSenderFactoryListener {
        void firmwareSenderFactoryActive(FirmwareDataSender dataSender);
    }

    /**
     * Определяет по какой причине новый сендер не создался
     */
    public static enum RejectedReason {
        NOT_REJECTED,                   // сендер не был отклонен
        UPDATE_ALREADY_RUNNING,         // обновление уже запущено
        MISSION_IS_RUNNING;             // выполняется миссия
    }

    static final int ESP_SYSTEM_ID = 1;
    static final int STM_SYSTEM_ID = 2;

    final static int ESP_FRAME_SIZE = 2700;

    final static int STM_FRAME_SIZE = 2700;

    private static FirmwareDataSenderFactory _instance = null;

    private FirmwareDataSender _dataSender = null;

    private RejectedReason _lastReason = RejectedReason.NOT_REJECTED;

    private List<FirmwareDataSenderFactoryListener> _listeners = new ArrayList<>();

    /**
     * Добавить слушателя
     *
     * @param listener Слушатель 
     */
    public void addListener(FirmwareDataSenderFactoryListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    private FirmwareDataSenderFactory() {
    }

    /**
     * Получить фабрику
     *
     * @return Фабрику
     */
    public static FirmwareDataSenderFactory getInstance() {
        if (_instance == null) {
            _instance = new FirmwareDataSenderFactory();
        }
        
        return _instance;
    }

    /**
     * Получить ссылку на сендер для указанного файла для аполада в ESP 
     *
     * @param file Файл для аплоада на устройство
     * @return Возвращает сендер или null; причину отказа возвращает getLastRejectedReason()
     */
    public FirmwareDataSender tryToCreateEspFirmwareSender(File file) {
        FirmwareDataSender sender = _tryToCreateSender(ESP_FRAME_SIZE, ESP_SYSTEM_ID, false);

        if (sender != null) {
            byte[] fileData = new byte[(int) file.length()];

            try {
                isEspUpdating = true;
                try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
                    dis.readFully(fileData);
                }

                sender.addDataPacket(fileData);

                for (FirmwareDataSenderFactoryListener lis : _listeners) {
                    lis.firmwareSenderFactoryActive(sender);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                _dataSender = null;
                sender = null;
            }
        }

        return sender;
    }

    /**
     * Получить ссылку на сендер для указанного hex-файла для аполада в STM 
     *
     * @param file Файл для аплоада на устройство
     * @return Возвращает сендер или null; причину отказа возвращает getLastRejectedReason()
     */
    public FirmwareDataSender tryToCreateStmFirmwareSender(File file) {
        FirmwareDataSender sender = _tryToCreateSender(STM_FRAME_SIZE, STM_SYSTEM_ID, true);

        if (sender != null) {
            try {
                isStmUpdating = true;
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    String strLine;
                    while ((strLine = br.readLine()) != null) {
                        // строка без начального символа ':'
                        byte[] byteArr = Utils.hexStringToByteArray(strLine.substring(1, strLine.length()));

                        if (byteArr[0] != 0) {
                            byteArr[0] -= 1;
                            sender.addDataPacket(byteArr);
                        }
                    }
                }
                for (FirmwareDataSenderFactoryListener lis : _listeners) {
                    lis.firmwareSenderFactoryActive(sender);
                }

            } catch (Exception e) {
                e.printStackTrace();
                _dataSender = null;
                sender = null;
            }
        }

        return sender;
    }

    /**
     * Получить причину
     *
     * @return Причину последнего отказа
     */
    public RejectedReason getLastRejectedReason() {
        return _lastReason;
    }

    /**
     * Получить активный сендер
     *
     * @return Последний созданный сендер
     */
    public FirmwareDataSender getActiveSender() {
        return _dataSender;
    }

    private FirmwareDataSender _tryToCreateSender(int frameSize, int systemId, boolean solidPacketMode) {
        if (SystemManager.getInstance().isMissionRunning()) {
            _lastReason = RejectedReason.MISSION_IS_RUNNING;
            return null;
        }

        if (_dataSender != null && _dataSender.isRunning()) {
            _lastReason = RejectedReason.UPDATE_ALREADY_RUNNING;
            return null;
        }

        _dataSender = new FirmwareDataSender(frameSize, systemId, solidPacketMode);
        _lastReason = RejectedReason.NOT_REJECTED;

        return _dataSender;
    }
}
