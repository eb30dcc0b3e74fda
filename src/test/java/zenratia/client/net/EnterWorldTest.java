/*
 * Starts a single-player host inside the test app, connects a second client named bob, and walks
 * the lobby to game flow one step per test. MessageState and ProgressState are replaced by
 * subclasses that record each console line as colour plus text and count open and release calls,
 * so the tests can wait on them. Tests run in name order because each one relies on what earlier
 * ones left: a failed play, a progress countdown, a created character in the game, then chat and
 * commands in that game. waitFor evaluates its conditions on the render thread and gives up after
 * 20 seconds.
 */
package zenratia.client.net;

import com.jme3.math.ColorRGBA;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.lemur.Label;
import com.simsilica.net.client.ChatClientService;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.MessageState;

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
import zenratia.client.ProgressState;
import zenratia.client.TestApp;
import zenratia.client.ui.CreditsState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.input.ShellState;
import zenratia.net.AccountSession;
import zenratia.net.CharacterSession;
import zenratia.world.WorldManager;

/**
 * Name order makes a to f run in sequence, since later tests need the game entered by c.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnterWorldTest {

    private static TestApp app;
    /**
     * Written on the render thread and read from the test thread, hence a copy-on-write list.
     */
    private static List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Opens minus releases; it is changed and, through waitFor and app.call, read on the render
     * thread.
     */
    private static int views;
    private static GameClient bob = new GameClient();

    @BeforeClass
    public static void startLobby() throws Exception {
        app = new TestApp();
        app.call(() -> {
            // Record the console lines and the progress view's holds
            app.getApp().getStateManager().detach(state(MessageState.class));
            app.getApp().getStateManager().detach(state(ProgressState.class));
            app.getApp().getStateManager().attachAll(new MessageState() {
                public Label addMessage( String text, ColorRGBA color ) {
                    // The colour's toString is prefixed so that waitForLine can match colour and
                    // text together.
                    lines.add(color + text);
                    return super.addMessage(text, color);
                }
            }, new ProgressState() {
                public void openView( Object owner, String msg ) {
                    super.openView(owner, msg);
                    views++;
                }
                public void releaseView( Object owner ) {
                    super.releaseView(owner);
                    views--;
                }
            });
            // A single-player world with seed 42 brings up the hosted server and then the lobby.
            state(NetworkState.class).startSinglePlayer(new WorldManager("Test World", 42));
            return null;
        });
        waitFor(() -> state(LobbyState.class) != null && state(LobbyState.class).isEnabled());
        // Bob joins and talks before our console is there
        bob.connect("127.0.0.1", app.call(() -> state(HostedGameState.class).getPort()));
        bob.start();
        bob.getService(AccountSession.class).login("bob");
        bob.getService(ChatClientService.class).sendMessage("early");
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
        app.stop();
    }

    /**
     * Reads the state manager directly, so callers must already be on the render thread.
     */
    static <T extends com.jme3.app.state.AppState> T state( Class<T> type ) {
        return app.getApp().getStateManager().getState(type);
    }

    static void waitFor( Callable<Boolean> condition ) throws Exception {
        // The condition runs on the render thread every 20 ms; the assertion fails once 20 seconds
        // have passed.
        for( long end = System.currentTimeMillis() + 20000; !app.call(condition); Thread.sleep(20) ) {
            assertTrue("Timed out", System.currentTimeMillis() < end);
        }
    }

    static void play( EntityId id ) throws Exception {
        app.call(() -> {
            LobbyState lobby = state(LobbyState.class);
            // The lobby plays an entity given with its Name component.
            lobby.play(lobby.getEntityData().getEntity(id, Name.class));
            return null;
        });
    }

    static boolean run( String line ) throws Exception {
        // The returned flag tells whether the line was taken as a command rather than sent as
        // chat, as the tests below rely on.
        return app.call(() -> state(CommandConsoleState.class).getCommandEntry().runCommand(line));
    }

    static void waitForLine( ColorRGBA color, String text ) throws Exception {
        waitFor(() -> lines.contains(color + text));
    }

    @Test
    public void a_failureReturnsToLobby() throws Exception {
        // The player entity has no Position, so the preloader fails
        play(app.call(() -> state(ConnectionState.class).getPlayer()));
        // A failed preload releases the progress view and re-enables the lobby without leaving a
        // game session.
        waitFor(() -> views == 0 && state(LobbyState.class).isEnabled());
        assertNull(app.call(() -> state(GameSessionState.class)));
        assertNull(app.call(() -> state(CreditsState.class)));
    }

    @Test
    public void b_closeProgressViewCountsDown() throws Exception {
        app.call(() -> {
            // The lobby itself owns this hold.
            state(ProgressState.class).openView(state(LobbyState.class), "test");
            state(LobbyState.class).closeProgressView(2);
            // Only the last hop releases the view
            assertEquals(1, views);
            return null;
        });
        // The release happens on a later update, after the countdown of two.
        waitFor(() -> views == 0);
    }

    @Test
    public void c_playEntersTheGame() throws Exception {
        // The character is created with no components through the connection's character session.
        EntityId hero = app.call(() -> state(ConnectionState.class).getService(CharacterSession.class)
                                        .createCharacter("Hero", new EntityComponent[0]));
        play(hero);
        // The game is entered once the shell is up and every progress hold has been released.
        waitFor(() -> state(ShellState.class) != null && state(ShellState.class).isInitialized() && views == 0);
        assertEquals(hero, app.call(() -> state(AvatarState.class).getAvatarId()));
        assertFalse(app.call(() -> state(LobbyState.class).isEnabled()));
        assertNull(app.call(() -> state(CreditsState.class)));
    }

    @Test
    public void d_chatAndServerShellGoAndComeBack() throws Exception {
        // What came before the console shows once, from the backlog
        assertEquals(1, lines.stream().filter((ColorRGBA.Yellow + "bob has joined.")::equals).count());
        assertEquals(1, lines.stream().filter((ColorRGBA.White + "bob>early")::equals).count());
        // The player's own chat name is taken from user.name.
        String me = System.getProperty("user.name");
        // Plain text is chat, so it returns false and appears prefixed with the sender.
        assertFalse(run("hello"));
        waitForLine(ColorRGBA.White, me + ">hello");
        // The message reaches bob's chat backlog.
        assertTrue(bob.getService(ChatClientService.class).getBacklog().stream()
                      .anyMatch(m -> "hello".equals(m.getMessage())));
        // A leading "~" sends the rest of the line to the server's shell, whose output is green.
        assertTrue(run("~echo from the server"));
        waitForLine(ColorRGBA.Green, "from the server");
        assertTrue(run("/who"));
        // The host and bob make two players.
        waitForLine(ColorRGBA.Cyan, "Players online: 2");
    }

    @Test
    public void e_commandEntryBranches() throws Exception {
        // An empty line is not a command.
        assertFalse(run(""));
        assertTrue(run("/echo one"));
        // "." runs the previous command again, so "one" appears twice.
        assertTrue(run("."));
        waitFor(() -> lines.stream().filter((ColorRGBA.Cyan + "one")::equals).count() == 2);
        assertTrue(run("/nosuch"));
        // An unknown command produces this red line.
        waitForLine(ColorRGBA.Red, "Unknown command:nosuch  (try 'help')");
        // /ping passes the line through to the server's shell
        assertTrue(run("/ping twice"));
        // Repeating /ping gives a second "pong twice".
        assertTrue(run("."));
        waitFor(() -> lines.stream().filter((ColorRGBA.Green + "pong twice")::equals).count() == 2);
    }

    @Test
    public void f_serverMessagesNeedAnNpcAlias() throws Exception {
        // The alias maps a server sender id to the name shown.
        app.call(() -> state(ShellState.class).getNpcAliases().put("guard-7", "Guard"));
        ChatHostedService chat = app.call(() -> state(HostedGameState.class).getGameServer().getServer()
                                                  .getServices().getService(ChatHostedService.class));
        // A sender with no alias, and not "<server>", is not shown.
        chat.postMessage(-1, "nobody-1", "unseen");
        chat.postMessage(-1, "<server>", "as is");
        chat.postMessage(-1, "guard-7", "halt");
        waitForLine(ColorRGBA.Cyan, "Guard>halt");
        // "<server>" is shown as is, without an alias.
        assertTrue(lines.contains(ColorRGBA.White + "<server>>as is"));
        // Checked only after the later "halt" line has arrived, so the dropped message had time to
        // show.
        assertFalse(lines.stream().anyMatch(l -> l.contains("unseen")));
    }
}
