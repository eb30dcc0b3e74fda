package zenratia.client.net;

import com.jme3.math.ColorRGBA;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.lemur.Label;
import com.simsilica.state.MessageState;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

import zenratia.client.GameSessionState;
import zenratia.client.ProgressState;
import zenratia.client.TestApp;
import zenratia.client.ui.CreditsState;
import zenratia.client.view.AvatarState;
import zenratia.net.CharacterSession;
import zenratia.world.WorldManager;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnterWorldTest {

    private static TestApp app;
    private static final AtomicInteger views = new AtomicInteger();

    @BeforeClass
    public static void startLobby() throws Exception {
        app = new TestApp();
        startLobby(app);
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    /**
     *  Records the console lines as "colour:text" and starts single player
     *  up to the lobby.
     */
    public static List<String> startLobby( TestApp app ) throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        app.call(() -> {
            MessageState old = state(app, MessageState.class);
            app.getApp().getStateManager().detach(old);
            app.getApp().getStateManager().attach(new MessageState() {
                @Override
                public Label addMessage( String text, ColorRGBA color ) {
                    lines.add(colorName(color) + ":" + text);
                    return super.addMessage(text, color);
                }
            });
            app.getApp().getStateManager().detach(state(app, ProgressState.class));
            app.getApp().getStateManager().attach(new ProgressState() {
                @Override
                public synchronized void openView( Object owner, String msg ) {
                    super.openView(owner, msg);
                    views.incrementAndGet();
                }

                @Override
                public synchronized void releaseView( Object owner ) {
                    super.releaseView(owner);
                    views.decrementAndGet();
                }
            });
            state(app, NetworkState.class).startSinglePlayer(new WorldManager("Test World", 42));
            return null;
        });
        waitFor(app, () -> state(app, LobbyState.class) != null && state(app, LobbyState.class).isEnabled());
        return lines;
    }

    /**
     *  Creates a character and plays it through the lobby.
     */
    public static EntityId enterGame( TestApp app ) throws Exception {
        EntityId hero = app.call(() -> state(app, ConnectionState.class).getService(CharacterSession.class)
                                        .createCharacter("Hero", new EntityComponent[0]));
        app.call(() -> {
            LobbyState lobby = state(app, LobbyState.class);
            lobby.play(lobby.getEntityData().getEntity(hero, Name.class));
            return null;
        });
        waitFor(app, () -> state(app, GameSessionState.class) != null
                           && state(app, GameSessionState.class).isInitialized()
                           && !viewOpen());
        return hero;
    }

    @Test
    public void a_failureReturnsToLobby() throws Exception {
        // The player entity has no Position, so the preloader fails
        app.call(() -> {
            LobbyState lobby = state(app, LobbyState.class);
            EntityId player = state(app, ConnectionState.class).getPlayer();
            lobby.play(lobby.getEntityData().getEntity(player, Name.class));
            assertTrue(viewOpen());
            return null;
        });
        waitFor(app, () -> !viewOpen());
        app.call(() -> {
            assertNull(state(app, GameSessionState.class));
            assertNull(state(app, CreditsState.class));
            assertTrue(state(app, LobbyState.class).isEnabled());
            return null;
        });
    }

    @Test
    public void b_closeProgressViewCountsDown() throws Exception {
        app.call(() -> {
            LobbyState lobby = state(app, LobbyState.class);
            state(app, ProgressState.class).openView(lobby, "test");
            lobby.closeProgressView(2);
            // Only the last hop releases the view
            assertTrue(viewOpen());
            return null;
        });
        waitFor(app, () -> !viewOpen());
    }

    @Test
    public void c_playEntersTheGame() throws Exception {
        EntityId hero = enterGame(app);
        app.call(() -> {
            assertEquals(hero, state(app, GameSessionState.class).getAvatarId());
            assertEquals(hero, state(app, AvatarState.class).getAvatarId());
            assertFalse(state(app, LobbyState.class).isEnabled());
            assertNull(state(app, CreditsState.class));
            return null;
        });
    }

    static boolean viewOpen() {
        return views.get() > 0;
    }

    static String colorName( ColorRGBA c ) {
        return c.equals(ColorRGBA.Cyan) ? "cyan" : c.equals(ColorRGBA.Green) ? "green"
                : c.equals(ColorRGBA.Red) ? "red" : c.equals(ColorRGBA.Yellow) ? "yellow" : "white";
    }

    static <T extends com.jme3.app.state.AppState> T state( TestApp app, Class<T> type ) {
        return app.getApp().getStateManager().getState(type);
    }

    public static void waitFor( TestApp app, Callable<Boolean> condition ) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while( !app.call(condition) ) {
            if( System.currentTimeMillis() > end ) {
                fail("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
