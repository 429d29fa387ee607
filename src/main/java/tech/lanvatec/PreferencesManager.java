/*
 * Lazily created singleton that stores user preferences as pretty-printed JSON in preferences.json
 * inside the app folder, using Gson. The constructor loads that file; if loading fails for any
 * reason, it falls back to defaults and writes them. It tracks the firmware selection directory
 * and a capped list of recent firmware paths, telling registered listeners about each new choice.
 * The stored UI language drives a ResourceBundle.Control that reads UTF-8 properties files. Only
 * setProjectPath saves at once; other changes need savePreferences.
 */
package tech.lanvatec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class PreferencesManager {


    /**
     * Field names are the JSON keys Gson reads and writes; a key missing from the file leaves its
     * field null.
     */
    private class Preferences {
        String lastEspFirmwareDirectory;
        List<String> lastFirmwaresList;
        String uiLang;
        String lastProjectPath;
    }

    public interface PreferencesManagerListener {
        void setFirmwarePath(String path, boolean fromComboBox);
    }

    /**
     * Licence state of the program. There is no licence key, so it stays NOT_ACTIVATED.
     */
    public enum StateProgram {
        ACTIVATE,
        NOT_ACTIVATED
    }

    public interface StateProgramListener {
        void stateProgramChange(StateProgram stateProgram);
    }

    /**
     * Same logger name that Main attaches the log file handler to.
     */
    private Logger logger = Logger.getLogger("MainLogger");

    private static final int MAX_FW_HISTORY_RECORDS = 10;

    public Path appDir;
    private Path prefsFilePath;
    private Preferences prefsData;
    private ArrayList<PreferencesManagerListener> listeners;
    /**
     * Start folder offered for firmware selection: the last used firmware directory, or the user's
     * home folder when that is empty.
     */
    private String defaultFirmwareSelectionDir;

    public void addListener(PreferencesManagerListener lis) {
        // Duplicates, by equals, and null are ignored.
        if (!listeners.contains(lis) && lis != null) {
            listeners.add(lis);
        }
    }

    private PreferencesManager() {
        appDir = Configs.getAppFolder();
        listeners = new ArrayList<>();

        File directory = new File(appDir.toString());
        if (!directory.exists()) {
            // The folder must exist before savePreferences can create the file in it.
            directory.mkdirs();
        }


        prefsFilePath = Paths.get(appDir.toString(), "preferences.json");
        new File(prefsFilePath.toString());


        // A missing, empty or unparsable file, or one lacking needed keys, leads to defaults that
        // overwrite the file.
        if (!loadPreferences()) {
            setDefaults();
            if (!savePreferences()) {
                logger.warning("Some problem occurred with saving default prefs");
            }
        } else {
            logger.info("Prefs from file " + prefsFilePath.toString() + " loaded");
        }
    }

    private static PreferencesManager instance = null;
    public static PreferencesManager getInstance() {
        // The first call builds and loads; later calls return the same object.
        if (instance == null) {
            instance = new PreferencesManager();
        }
        return instance;
    }

    public boolean loadPreferences() {
        // A missing file throws FileNotFoundException here, which the catch below turns into
        // false.
        try (FileReader reader = new FileReader(prefsFilePath.toString())) {
            Gson gson = new Gson();
            prefsData = gson.fromJson(reader, Preferences.class);
            // Gson returns null for empty input, so the raw text is read again only to log it.
            if (prefsData == null) {
                String content = "";
                try {
                    content = new String ( Files.readAllBytes( Paths.get(prefsFilePath.toString()) ) );
                } catch (Exception e) {
                    e.printStackTrace();
                }
                logger.warning("Incorrect prefs file data. Json expected. Data: '" + content + "'");
                return false;
            }
            defaultFirmwareSelectionDir = prefsData.lastEspFirmwareDirectory;
            // If the key is absent from the JSON, this field is null and isEmpty throws; the catch
            // then returns false, so the constructor applies defaults.
            if (prefsData.lastEspFirmwareDirectory.isEmpty()) {
                defaultFirmwareSelectionDir = detectDefaultFirmwareSelectionDir();
            }
            // Entries whose files no longer exist are collected first and removed afterwards,
            // because removing while iterating the same list would throw
            // ConcurrentModificationException. The pruned list is written only on the next save.
            ArrayList<String> toRemove = new ArrayList<String>();
            for (String filePath : prefsData.lastFirmwaresList) {
                if (!new File(filePath).exists()) {
                    toRemove.add(filePath);
                }
            }
            for (String toRemoveFilepath : toRemove) {
                prefsData.lastFirmwaresList.remove(toRemoveFilepath);
            }
        } catch (Exception e) {
            logger.warning("Some problem occurred while loading prefs from file " + prefsFilePath.toString() + ", " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void setDefaults() {
        prefsData = new Preferences();

        defaultFirmwareSelectionDir = detectDefaultFirmwareSelectionDir();
        // lastProjectPath is left null; uiLang is the JVM's language code, e.g. "en".
        prefsData.uiLang = System.getProperty("user.language");
        prefsData.lastEspFirmwareDirectory = "";
        prefsData.lastFirmwaresList = new LinkedList<String>();
    }

    private String detectDefaultFirmwareSelectionDir() {
        return System.getProperty("user.home");
    }

    public boolean savePreferences() {
        // Rewrites the whole file from prefsData; returns false and logs a warning if writing
        // fails.
        try (Writer writer = new FileWriter(prefsFilePath.toString())) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(prefsData, writer);
            writer.flush();
            writer.close();
            logger.info("Prefs saved to " + prefsFilePath.toString());
        } catch (IOException | JsonIOException e) {
            e.printStackTrace();
            logger.warning("Some problem with saving prefs: " + e.getMessage());
            return false;
        }
        return true;
    }

    public String getFirmwareSelectionDir() {
        return defaultFirmwareSelectionDir;
    }

    public List<String> getLastEspFirmwares() {
        // Returns the stored list object itself, so a caller's changes alter the history that is
        // saved.
        return prefsData.lastFirmwaresList;
    }

    public void setNewEspFirmwarePath(String path, boolean fromComboBox) {
        // The path must have a parent folder; a bare file name gives a null parent and this line
        // throws. Both the remembered and the current selection folder become that parent's
        // absolute path.
        defaultFirmwareSelectionDir = prefsData.lastEspFirmwareDirectory = new File(path).getParentFile().getAbsolutePath();

        if (!prefsData.lastFirmwaresList.contains(path)) {
            // At the cap of 10, the oldest entry at index 0 is dropped before appending, so the
            // size stays 10. A path already in the list keeps its position.
            if (prefsData.lastFirmwaresList.size() >= MAX_FW_HISTORY_RECORDS) {
                prefsData.lastFirmwaresList.remove(0);
            }
            prefsData.lastFirmwaresList.add(path);
        }

        // Listeners are told even when the path was already in the list. Nothing is saved here.
        for (PreferencesManagerListener lis : listeners) {
            lis.setFirmwarePath(path, fromComboBox);
        }
    }



    /**
     * Remembers the last opened or saved project and writes it to the file at once.
     */
    public void setProjectPath(String path) {
        prefsData.lastProjectPath = path;
        savePreferences();
    }

    /**
     * The listener is told the current state at once. Nothing changes the state later.
     */
    public void addStateProgramListener(StateProgramListener lis) {
        lis.stateProgramChange(StateProgram.NOT_ACTIVATED);
    }

    public ResourceBundle.Control getBundleControl() {
        // A new control each call, which reads the language stored at the time a bundle is loaded.
        return new UTF8Control();
    }

    /**
     * Ignores the locale it is asked for and builds the bundle from the stored language instead.
     */
    private class UTF8Control extends ResourceBundle.Control {

        @Override
        public ResourceBundle newBundle(String baseName,
                                        Locale locale,
                                        String format,
                                        ClassLoader loader,
                                        boolean reload)
                throws IllegalAccessException, InstantiationException, IOException {
            // The locale is taken from the preferences, falling back to English.
            if (PreferencesManager.this.prefsData.uiLang== null) {
                // Filled in memory only; it reaches the file on the next save.
                PreferencesManager.this.prefsData.uiLang = System.getProperty("user.language");
            }
            String lang = PreferencesManager.this.prefsData.uiLang;
            // Only "en" and "ru" are accepted, e.g. a stored "de" loads the English file.
            if (lang == null || (!lang.equals("en") && !lang.equals("ru"))) {
                lang = "en";
            }
            locale = new Locale(lang);
            // toBundleName appends "_" and the language, e.g. base "msg" with "ru" gives "msg_ru",
            // so the resource is "msg_ru.properties".
            String bundleName = toBundleName(baseName, locale);
            String resourceName = toResourceName(bundleName, "properties");
            ResourceBundle bundle = null;
            InputStream stream = null;
            // On reload the resource is opened through a URL connection with caching off, so an
            // edited file is read again.
            if (reload) {
                URL url = loader.getResource(resourceName);
                if (url != null) {
                    URLConnection connection = url.openConnection();
                    if (connection != null) {
                        // Disable caches to get fresh data for
                        // reloading.
                        connection.setUseCaches(false);
                        stream = connection.getInputStream();
                    }
                }
            } else {
                stream = loader.getResourceAsStream(resourceName);
            }
            if (stream != null) {
                try {
                    // Read properties files as UTF-8.
                    bundle = new PropertyResourceBundle(
                            new InputStreamReader(stream, "UTF-8"));
                } finally {
                    stream.close();
                }
            }
            // Null when the resource was not found, which tells ResourceBundle that this candidate
            // has no bundle.
            return bundle;
        }
    }
}
