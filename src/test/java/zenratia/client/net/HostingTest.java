/*
 * Drives hosting from the client on one shared TestApp. A hosted world is started from
 * NetworkState, and HostManagementState lists the connection and console lines of an outside
 * GameClient that joins and leaves. Shutdown then returns to the main menu. Each access to an app
 * state goes through app.call, so it runs on the render thread, and waitFor polls such checks.
 * HostManagementState's private connection list and message buffer are read by reflection. The
 * other tests check colour tokens and line trimming on a bare console, and that a refused connect
 * reports false.
 */
package zenratia.client.net;

import com.jme3.app.state.AppState;
import com.jme3.network.Server;
import com.simsilica.lemur.core.VersionedList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.MainMenuState;
import zenratia.client.TestApp;
import zenratia.net.AccountSession;
import zenratia.world.WorldManager;

public class HostingTest {

    /**
     * Created once before all tests in the class and stopped once after them.
     */
    private static TestApp app;

    @BeforeClass
    public static void start() throws Exception {
        app = new TestApp();
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
    }

    /**
     *  For code that runs on the render thread.
     */
    private static <T extends AppState> T state( Class<T> type ) {
        return app.getApp().getStateManager().getState(type);
    }

    /**
     * Polls check on the render thread every 20 ms for up to ten seconds. The deadline is tested
     * only after a false result, so a check that already holds returns without sleeping.
     */
    private void waitFor( String what, Callable<Boolean> check ) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while( !app.call(check) ) {
            assertTrue("Timed out waiting for:" + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field( Object o, String name ) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T)f.get(o);
    }

    private static String lines( HostManagementState hosting ) throws Exception {
        return String.join("\n", HostingTest.<List<String>>field(hosting, "messages"));
    }

    @Test
    public void hostsListsClientsAndShutsDown() throws Exception {
        int port = NetworkState.findFreePorts(5);
        app.call(() -> {
            // The main menu is disabled here; the final wait expects it enabled again after
            // shutdown.
            state(MainMenuState.class).setEnabled(false);
            state(NetworkState.class).startHosting(new WorldManager("Hosted", 7), port, "A test server");
            return true;
        });
        waitFor("console", () -> state(HostManagementState.class) != null
                                 && state(HostManagementState.class).isEnabled());
        HostManagementState hosting = app.call(() -> state(HostManagementState.class));
        Server server = app.call(() -> state(HostedGameState.class).getGameServer().getServer());
        assertTrue(server.isRunning());

        GameClient client = new GameClient();
        client.connect("127.0.0.1", port);
        client.start();
        // The live list is taken once on the test thread, but each size check below reads it
        // through app.call on the render thread.
        VersionedList<Object> connections = field(hosting, "connections");
        // As ConnectionState, log in once the server has taken the connection
        waitFor("connection listed", () -> connections.size() == 1);
        client.getService(AccountSession.class).login("carol");
        waitFor("carol listed", () -> connections.size() == 1 && connections.get(0).toString().endsWith(":carol"));
        waitFor("join shown", () -> lines(hosting).contains("carol has joined."));

        app.call(() -> {
            state(HostedGameState.class).getGameServer().getAdminShell().execute("who");
            return true;
        });
        waitFor("who output", () -> lines(hosting).contains(": carol"));

        client.close();
        waitFor("carol gone", () -> connections.isEmpty());

        // Nobody is connected, so shutdown does not ask
        app.call(() -> {
            hosting.shutdown();
            return true;
        });
        waitFor("main menu", () -> state(MainMenuState.class).isEnabled() && state(HostedGameState.class) == null
                                   && state(HostManagementState.class) == null);
        assertFalse(server.isRunning());
    }

    @Test
    public void consoleKeepsColorsAndTrimsLines() throws Exception {
        HostManagementState console = new HostManagementState();
        String red = "\\#f00#";
        String green = "\\#0f0#";
        // Two lines, with a colour code starting the second, give five tokens. Only tokens 0, 2
        // and 4 are checked here: the two texts and an empty string between them.
        List<Object> tokens = console.toTokens("a\n" + green + "b");
        assertEquals(5, tokens.size());
        assertEquals("a", tokens.get(0));
        assertEquals("", tokens.get(2));
        assertEquals("b", tokens.get(4));

        // newConsoleMessage runs on the render thread
        Field render = HostManagementState.class.getDeclaredField("renderThread");
        render.setAccessible(true);
        render.set(console, Thread.currentThread());
        List<String> messages = field(console, "messages");
        int max = field(console, "maxMessageCount");
        console.newConsoleMessage(red, "a\n" + green + "b\nc");
        // The buffer is already full length, padded with empty lines. Each new line carries the
        // colours in force where it starts, so "b" keeps red and adds green, and "c" starts in
        // green alone.
        assertEquals(List.of(red + "a", red + green + "b", green + "c"), messages.subList(max - 3, max));
        assertEquals("", messages.get(0));
        for( int i = 0; i < max + 5; i++ ) {
            console.newConsoleMessage(red, "line " + i);
        }
        assertEquals(max, messages.size());
        assertEquals(red + "line 5", messages.get(0));
        assertEquals(red + "line " + (max + 4), messages.get(max - 1));
    }

    @Test
    public void failedConnectIsShownAndCalledBack() throws Exception {
        // No server is started on this port in this test, so the connect is expected to fail.
        int port = NetworkState.findFreePorts(1);
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        app.call(() -> {
            state(NetworkState.class).connect("127.0.0.1", port, result::complete);
            return true;
        });
        assertFalse(result.get(10, TimeUnit.SECONDS));
        assertTrue(app.call(() -> state(ConnectionState.class) == null));
    }
}
