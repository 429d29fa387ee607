package tech.lanvatec;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        prefsFile = home.resolve("NanopixGroundStation").resolve("preferences.json");
        restart();
    }

    @AfterAll
    static void restoreHome() throws Exception {
        System.setProperty("user.home", realHome);
        restart();
    }

    /** Drops the singleton, so the next getInstance() loads the file as a new start does. */
    private static void restart() throws Exception {
        Field instance = PreferencesManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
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

        restart();
        PreferencesManager.getInstance().savePreferences();
        JsonObject json = savedJson();
        assertEquals("/projects/cat.eas", json.get("lastProjectPath").getAsString());
        assertEquals("/fw", json.get("lastEspFirmwareDirectory").getAsString());
    }

    @Test
    void textsFollowTheSavedLanguageAndFallBackToEnglish() throws Exception {
        Files.createDirectories(prefsFile.getParent());
        Files.writeString(prefsFile, "{\"lastEspFirmwareDirectory\": \"\", \"lastFirmwaresList\": [], \"uiLang\": \"ru\"}");
        restart();
        ResourceBundle ru = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        assertEquals("Нет лицензии", ru.getString("missing_licence"));

        Files.writeString(prefsFile, "{\"lastEspFirmwareDirectory\": \"\", \"lastFirmwaresList\": [], \"uiLang\": \"de\"}");
        restart();
        ResourceBundle en = ResourceBundle.getBundle("bundles.LangBundle", PreferencesManager.getInstance().getBundleControl());
        assertEquals("No licence", en.getString("missing_licence"));
    }

    @Test
    void newListenerIsToldAtOnceThatTheProgramIsNotActivated() {
        List<PreferencesManager.StateProgram> states = new ArrayList<>();
        PreferencesManager.getInstance().addStateProgramListener(states::add);
        assertEquals(List.of(PreferencesManager.StateProgram.NOT_ACTIVATED), states);
    }
}
