/*
 * Checks that PreferencesManager saves and reloads its JSON preferences file, keeps a ten-entry
 * firmware history and picks the texts' language, all under a temporary user.home. restart()
 * clears the singleton and the bundle cache, so each test's next getInstance() reads the file on
 * disk as a fresh program start would. The tests share that one file and the one static manager,
 * so each test writes or deletes the file and then restarts before it relies on the file's
 * content.
 */
package tech.lanvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against a temporary user.home, so the user's own ~/NanopixGroundStation is not touched.
 */
class PreferencesManagerTest {

    @TempDir
    static Path home;
    private static String realHome;
    private static Path prefsFile;

    @BeforeAll
    static void useTempHome() throws Exception {
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // Where the manager is expected to read and write its preferences, under the temporary
        // home; savedJson() parses this path.
        prefsFile = home.resolve("NanopixGroundStation").resolve("preferences.json");
        // Clears any manager built by an earlier test class against the real home.
        restart();
    }

    @AfterAll
    static void restoreHome() throws Exception {
        System.setProperty("user.home", realHome);
        // Clears the instance again, so code run after these tests builds its manager from the
        // restored home.
        restart();
    }

    /** Drops the singleton, so the next getInstance() loads the file as a new start does. */
    private static void restart() throws Exception {
        Field instance = PreferencesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object passed is null.
        instance.set(null, null);
        // Without this, ResourceBundle.getBundle could return a bundle cached for the language of
        // an earlier test.
        ResourceBundle.clearCache();
    }

    private static JsonObject savedJson() throws Exception {
        return JsonParser.parseString(Files.readString(prefsFile)).getAsJsonObject();
    }

    @Test
    void projectPathIsKeptAcrossStartsAndOlderFilesStillLoad() throws Exception {
        Files.createDirectories(prefsFile.getParent());
        // a file from before the project path was kept
        Files.writeString(prefsFile, "{\"lastEspFirmwareDirectory\": \"/fw\", \"lastFirmwaresList\": [], \"uiLang\": \"ru\"}");
        restart();
        PreferencesManager.getInstance().setProjectPath("/projects/cat.eas");

        // The value read at the second start can only come from the file, not from the first
        // instance's memory.
        restart();
        // Writes the loaded preferences back, so savedJson() shows what the reload kept.
        PreferencesManager.getInstance().savePreferences();
        JsonObject json = savedJson();
        assertEquals("/projects/cat.eas", json.get("lastProjectPath").getAsString());
        assertEquals("/fw", json.get("lastEspFirmwareDirectory").getAsString());
    }

    // The main window's firmware choice: the files picked (at most 10) and the folder of the last
    // one, where the file chooser opens, also after a restart.
    @Test
    void lastTenFirmwaresAndTheirFolderAreKeptAcrossARestart() throws Exception {
        Files.deleteIfExists(prefsFile);
        restart();
        Path fwDir = Files.createDirectories(home.resolve("fw"));
        PreferencesManager prefs = PreferencesManager.getInstance();
        // With no firmware picked yet, the chooser falls back to the home folder.
        assertEquals(home.toString(), prefs.getFirmwareSelectionDir(), "the home folder before any choice");
        List<String> told = new ArrayList<>();
        // Keeps the last six characters of each path, e.g. "w5.bin" for fw5.bin, plus the flag.
        prefs.addListener((path, fromComboBox) -> told.add(path.substring(path.length() - 6) + " " + fromComboBox));

        List<String> paths = new ArrayList<>();
        // Eleven real files, one more than the list holds; they must exist because a reload drops
        // paths that are gone.
        for (int i = 0; i < 11; i++) {
            paths.add(Files.writeString(fwDir.resolve("fw" + i + ".bin"), "x").toString());
            prefs.setNewEspFirmwarePath(paths.get(i), false);
        }
        prefs.setNewEspFirmwarePath(paths.get(5), true);
        // fw0 falls out as the oldest of the eleven, and re-picking fw5 leaves it where it was, so
        // the list is still fw1 to fw10.
        assertEquals(paths.subList(1, 11), prefs.getLastEspFirmwares(), "the oldest goes, a known one is not moved");
        // Index 11 is the twelfth notice, the re-pick; this holds only if each of the eleven
        // earlier calls told the listener once.
        assertEquals("w5.bin true", told.get(11));
        assertTrue(prefs.savePreferences());

        Files.delete(Path.of(paths.get(10)));
        restart();
        prefs = PreferencesManager.getInstance();
        // fw10 was deleted before the restart, leaving fw1 to fw9.
        assertEquals(paths.subList(1, 10), prefs.getLastEspFirmwares(), "files gone since are dropped");
        assertEquals(fwDir.toString(), prefs.getFirmwareSelectionDir());
    }

    @Test
    void textsFollowTheSavedLanguageAndFallBackToEnglish() throws Exception {
        Files.createDirectories(prefsFile.getParent());
        Files.writeString(prefsFile, "{\"lastEspFirmwareDirectory\": \"\", \"lastFirmwaresList\": [], \"uiLang\": \"ru\"}");
        restart();
        // The Control returned by the manager chooses the bundle from the saved uiLang, here
        // Russian.
        ResourceBundle ru = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        assertEquals("Нет лицензии", ru.getString("missing_licence"));

        Files.writeString(prefsFile, "{\"lastEspFirmwareDirectory\": \"\", \"lastFirmwaresList\": [], \"uiLang\": \"de\"}");
        restart();
        ResourceBundle en = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        // No German bundle is found, so the English text is given.
        assertEquals("No licence", en.getString("missing_licence"));
    }

    @Test
    void newListenerIsToldAtOnceThatTheProgramIsNotActivated() {
        List<PreferencesManager.StateProgram> states = new ArrayList<>();
        PreferencesManager.getInstance().addStateProgramListener(states::add);
        // Exactly one call, made as the listener is added.
        assertEquals(List.of(PreferencesManager.StateProgram.NOT_ACTIVATED), states);
    }
}
