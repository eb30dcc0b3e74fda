/*
 * Checks that startup settings saved to the folder named by zenratia.home are read back when that
 * folder is used again. When the property points elsewhere, getInstance reads that folder's own
 * file instead. Numbers come back in the type of the default that is asked for, and a missing key
 * gives the default.
 */
package zenratia.client;

import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

public class ZenratiaConfigTest {

    @Test
    public void savedSettingIsReadBack() throws Exception {
        String home = Files.createTempDirectory("zenratia-config").toString();
        // getInstance follows this property, so the settings below belong to this folder.
        System.setProperty("zenratia.home", home);
        ZenratiaConfig.getInstance().getStartupSettings().put("SoundState.musicVolume", 30.0);
        ZenratiaConfig.getInstance().getStartupSettings().put("settings.console.historySize", 200);
        // Writes the startup settings into the current home folder.
        ZenratiaConfig.save();

        // Another folder, then back: the file is read again
        System.setProperty("zenratia.home", Files.createTempDirectory("zenratia-other").toString());
        // The new folder has no saved file, so the key is missing and the null default is
        // returned.
        assertNull(ZenratiaConfig.getInstance().getStartupSetting("SoundState.musicVolume", null));
        System.setProperty("zenratia.home", home);
        ZenratiaConfig config = ZenratiaConfig.getInstance();
        // Back in the first folder, the saved 30.0 replaces the default 50.0.
        assertEquals(30.0, config.getStartupSetting("SoundState.musicVolume", 50.0), 0);
        // Numbers take the type of the default
        assertEquals(Double.valueOf(200), config.getStartupSetting("settings.console.historySize", 100.0));
        // A key that was never saved gives the default unchanged.
        assertEquals("x", config.getStartupSetting("player.name", "x"));
    }
}
