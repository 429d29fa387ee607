package tech.lanvatec;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Основные  параметры окружения для работы ПО
 */

public class Configs {

    // имя файла для начальной инициализации настроечных данных при старте ПО
    static final String prefFileName = "preferences.json";

    // имя папки в ОС для хранения всех настроечных данных приложения
    static final String appFolderName = "NanopixGroundStation";

    // имя папки с исходниками прошивки
    static final String arduinoForNanopixAppFolder = "ArduinoForNanopix";

    // имя папки с файлами ПО на роботоне
    static final String robotonForNanopixAppFolder = "RobotonStudioForNanopix";

    // количество звуковых дорожек в проекте студии (папки <имя>-audio0, <имя>-audio1)
    static final int AUDIO_TRACKS_COUNT = 2;

    /**
     * Получить полный путь до папки ПО в домашней папке пользователя.
     * Если не найдена, то создать
     * @return возвращает полный путь
     */
    static Path getAppFolder() {
        // The result is <user home>/NanopixGroundStation. mkdirs also creates any missing parent
        // folders. The path is returned without checking the mkdirs result.
        Path userHomePath =  Paths.get(System.getProperty("user.home").toString());
        Path appDirPath =  Paths.get(userHomePath.toString(), appFolderName);

        File appDir = new File(appDirPath.toString());
        if(!appDir.exists()) {
            appDir.mkdirs();
        }

        return appDirPath;
    }
}
