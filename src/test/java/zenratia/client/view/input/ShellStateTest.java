package zenratia.client.view.input;

import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.client.ChatClientService;
import com.simsilica.net.server.ChatHostedService;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.CommandEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.TestApp;
import zenratia.client.net.EnterWorldTest;
import zenratia.client.net.GameClient;
import zenratia.client.net.HostedGameState;
import zenratia.net.AccountSession;

public class ShellStateTest {

    private static TestApp app;
    private static List<String> lines;
    private static int port;

    @BeforeClass
    public static void enterGame() throws Exception {
        app = new TestApp();
        lines = EnterWorldTest.startLobby(app);
        EnterWorldTest.enterGame(app);
        port = app.call(() -> app.getApp().getStateManager().getState(HostedGameState.class).getPort());
    }

    @AfterClass
    public static void stop() {
        app.stop();
    }

    private static boolean run( String line ) throws Exception {
        return app.call(() -> {
            CommandEntry entry = app.getApp().getStateManager().getState(CommandConsoleState.class).getCommandEntry();
            return entry.runCommand(line);
        });
    }

    private static void waitForLine( String line ) throws Exception {
        EnterWorldTest.waitFor(app, () -> lines.contains(line));
    }

    @Test
    public void chatAndServerCommandsGoAndComeBack() throws Exception {
        GameClient bob = new GameClient();
        List<String> heard = new CopyOnWriteArrayList<>();
        try {
            bob.connect("127.0.0.1", port);
            bob.start();
            bob.getService(AccountSession.class).login("bob");
            waitForLine("yellow:bob has joined.");
            bob.getService(ChatClientService.class).addChatSessionListener(new ChatSessionListener() {
                public void playerJoined( int clientId, String playerName ) {
                }
                public void newMessage( int clientId, String playerName, String message ) {
                    heard.add(playerName + ">" + message);
                }
                public void playerLeft( int clientId, String playerName ) {
                }
            });
            String me = System.getProperty("user.name");
            // Our own join came before the console was there: shown once from the backlog
            assertEquals(1, lines.stream().filter(("yellow:" + me + " has joined.")::equals).count());

            // Plain text is chat: it reaches bob and comes back
            assertFalse(run("hello"));
            waitForLine("white:" + me + ">hello");
            assertTrue(heard.contains(me + ">hello"));
            bob.getService(ChatClientService.class).sendMessage("hi there");
            waitForLine("white:bob>hi there");

            // ~ runs in the server's player shell and the answer comes back in green
            assertTrue(run("~echo from the server"));
            waitForLine("green:from the server");
        } finally {
            bob.close();
        }
        waitForLine("yellow:bob has left.");
    }

    @Test
    public void commandEntryBranches() throws Exception {
        assertFalse(run(""));
        assertFalse(run("."));   // nothing to repeat yet
        assertTrue(run("/echo local one"));
        assertTrue(run("."));
        waitForLine("cyan:local one");
        assertEquals(2, lines.stream().filter("cyan:local one"::equals).count());

        assertTrue(run("/nosuch"));
        waitForLine("red:Unknown command:nosuch  (try 'help')");

        // /ping passes through to the server's shell; . repeats it
        assertTrue(run("/ping twice"));
        assertTrue(run("."));
        EnterWorldTest.waitFor(app, () -> lines.stream().filter("green:pong twice"::equals).count() == 2);

        assertTrue(run("/who"));
        waitForLine("cyan:Players online: 1");
    }

    @Test
    public void serverMessagesNeedAnNpcAlias() throws Exception {
        ShellState shell = app.call(() -> app.getApp().getStateManager().getState(ShellState.class));
        shell.getNpcAliases().put("guard-7", "Guard");
        ChatHostedService chat = app.call(() -> app.getApp().getStateManager().getState(HostedGameState.class)
                                                  .getGameServer().getServer().getServices()
                                                  .getService(ChatHostedService.class));
        chat.postMessage(-1, "nobody-1", "unseen");
        chat.postMessage(-1, "<server>", "shown as is");
        chat.postMessage(-1, "guard-7", "halt");
        waitForLine("cyan:Guard>halt");
        assertTrue(lines.contains("white:<server>>shown as is"));
        assertFalse(lines.stream().anyMatch(l -> l.contains("unseen")));
    }
}
