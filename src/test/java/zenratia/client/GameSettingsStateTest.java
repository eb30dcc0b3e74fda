/*
 * Drives GameSettingsState inside the real headless app, sharing one TestApp and one settings
 * state across the tests in this class. Every change is made on the render thread through
 * app.call. frames then waits for enough updates that the state has noticed the change and written
 * settings.json, which savedSettings reads back as a map. The helpers field, frames and
 * savedSettings are static so that other client tests reuse them.
 */
package zenratia.client;

import com.fasterxml.jackson.jr.ob.JSON;
import com.jme3.app.state.AbstractAppState;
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
import java.util.ArrayList;
import java.util.List;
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
        // Enabled once, on the render thread, before any test touches the settings controls.
        app.call(() -> { settings.setEnabled(true); return true; });
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field( Object o, String name ) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(o);
    }

    /**
     *  Waits until the app has run count more updates.
     */
    public static void frames( TestApp app, int count ) throws Exception {
        // The counter state is attached on first use and found again on later calls; both happen
        // on the render thread.
        FrameCounter counter = app.call(() -> {
            FrameCounter c = app.getApp().getStateManager().getState(FrameCounter.class);
            if( c == null ) {
                app.getApp().getStateManager().attach(c = new FrameCounter());
            }
            return c;
        });
        // The extra 1 allows for an update that is already under way when the count is read: with
        // frames at 10 and count 3, this waits until 14, polling every 5 ms.
        for( long end = counter.frames + count + 1; counter.frames < end; ) {
            Thread.sleep(5);
        }
    }

    static class FrameCounter extends AbstractAppState {
        /**
         * Volatile because only the render thread increments it while the test thread polls it.
         */
        volatile long frames;
        @Override
        public void update( float tpf ) {
            frames++;
        }
    }

    static Map<String, Object> savedSettings() throws Exception {
        // Jackson jr parses the file that the config folder holds into plain maps, lists, numbers
        // and booleans.
        return JSON.std.mapFrom(new File(ZenratiaConfig.getFolder(), "settings.json"));
    }

    @Test
    public void changesInThePopupAreSavedAndReachTheirTarget() throws Exception {
        app.call(() -> {
            ((Slider)field(settings, "music")).getModel().setValue(30);
            ((Checkbox)field(settings, "mute")).setChecked(true);
            // The way the User Interface panel writes its bean
            Object ui = field(settings, "uiSettings");
            return new PropertyDescriptor("consoleFadeTime", ui.getClass()).getWriteMethod().invoke(ui, 2.0);
        });
        // Three updates pass before the file is read, so the changes have been picked up and
        // saved.
        frames(app, 3);
        Map<String, Object> saved = savedSettings();
        assertEquals(30.0, ((Number)saved.get("SoundState.musicVolume")).doubleValue(), 0);
        assertEquals(Boolean.TRUE, saved.get("SoundState.muted"));
        assertEquals(2.0, ((Number)saved.get("settings.console.fadeTime")).doubleValue(), 0);
        // The fade time written through the bean also reaches MessageState, as a float.
        assertEquals(2f, app.call(() -> app.getApp().getStateManager().getState(MessageState.class).getFadeTime()), 0);
    }

    @Test
    public void rules() throws Exception {
        // Opening a rendering rollup closes the open one on the next update
        List<RollupPanel> rollups = new ArrayList<>();
        app.call(() -> {
            // Rollups are collected in child order, so the indexes below follow their order on
            // screen.
            for( Spatial child : ((Container)field(settings, "rendering")).getChildren() ) {
                if( child instanceof RollupPanel ) {
                    rollups.add((RollupPanel)child);
                }
            }
            rollups.get(0).setOpen(true);
            return true;
        });
        // Two updates let the first rollup settle as open before the third one is opened.
        frames(app, 2);
        app.call(() -> { rollups.get(2).setOpen(true); return true; });
        frames(app, 2);
        // Only the third of the six rollups stays open after the close has run.
        assertEquals(List.of(false, false, true, false, false, false),
                     app.call(() -> rollups.stream().map(RollupPanel::isOpen).toList()));

        // Without an overlay state only the setting changes
        BlackboardState blackboard = app.call(() -> app.getApp().getStateManager().getState("global", BlackboardState.class));
        app.call(() -> { settings.setDebugHudEnabled(false); return true; });
        // The setting is stored on the global blackboard under its settings key.
        assertEquals(Boolean.FALSE, blackboard.get("settings.debugHud.enabled"));
        assertFalse(settings.isDebugHudEnabled());

        // Removed updaters no longer save
        VersionedHolder<Integer> x = new VersionedHolder<>(0);
        VersionedHolder<Integer> y = new VersionedHolder<>(0);
        app.call(() -> {
            settings.addSettingsUpdater("test.x", x.createReference());
            // A second registration under the same key; the single remove below is expected to
            // drop both, since test.x never reaches the file.
            settings.addSettingsUpdater("test.x", x.createReference());
            settings.addSettingsUpdater("test.y", y.createReference());
            settings.removeSettingsUpdater("test.x");
            // Removing a key with no updater is expected to pass without an error.
            settings.removeSettingsUpdater("test.unknown");
            // Both holders change after the removal, so only test.y has an updater left to save
            // it.
            x.setObject(1);
            y.setObject(2);
            return true;
        });
        frames(app, 3);
        Map<String, Object> saved = savedSettings();
        assertFalse(saved.containsKey("test.x"));
        assertEquals(2, saved.get("test.y"));

        // Blackboard first, then the startup settings, then the default
        Map<String, Object> startup = ZenratiaConfig.getInstance().getStartupSettings();
        // The startup settings map is changed in place, so getSetting sees these values straight
        // away.
        startup.put("settings.test.b", 7.0);
        startup.put("settings.test.c", 7.0);
        blackboard.update("settings.test.c", 9.0);
        // a has no value anywhere and gives the default 5.0, b comes from the startup settings as
        // 7.0, and c's blackboard value 9.0 wins over its startup 7.0.
        assertEquals(List.of(5.0, 7.0, 9.0), app.call(() -> List.of(settings.getSetting("settings.test.a", 5.0),
                settings.getSetting("settings.test.b", 5.0), settings.getSetting("settings.test.c", 5.0))));
    }
}
