/*
 * Enters a single-player game once for the whole class and runs the tests in name order on that
 * session, so each starts from what the previous one left. Setup closes What's New and the main
 * menu and swaps in a MessageState that copies each message into console. It then creates a
 * character through CharacterSession and plays it through LobbyState's private play method. The
 * tests press and drag with a HandManipulator, place and retrieve a property claim, toggle the
 * menu and console by key, type a server command and flip invert-Y.
 */
package zenratia.client.ui;

import com.jme3.app.state.AppState;
import com.jme3.input.KeyInput;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.scene.Spatial;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.input.MovementState;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanel;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.MessageState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.GameSettingsStateTest;
import zenratia.client.MainMenuState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.TestApp;
import zenratia.client.WhatsNewState;
import zenratia.client.net.ConnectionState;
import zenratia.client.net.LobbyState;
import zenratia.client.net.NetworkState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.input.HandManipulator;
import zenratia.client.view.object.ClaimViewState;
import zenratia.client.view.object.ModelViewState;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimType;
import zenratia.es.Position;
import zenratia.net.CharacterSession;
import zenratia.world.WorldManager;

/**
 * NAME_ASCENDING with the a_ to e_ prefixes fixes the order, which matters because the tests share
 * one session and hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest {

    private static TestApp app;
    /**
     * A copy-on-write list, so the test thread can read it while messages are added from app code.
     */
    private static List<String> console = new CopyOnWriteArrayList<>();
    private static EntityId hero;

    @BeforeClass
    public static void enterGame() throws Exception {
        app = new TestApp();
        GameSettingsStateTest.frames(app, 2);
        app.call(() -> {
            // As a player: What's New is closed, Single Player leaves the main menu
            state(WhatsNewState.class).setEnabled(false);
            state(MainMenuState.class).setEnabled(false);
            // The attached MessageState is swapped for one that records each message's text before
            // showing it.
            app.getApp().getStateManager().detach(state(MessageState.class));
            app.getApp().getStateManager().attach(new MessageState() {
                public Label addMessage( String text, ColorRGBA color ) {
                    console.add(text);
                    return super.addMessage(text, color);
                }
            });
            state(NetworkState.class).startSinglePlayer(new WorldManager("Test World", 42));
            return null;
        });
        waitFor(() -> state(LobbyState.class) != null && state(LobbyState.class).isEnabled());
        hero = app.call(() -> {
            LobbyState lobby = state(LobbyState.class);
            EntityId id = state(ConnectionState.class).getService(CharacterSession.class)
                                .createCharacter("Hero", new EntityComponent[0]);
            // play is private, so it is reached by reflection and given the new entity fetched
            // with its Name.
            Method play = LobbyState.class.getDeclaredMethod("play", Entity.class);
            play.setAccessible(true);
            play.invoke(lobby, lobby.getEntityData().getEntity(id, Name.class));
            return id;
        });
        waitFor(() -> state(AvatarState.class) != null && state(AvatarState.class).isInitialized());
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    private static <T extends AppState> T state( Class<T> type ) {
        return app.getApp().getStateManager().getState(type);
    }

    private static void waitFor( Callable<Boolean> condition ) throws Exception {
        // The condition is checked first, then the 20 second deadline, then a 20 ms sleep, so a
        // condition that already holds returns at once.
        for( long end = System.currentTimeMillis() + 20000; !app.call(condition); Thread.sleep(20) ) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
        }
    }

    private static void look( Vec3d eye, Quatd facing ) throws Exception {
        app.call(() -> {
            state(MovementState.class).initializeRotation(facing);
            app.getApp().getCamera().setLocation(eye.toVector3f());
            app.getApp().getCamera().setRotation(facing.toQuaternion());
            return null;
        });
        // A frame later the avatar has taken the view
        waitFor(() -> state(AvatarState.class).getEyePosition().distance(eye) < 1e-4);
    }

    /**
     * A substring match over every recorded message, so a part such as the block text is found
     * inside a longer line.
     */
    private static boolean consoleHas( String part ) {
        return console.stream().anyMatch(line -> line.contains(part));
    }

    @Test
    public void a_pressAndDragReachTheServer() throws Exception {
        HandManipulator hand = app.call(() -> {
            // The last argument receives hints and ignores them.
            HandManipulator h = new HandManipulator(state(GameSessionState.class).getGameSession(),
                                                    state(AvatarState.class), state(ModelViewState.class), hint -> {});
            h.setTarget(hero);
            return h;
        });

        // Looking down from the spawn point: the ground cell below is pressed and clicked
        look(new Vec3d(0.5, 1.6, 0.5), new Quatd().fromAngles(FastMath.HALF_PI * 0.95, 0, 0));
        app.call(() -> {
            // activate(true) then activate(false) is one press and release; the check below waits
            // for both a press and a click naming the hero as target.
            hand.activate(true);
            hand.activate(false);
            return null;
        });
        String block = "block=" + new Vec3i(0, -1, 0);
        waitFor(() -> consoleHas("mainPressBlock target:" + hero) && consoleHas("mainClickBlock target:" + hero)
                      && consoleHas(block));

        // The crate of the starting content stands at 2.5, 0, 4.5: grab it face on, step
        // right and up, release: it follows the view, then drops to the ground
        EntityData ed = state(GameSessionState.class).getEntityData();
        EntityId crate = app.call(() -> {
            // Returns the first entity with ShapeInfo and Position whose shape name is "crate", or
            // null if none has it.
            for( EntityId id : ed.findEntities(null, ShapeInfo.class, Position.class) ) {
                if( "crate".equals(ed.getComponent(id, ShapeInfo.class).getShapeName(ed)) ) {
                    return id;
                }
            }
            return null;
        });
        waitFor(() -> state(ModelViewState.class).getModelPosition(crate) != null);
        // With identity facing, the view from 2.5, 0.25, 2.5 runs along +z toward the crate at
        // 2.5, 0, 4.5.
        look(new Vec3d(2.5, 0.25, 2.5), new Quatd());
        app.call(() -> {
            hand.altActivate(true);
            return null;
        });
        // The eye moves by (1, 1, 0), so the held crate is expected to move by the same, from 2.5,
        // 0, 4.5 to 3.5, 1, 4.5.
        look(new Vec3d(3.5, 1.25, 2.5), new Quatd());
        app.call(() -> {
            AvatarState avatar = state(AvatarState.class);
            hand.viewChanged(avatar.getEyePosition(), avatar.getCameraFacing());
            return null;
        });
        waitFor(() -> new Vec3d(3.5, 1, 4.5).distance(state(ModelViewState.class).getModelPosition(crate)) < 1e-4);
        app.call(() -> {
            hand.altActivate(false);
            return null;
        });
        // After release only the height changes: the crate goes from y 1 to 0 at the same x and z.
        waitFor(() -> new Vec3d(3.5, 0, 4.5).distance(state(ModelViewState.class).getModelPosition(crate)) < 1e-4);
    }

    /**
     * Toggles the player menu only when it is closed, since toggling an open menu would close it;
     * then waits for the single property entry and selects it.
     */
    private static PropertyManagementState openProperty() throws Exception {
        app.call(() -> {
            PlayerMenuState menu = state(PlayerMenuState.class);
            if( !menu.isEnabled() ) {
                state(GameSessionState.class).togglePlayerMenu();
            }
            return null;
        });
        waitFor(() -> state(PropertyManagementState.class) != null
                      && state(PropertyManagementState.class).isInitialized());
        app.call(() -> {
            state(PlayerMenuState.class).selectSubmenu("Property");
            return null;
        });
        waitFor(() -> find(ListBox.class, null) != null && find(ListBox.class, null).getModel().size() == 1);
        app.call(() -> {
            find(ListBox.class, null).getSelectionModel().setSelection(0);
            return null;
        });
        return state(PropertyManagementState.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Spatial> T find( Class<T> type, String text ) {
        List<Spatial> found = new ArrayList<>();
        state(PerspectiveGuiState.class).getRoot().depthFirstTraversal(s -> {
            if( type.isInstance(s) && (text == null || text.equals(((Button)s).getText())) ) {
                found.add(s);
            }
        });
        return found.isEmpty() ? null : (T)found.get(0);
    }

    /**
     * Waits for any option panel, asserts it is a "Property Error" with this message, and closes
     * it so the next call finds a fresh panel.
     */
    private static void expectError( String message ) throws Exception {
        waitFor(() -> state(OptionPanelState.class).getCurrent() != null);
        app.call(() -> {
            OptionPanel panel = state(OptionPanelState.class).getCurrent();
            assertEquals("Property Error", panel.getTitle());
            assertEquals(message, panel.getMessage());
            state(OptionPanelState.class).close();
            return null;
        });
    }

    @Test
    public void b_placeThenRetrieve() throws Exception {
        EntityData ed = state(GameSessionState.class).getEntityData();
        PropertyManagementState property = openProperty();
        waitFor(() -> find(Button.class, "Place Property") != null);
        EntityId claim = app.call(() -> {
            property.placeProperty();
            assertTrue(state(ClaimViewState.class).isEnabled());
            assertFalse(state(PlayerMenuState.class).isEnabled());
            // The claim is the entity carrying ClaimType; its ClaimArea is awaited separately
            // below.
            return ed.findEntity(null, ClaimType.class);
        });
        waitFor(() -> ed.getComponent(claim, ClaimArea.class) != null);
        ClaimArea area = ed.getComponent(claim, ClaimArea.class);
        assertEquals(256, area.getArea());
        Vec3d at = ed.getComponent(hero, Position.class).getLocation();
        // The corner's x is the hero's cell x minus 8; for example, a hero at x 0.5 gives a corner
        // at -8.
        assertEquals((int)Math.floor(at.x) - 8, area.getCorner().x);

        openProperty();
        waitFor(() -> find(Button.class, "Retrieve Property") != null);
        app.call(() -> {
            property.placeProperty();
            return null;
        });
        expectError("Property already placed.");

        app.call(() -> {
            property.retrieveProperty();
            // Yes
            state(OptionPanelState.class).getCurrent().getOptions()[0].execute(null);
            state(OptionPanelState.class).close();
            return null;
        });
        waitFor(() -> ed.getComponent(claim, ClaimArea.class) == null);
        waitFor(() -> find(Button.class, "Place Property") != null);
        app.call(() -> {
            // Called directly, skipping the confirmation that retrieveProperty shows, to reach the
            // not-placed error.
            property.doRetrieveProperty();
            return null;
        });
        expectError("Property is not placed.");

        app.call(() -> {
            // With the selection cleared, place and retrieve both answer "No property selected.".
            find(ListBox.class, null).getSelectionModel().clear();
            property.placeProperty();
            return null;
        });
        expectError("No property selected.");
        app.call(() -> {
            property.retrieveProperty();
            return null;
        });
        expectError("No property selected.");
    }

    @Test
    public void c_tabOpensAndClosesThePlayerMenu() throws Exception {
        app.call(() -> {
            // Closed first so the first Tab press opens the menu, whatever b_ left open.
            state(GameSessionState.class).closePlayerMenu();
            return null;
        });
        app.press(KeyInput.KEY_TAB, '\t');
        assertTrue(app.call(() -> state(PlayerMenuState.class).isEnabled()));
        app.press(KeyInput.KEY_TAB, '\t');
        assertFalse(app.call(() -> state(PlayerMenuState.class).isEnabled()));
        // The game has its input back: Enter opens the console
        app.press(KeyInput.KEY_RETURN, '\r');
        assertTrue(app.call(() -> state(CommandConsoleState.class).isEnabled()));
        app.call(() -> {
            state(GameSessionState.class).closeConsole();
            return null;
        });
    }

    @Test
    public void d_serverCommandsCanBeTypedInTheConsole() throws Exception {
        app.press(KeyInput.KEY_RETURN, '\r');
        app.press(KeyInput.KEY_GRAVE, '~');
        // Each character is sent with KEY_UNKNOWN, so only the character value carries the text.
        for( char c : "echo typed".toCharArray() ) {
            app.press(KeyInput.KEY_UNKNOWN, c);
        }
        app.press(KeyInput.KEY_RETURN, '\r');
        // Unlike consoleHas, contains needs a message that is exactly "typed".
        waitFor(() -> console.contains("typed"));
        app.call(() -> {
            state(GameSessionState.class).closeConsole();
            return null;
        });
    }

    @Test
    public void e_invertYTurnsTheAvatarsPitch() throws Exception {
        // Ends on false, so the session is left without inverted pitch.
        for( boolean invert : new boolean[] { true, false } ) {
            app.call(() -> {
                state(GameSettingsState.class).setInvertY(invert);
                return null;
            });
            waitFor(() -> state(MovementState.class).isInvertPitch() == invert);
        }
    }
}
