package tech.lanvatec;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The main window's firmware choice: PreferencesManager keeps the files picked (at most 10) and the
// folder of the last one, where the file chooser opens, also after a restart.
class FirmwareHistoryTest {

    @TempDir
    static Path home;
    private static String realHome;

    @BeforeAll
    static void useTempHome() throws Exception {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        restart();
    }

    @AfterAll
    static void restoreHome() throws Exception {
        System.setProperty("user.home", realHome);
        restart();
    }

    private static void restart() throws Exception {
        Field instance = PreferencesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    void lastTenFirmwaresAndTheirFolderAreKeptAcrossARestart() throws Exception {
        Path fwDir = Files.createDirectories(home.resolve("fw"));
        PreferencesManager prefs = PreferencesManager.getInstance();
        assertEquals(home.toString(), prefs.getFirmwareSelectionDir(), "the home folder before any choice");
        List<String> told = new ArrayList<>();
        prefs.addListener((path, fromComboBox) -> told.add(path.substring(path.length() - 6) + " " + fromComboBox));

        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            paths.add(Files.writeString(fwDir.resolve("fw" + i + ".bin"), "x").toString());
            prefs.setNewEspFirmwarePath(paths.get(i), false);
        }
        prefs.setNewEspFirmwarePath(paths.get(5), true);
        assertEquals(paths.subList(1, 11), prefs.getLastEspFirmwares(), "the oldest goes, a known one is not moved");
        assertEquals("w5.bin true", told.get(11));
        assertTrue(prefs.savePreferences());

        Files.delete(Path.of(paths.get(10)));
        restart();
        prefs = PreferencesManager.getInstance();
        assertEquals(paths.subList(1, 10), prefs.getLastEspFirmwares(), "files gone since are dropped");
        assertEquals(fwDir.toString(), prefs.getFirmwareSelectionDir());
    }
}
