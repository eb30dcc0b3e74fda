package zenratia.client;

import com.fasterxml.jackson.jr.ob.JSON;
import com.jme3.scene.Spatial;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.RollupPanel;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.MessageState;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameSettingsStateTest {

    private static TestApp app;
    private static GameSettingsState settings;

    @BeforeClass
    public static void start() throws Exception {
        app = new TestApp();
        settings = app.call(() -> app.getApp().getStateManager().getState(GameSettingsState.class));
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field( Object o, String name ) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(o);
    }

    public static void frames( TestApp app, int count ) throws Exception {
        for( int i = 0; i < count; i++ ) {
            app.call(() -> null);
        }
    }

    static Map<String, Object> savedSettings() throws Exception {
        return JSON.std.mapFrom(new File(ZenratiaConfig.getFolder(), "settings.json"));
    }

    @Test
    public void changesInThePopupAreSavedAndReachTheirTarget() throws Exception {
        app.call(() -> {
            settings.setEnabled(true);
            ((Slider)field(settings, "music")).getModel().setValue(30);
            ((Checkbox)field(settings, "mute")).setChecked(true);
            // The way the User Interface panel writes its bean
            Object ui = field(settings, "uiSettings");
            new PropertyDescriptor("consoleFadeTime", ui.getClass()).getWriteMethod().invoke(ui, 2.0);
            return null;
        });
        frames(app, 3);

        Map<String, Object> saved = savedSettings();
        assertEquals(30.0, ((Number)saved.get("SoundState.musicVolume")).doubleValue(), 0);
        assertEquals(Boolean.TRUE, saved.get("SoundState.muted"));
        assertEquals(2.0, ((Number)saved.get("settings.console.fadeTime")).doubleValue(), 0);
        assertEquals(2f, app.call(() -> app.getApp().getStateManager().getState(MessageState.class).getFadeTime()), 0);
        app.call(() -> { settings.setEnabled(false); return null; });
    }

    @Test
    public void openingARollupClosesTheOthers() throws Exception {
        Map<String, RollupPanel> rollups = new HashMap<>();
        app.call(() -> {
            for( Spatial child : ((Container)field(settings, "rendering")).getChildren() ) {
                if( child instanceof RollupPanel ) {
                    rollups.put(((RollupPanel)child).getTitle(), (RollupPanel)child);
                }
            }
            rollups.get("Bloom").setOpen(true);
            return null;
        });
        frames(app, 2);
        app.call(() -> { rollups.get("Depth of Field").setOpen(true); return null; });
        frames(app, 2);
        app.call(() -> {
            assertFalse(rollups.get("Bloom").isOpen());
            assertTrue(rollups.get("Depth of Field").isOpen());
            // Closing the open one opens nothing else
            rollups.get("Depth of Field").setOpen(false);
            return null;
        });
        frames(app, 2);
        app.call(() -> {
            for( RollupPanel rollup : rollups.values() ) {
                assertFalse(rollup.getTitle(), rollup.isOpen());
            }
            return null;
        });
    }

    @Test
    public void debugHudWithoutOverlayOnlyChangesTheSetting() throws Exception {
        app.call(() -> {
            BlackboardState blackboard = app.getApp().getStateManager().getState("global", BlackboardState.class);
            settings.setDebugHudEnabled(false);
            assertFalse(settings.isDebugHudEnabled());
            assertEquals(Boolean.FALSE, blackboard.get("settings.debugHud.enabled"));
            settings.toggleDebugHud();
            assertTrue(settings.isDebugHudEnabled());
            return null;
        });
    }

    @Test
    public void removedUpdatersNoLongerSave() throws Exception {
        VersionedHolder<Integer> x = new VersionedHolder<>(0);
        VersionedHolder<Integer> y = new VersionedHolder<>(0);
        app.call(() -> {
            settings.addSettingsUpdater("test.x", x.createReference());
            settings.addSettingsUpdater("test.x", x.createReference());
            settings.addSettingsUpdater("test.y", y.createReference());
            settings.removeSettingsUpdater("test.x");
            settings.removeSettingsUpdater("test.unknown");
            x.setObject(1);
            y.setObject(2);
            return null;
        });
        frames(app, 3);
        Map<String, Object> saved = savedSettings();
        assertFalse(saved.containsKey("test.x"));
        assertEquals(2, saved.get("test.y"));
    }

    @Test
    public void settingsComeFromBlackboardThenStartupSettingsThenDefault() throws Exception {
        app.call(() -> {
            BlackboardState blackboard = app.getApp().getStateManager().getState("global", BlackboardState.class);
            Map<String, Object> startup = ZenratiaConfig.getInstance().getStartupSettings();
            assertEquals(5.0, settings.getSetting("settings.test.a", 5.0), 0);
            startup.put("settings.test.b", 7.0);
            assertEquals(7.0, settings.getSetting("settings.test.b", 5.0), 0);
            startup.put("settings.test.c", 7.0);
            blackboard.update("settings.test.c", 9.0);
            assertEquals(9.0, settings.getSetting("settings.test.c", 5.0), 0);
            return null;
        });
    }
}
