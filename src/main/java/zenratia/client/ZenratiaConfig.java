/*
 * Keeps one settings instance per home folder; getInstance replaces it when the zenratia.home
 * property points elsewhere. The constructor loads the file's JSON map, and a read error is logged
 * and leaves the map empty. Callers change values in the map from getStartupSettings() and then
 * call save(). save() writes whatever instance getInstance() returns at that moment, so edits must
 * be saved before the folder changes or they are lost.
 */
package zenratia.client;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The startup settings: one JSON map in settings.json under the folder
 *  named by the system property zenratia.home (default ~/.zenratia).
 *  getInstance() reads the file again whenever that folder changes.
 */
public class ZenratiaConfig {

    static Logger log = LoggerFactory.getLogger(ZenratiaConfig.class);

    private static ZenratiaConfig instance;

    private final File folder;
    /**
     * Insertion order is kept, so save() writes the keys in the order they were read or first
     * added.
     */
    private final Map<String, Object> startupSettings = new LinkedHashMap<>();

    private ZenratiaConfig( File folder ) {
        this.folder = folder;
        File file = new File(folder, "settings.json");
        if( file.exists() ) {
            try {
                // putAll runs only after the whole file parsed, so a failed read adds no entries.
                startupSettings.putAll(JSON.std.mapFrom(file));
            } catch( IOException e ) {
                log.error("Error reading:" + file, e);
            }
        }
    }

    public static synchronized ZenratiaConfig getInstance() {
        File folder = getFolder();
        // For example, if zenratia.home changes from A to B, the next call builds a new instance
        // from B's settings.json and drops the old one, including unsaved changes.
        if( instance == null || !instance.folder.equals(folder) ) {
            instance = new ZenratiaConfig(folder);
        }
        return instance;
    }

    public static File getFolder() {
        String home = System.getProperty("zenratia.home");
        if( home == null ) {
            return new File(System.getProperty("user.home"), ".zenratia");
        }
        return new File(home);
    }

    /**
     *  A stored number is converted to the numeric type of the default,
     *  because JSON reads 50.0 back as a Double but 50 as an Integer.
     */
    @SuppressWarnings("unchecked")
    public <T> T getStartupSetting( String key, T defaultValue ) {
        // A missing key and a key stored as JSON null both give the default.
        Object value = startupSettings.get(key);
        if( value == null ) {
            return defaultValue;
        }
        // For example, a stored Integer 50 read with the default 1.5f returns 50.0f. A default of
        // another numeric type, such as Short, gets the stored object unchanged.
        if( value instanceof Number && defaultValue instanceof Number ) {
            Number n = (Number)value;
            if( defaultValue instanceof Double ) {
                return (T)Double.valueOf(n.doubleValue());
            } else if( defaultValue instanceof Float ) {
                return (T)Float.valueOf(n.floatValue());
            } else if( defaultValue instanceof Integer ) {
                return (T)Integer.valueOf(n.intValue());
            } else if( defaultValue instanceof Long ) {
                return (T)Long.valueOf(n.longValue());
            }
        }
        // A non-number that does not match the default's type is still returned through an
        // unchecked cast, so any ClassCastException appears at the caller.
        return (T)value;
    }

    public Map<String, Object> getStartupSettings() {
        return startupSettings;
    }

    /**
     * Shares the class lock with getInstance, so the instance cannot be replaced partway through a
     * save.
     */
    public static synchronized void save() {
        ZenratiaConfig config = getInstance();
        File file = new File(config.folder, "settings.json");
        try {
            // A folder that cannot be created shows up only as the write's IOException, which is
            // logged.
            config.folder.mkdirs();
            JSON.std.with(JSON.Feature.PRETTY_PRINT_OUTPUT).write(config.startupSettings, file);
        } catch( IOException e ) {
            log.error("Error writing:" + file, e);
        }
    }
}
