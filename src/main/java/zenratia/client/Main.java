/*
 * Launches the jMonkeyEngine client in a 1280x720 window without the settings dialog, then sets up
 * Lemur and the global app states in simpleInitApp. The Esc exit mapping is removed first, and the
 * glass style's window, popup and option panel selectors are patched before any UI is built. Saved
 * settings are copied into the global blackboard before it is attached together with the rest of
 * the states, which include the main menu.
 */
package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.audio.AudioListenerState;
import com.jme3.app.state.ScreenshotAppState;
import com.jme3.math.ColorRGBA;
import com.jme3.system.AppSettings;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.Styles;
import com.simsilica.lemur.style.BaseStyles;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;

import java.util.Map;

import zenratia.client.net.HostSetupState;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.SoundState;

/**
 *  Starts the client: Lemur with the glass style, the global states, and
 *  the main menu.
 */
public class Main extends SimpleApplication {

    public static void main( String... args ) {
        Main main = new Main();
        AppSettings settings = new AppSettings(true);
        settings.setTitle("Zenratia");
        settings.setResolution(1280, 720);
        main.setSettings(settings);
        main.setShowSettings(false);
        main.start();
    }

    public Main() {
        // Passing only AudioListenerState replaces SimpleApplication's default states, so the fly
        // camera, stats view and debug key states are not attached.
        super(new AudioListenerState());
    }

    @Override
    public void simpleInitApp() {
        // Esc closes consoles and popups here, it does not end the program
        if( inputManager.hasMapping(INPUT_MAPPING_EXIT) ) {
            inputManager.deleteMapping(INPUT_MAPPING_EXIT);
        }

        // Lemur leaves out input and popups when headless; the tests need them
        GuiGlobals.setInstance(new GuiGlobals(this) {
            @Override
            protected boolean isHeadless( Application app ) {
                return false;
            }
        });
        BaseStyles.loadGlassStyle();
        GuiGlobals.getInstance().getStyles().setDefaultStyle("glass");
        // Windows use the element id "window" and the character editor's colour
        // chooser "popup", which the glass style lacks; they and the option
        // popups get a backdrop dark enough to read on
        Styles styles = GuiGlobals.getInstance().getStyles();
        // All three ids get the dark translucent background and 5 pixel insets; only window and
        // popup also get a SpringGridLayout, and the optionPanel selector gets no layout.
        for( String id : new String[] { "window", "popup", "optionPanel" } ) {
            if( !id.equals("optionPanel") ) {
                styles.getSelector(id, "glass").set("layout", new SpringGridLayout());
            }
            styles.getSelector(id, "glass").set("background", new QuadBackgroundComponent(new ColorRGBA(0.1f, 0.2f, 0.25f, 0.95f)));
            styles.getSelector(id, "glass").set("insets", new Insets3f(5, 5, 5, 5));
        }

        // Only keys that begin with "settings." are copied; other startup settings stay out of the
        // blackboard.
        BlackboardState blackboard = new BlackboardState("global");
        // Saved settings reach their watchers from the start
        for( Map.Entry<String, Object> e : ZenratiaConfig.getInstance().getStartupSettings().entrySet() ) {
            if( e.getKey().startsWith("settings.") ) {
                blackboard.update(e.getKey(), e.getValue());
            }
        }

        // Everything goes into a single attachAll call; PerspectiveGuiState looks up
        // ScreenshotAppState with failOnMiss when it is enabled or disabled, and MainMenuState
        // uses GuiState, NetworkState, HostSetupState and GameSettingsState, all of which are in
        // this list.
        stateManager.attachAll(blackboard,
                               new JobState(),
                               new JobState("regularWorkers", 4, 1),
                               new JobState("priorityWorkers", 2, 1),
                               new JobState("backgroundWorkers", 1, 1),
                               new MessageState(),
                               new CommandConsoleState(),
                               new DebugHudState(),
                               new OptionPanelState(),
                               new ScreenshotAppState(ZenratiaConfig.getFolder().getPath()),
                               new GuiState(),
                               new PerspectiveGuiState(),
                               new ProgressState(),
                               new SoundState(),
                               new PostProcessingState(),
                               new GameSettingsState(),
                               new NetworkState(),
                               new HostSetupState(),
                               new MainMenuState(),
                               new WhatsNewState());
    }
}
