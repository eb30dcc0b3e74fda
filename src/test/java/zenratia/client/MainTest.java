/*
 * Boots the whole client headless once and checks what Main sets up. The states are looked up on
 * the render thread by id and by class, and the main menu's actions are checked to reach the
 * settings state or to reject bad ports with a dialog. ProgressState is checked to keep its view
 * while any owner still holds it, counting repeated opens by the same owner.
 */
package zenratia.client;

import com.jme3.app.state.AppStateManager;
import com.jme3.app.state.ScreenshotAppState;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.state.BlackboardState;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.DebugHudState;
import com.simsilica.state.MessageState;
import com.simsilica.thread.JobState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

import zenratia.client.net.HostSetupState;
import zenratia.client.net.NetworkState;
import zenratia.client.sound.SoundState;

public class MainTest {

    private static TestApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = new TestApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    @Test
    public void globalStatesAreAttached() throws Exception {
        app.call(() -> {
            AppStateManager states = app.getApp().getStateManager();
            assertNotNull(states.getState("global", BlackboardState.class));
            // The three worker pools are separate JobState instances, told apart by id.
            for( String id : new String[] { "regularWorkers", "priorityWorkers", "backgroundWorkers" } ) {
                assertNotNull(id, states.getState(id, JobState.class));
            }
            for( Class type : new Class[] { JobState.class, MessageState.class, CommandConsoleState.class,
                                            DebugHudState.class, OptionPanelState.class, ScreenshotAppState.class,
                                            GuiState.class, PerspectiveGuiState.class, ProgressState.class,
                                            SoundState.class, PostProcessingState.class, GameSettingsState.class,
                                            NetworkState.class, HostSetupState.class, MainMenuState.class,
                                            WhatsNewState.class } ) {
                // The class name is the failure message, so a missing state is named in the
                // report.
                assertNotNull(type.getName(), states.getState(type));
            }
            return null;
        });
    }

    @Test
    public void menuButtonsReachTheirStates() throws Exception {
        app.call(() -> {
            AppStateManager states = app.getApp().getStateManager();
            MainMenuState menu = states.getState(MainMenuState.class);
            OptionPanelState options = states.getState(OptionPanelState.class);

            // The menu's settings action enables the settings state; it is disabled again so the
            // popup does not stay open.
            menu.settings();
            assertTrue(states.getState(GameSettingsState.class).isEnabled());
            states.getState(GameSettingsState.class).setEnabled(false);

            // "abc" is not a number, "0" is below the port range and "65536" is one past the
            // largest 16-bit port.
            for( String port : new String[] { "abc", "0", "65536" } ) {
                menu.joinServer("localhost", port);
                // Each bad port shows a "Bad Port" option panel and leaves the menu enabled;
                // closing the panel clears it before the next port.
                assertNotNull("port " + port, options.getCurrent());
                assertEquals("Bad Port", options.getCurrent().getTitle());
                assertTrue(menu.isEnabled());
                options.close();
            }
            return null;
        });
    }

    @Test
    public void progressViewStaysWhileAnyOwnerHoldsIt() throws Exception {
        // Only the lookup runs on the render thread; openView and releaseView are called from the
        // test thread.
        ProgressState progress = app.call(() -> app.getApp().getStateManager().getState(ProgressState.class));
        Object a = new Object();
        Object b = new Object();
        progress.openView(a, "A");
        // A second open by the same owner adds a second hold, so a needs two releases.
        progress.openView(a, "A again");
        progress.openView(b, "B");
        progress.releaseView(a);
        progress.releaseView(b);
        // After one release each, a still holds the view.
        assertTrue(progressShown());
        progress.releaseView(a);
        assertFalse(progressShown());
    }

    private static boolean progressShown() throws Exception {
        // The view follows the owners in the state's update, so let a few frames pass
        Thread.sleep(250);
        // The view is found by its spatial name in the GUI node.
        return app.call(() -> app.getApp().getGuiNode().getChild("progressView") != null);
    }
}
