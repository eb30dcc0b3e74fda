/*
 * Runs a modal admin window for a self-hosted game server, with a console log in the center, the
 * live connection list on the right and admin action buttons on the left. During initialize it
 * looks up the HostedGameState, registers chat-session and connection listeners on its server, and
 * routes the admin shell's output into the console. Events from network threads are queued onto
 * the render thread, which updates the message list and the versioned connection list, and
 * update() rebuilds the label text only after a change. Connecting as a player disables the
 * window, and shutting down closes the host off the render thread before detaching this state and
 * re-enabling the main menu.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.VAlignment;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.component.TextEntryComponent;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.event.KeyAction;
import com.simsilica.lemur.event.KeyActionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.server.ChatHostedService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zenratia.client.MainMenuState;
import zenratia.client.ProgressState;
import zenratia.shell.CommandShell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostManagementState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostManagementState.class);

    /**
     * Sentinel token for a line break, compared by identity in newConsoleMessage so it can never
     * be confused with a text string from toTokens.
     */
    private static Object LF = new Object();

    // Tokens are either a newline or a color code like \#color#
    private Pattern TOKENS = Pattern.compile("([\r\n])|(\\\\#[0-9a-fA-F]{3,8}#)");

    // These should move to a ColorStore
    private static final String C_GREY = "\\#777#";
    private static final String C_GREEN = "\\#0f0#";
    private static final String C_RED = "\\#f00#";
    private static final String C_PINK = "\\#f8f#";
    private static final String C_CYAN = "\\#0ff#";
    private static final String C_YELLOW = "\\#ff0#";
    private static final String C_WHITE = "\\#fff#";


    /**
     * Captured in initialize; newConsoleMessage compares the current thread against it to decide
     * whether to run directly or requeue itself onto the application thread.
     */
    private Thread renderThread;

    /**
     * Source of the server, the port used by connect() and the admin shell; initialize fails if no
     * HostedGameState is attached.
     */
    private HostedGameState host;
    private Server server;
    private CommandShell adminShell;

    private ChatListener chatListener = new ChatListener();

    private Container window;

    private Container connectionsPanel;
    private ListBox<ConnectionInfo> playerList;
    /**
     * Shared directly with the ListBox, so adding, removing or re-setting entries refreshes the
     * display; connectionIndex maps each connection to its one entry so removal and renaming find
     * the same object.
     */
    private VersionedList<ConnectionInfo> connections = new VersionedList<>();
    private Map<HostedConnection, ConnectionInfo> connectionIndex = new HashMap<>();
    private ConnectionObserver connectionObserver = new ConnectionObserver();

    private Container chatLog;
    /**
     * Finished lines, each beginning with its color code; newConsoleMessage keeps exactly
     * maxMessageCount entries so the newest lines sit at the bottom of the top-aligned label.
     */
    private List<String> messages = new ArrayList<>();
    /**
     * Starting value only; onEnable replaces it with the number of lines that fit in the window.
     */
    private int maxMessageCount = 20;
    /**
     * Dirty flag set by newConsoleMessage and cleared by updateMessages, so the label text is
     * rebuilt at most once per frame no matter how many lines arrive.
     */
    private boolean messagesInvalid;
    private Label messagesLabel;
    private TextField console;

    private Container adminPanel;
    private Container actionPanel;
    /**
     * List order is button order; resetActionList shows only the actions that are currently
     * enabled.
     */
    private List<Action> adminActions = new ArrayList<>();
    /**
     * Held as fields because setConnected flips them against each other; CallMethodAction calls
     * connect and back by name, so renaming those methods breaks the buttons.
     */
    private Action connectAction = new CallMethodAction("Connect as Player", this, "connect");
    private Action backAction = new CallMethodAction("Back to Game", this, "back");

    /**
     * Fills the admin actions in display order; the shutdown action is never disabled here.
     */
    public HostManagementState() {
        adminActions.add(connectAction);
        adminActions.add(backAction);
        adminActions.add(new CallMethodAction("Shutdown Server", this, "shutdown"));

    }

    /**
     * Connects to loopback on the hosted port; NetworkState reports the outcome through
     * setConnected.
     */
    protected void connect() {
        log.info("connect()");
        getState(NetworkState.class)
            .connect("127.0.0.1", host.getPort(), (connected)->setConnected(connected));
    }

    /**
     * On success, Connect is switched off, Back is switched on and this state disables itself,
     * which removes the window; on failure the flags go the other way and the window stays
     * enabled.
     */
    protected void setConnected( boolean connected ) {
        log.info("setConnected(" + connected + ")");
        connectAction.setEnabled(!connected);
        backAction.setEnabled(connected);
        setEnabled(!connected); 
    }

    /**
     * Only logs; it is the target of the Back to Game button.
     */
    protected void back() {
        log.info("back()");
    }

    /**
     * With no connections the server shuts down at once; otherwise a confirmation panel appears
     * where only Yes reaches doShutdown and the other two choices do nothing.
     */
    protected void shutdown() {
        log.info("shutdown()");

        int count = server.getConnections().size();
        if( count == 0 ) {
            doShutdown();
            return;
        }

        String message = String.format("Shutodnw server and disconnect %d players?", count);

        getState(OptionPanelState.class).show("Really shutdown?", message,
                                                new Action[] { new CallMethodAction("Yes", this, "doShutdown"),
                                                               new EmptyAction("No"),
                                                               new EmptyAction("Cancel") });
    }

    /**
     * The progress view is opened on the render thread, host.close() runs on a worker thread so
     * closing does not stall rendering, and close() is queued back because it changes app states;
     * the finally releases the progress view even if close throws.
     */
    protected void doShutdown() {

        getState(ProgressState.class).openView(this, "Shutting down server...");

        new Thread(()->{
            try {
                // Shut down the self-hosted game
                host.close();
                getApplication().enqueue(()->{
                        close();
                        return null;
                    });
            } finally {
                getState(ProgressState.class).releaseView(this);
            }
        }).start();
    }

    /**
     * Detaching this state leads to cleanup, which unregisters the server listeners.
     */
    protected void close() {
        setEnabled(false);
        getState(MainMenuState.class).setEnabled(true);
        getApplication().getStateManager().detach(this);
    }

    /**
     * Listeners and shell output are hooked up before the UI is built, so anything arriving early
     * is queued and shown once messages are drawn.
     */
    @Override
    protected void initialize( Application app ) {
        renderThread = Thread.currentThread();

        host = getState(HostedGameState.class, true);
        server = host.getGameServer().getServer();
        server.getServices().getService(ChatHostedService.class).addChatSessionListener(chatListener);
        server.addConnectionListener(connectionObserver);

        adminShell = host.getGameServer().getAdminShell();
        // newConsoleMessage requeues itself when called off the render thread, so the shell may
        // write from any thread.
        adminShell.setOutput((line)->newConsoleMessage(line));

        // A fresh window offers Connect but not Back.
        connectAction.setEnabled(true);
        backAction.setEnabled(false);

        // Setup our UI
        window = new Container(new BorderLayout(), new ElementId("window"));

        // Admin console chat / log
        chatLog = window.addChild(new Container(new BorderLayout()),
                                  BorderLayout.Position.Center);
        chatLog.addChild(new Label("Server Console", new ElementId("window.title")),
                         BorderLayout.Position.North);

        connectionsPanel = window.addChild(new Container(new BorderLayout()),
                                           BorderLayout.Position.East);
        connectionsPanel.addChild(new Label("Connections", new ElementId("window.title")),
                                  BorderLayout.Position.North);
        // The list box reads the shared connections list, so addConnection and removeConnection
        // need no extra refresh call.
        playerList = connectionsPanel.addChild(new ListBox<>(connections));

        // Admin actions
        adminPanel = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X,
                                                                        FillMode.Last, FillMode.Even)),
                                     BorderLayout.Position.West);
        adminPanel.addChild(new Label("Admin Actions", new ElementId("window.title")));
        // Left empty here; onEnable fills it through resetActionList.
        actionPanel = adminPanel.addChild(new Container());

        // Add a spacer because we a gap left over in the middle of the longer text box
        adminPanel.addChild(new Label(""));

        // Top-aligned so the bottom-weighted, padded message list reads from oldest to newest.
        messagesLabel = chatLog.addChild(new Label("No messages yet"), BorderLayout.Position.Center);
        messagesLabel.setTextVAlignment(VAlignment.Top);
        messagesLabel.setBackground(new QuadBackgroundComponent(new ColorRGBA(0, 0, 0, 0.5f)));
        messagesLabel.setBorder(null);
        messagesLabel.setInsets(new Insets3f(0, 0, 0, 0));
        console = chatLog.addChild(new TextField(""), BorderLayout.Position.South);
        // Return submits the typed line through NewLine; Escape only clears the field.
        console.getActionMap().put(new KeyAction(KeyInput.KEY_RETURN), new NewLine());
        console.getActionMap().put(new KeyAction(KeyInput.KEY_ESCAPE), new Escape());

    }

    @Override
    protected void cleanup( Application app ) {
        // server stays null if initialize never reached the point of assigning it, and then there
        // are no listeners to remove.
        if( server != null ) {
            server.removeConnectionListener(connectionObserver);
            server.getServices().getService(ChatHostedService.class).removeChatSessionListener(chatListener);
        }
    }

    /**
     * Rebuilds the buttons, sizes the window to 90% of the GUI and derives how many console lines
     * and list rows fit.
     */
    @Override
    protected void onEnable() {

        resetActionList();

        // Center ourselves on the screen
        GuiGlobals globals = GuiGlobals.getInstance();
        Vector2f guiSize = globals.getPopupState().getGuiSize();

        window.setPreferredSize(null);

        // First see how tall one line is
        String originalText = messagesLabel.getText();
        // Measures the height of one line of text, then restores the real text so the display is
        // unchanged.
        messagesLabel.setText("No text yet.");
        Vector3f linePref = messagesLabel.getPreferredSize();
        messagesLabel.setText(originalText);

        Vector3f windowPref = window.getPreferredSize();
        log.info("window pref:" + windowPref + "  \nx1 messages pref:" + linePref);

        float height = guiSize.y * 0.9f;
        window.setPreferredSize(new Vector3f(guiSize.x * 0.9f, height, 10));

        float fontSize = messagesLabel.getFontSize();
        float lineSize = linePref.y;
        log.info("GUI height:" + guiSize.y + "  messages height:" + height + "  font size:" + fontSize + "  lineSize:" + lineSize);
        // Example: a 720 high GUI gives height 648; with 18 per line that is 36 lines, minus the
        // three reserved below, so 33 messages.
        maxMessageCount = (int)(height / lineSize);
        maxMessageCount -= 2; // the input field and one extra line
        maxMessageCount -= 1; // one extra line
        log.info("max message count:" + maxMessageCount);

        // With 33 message lines the connection list shows 28 rows.
        playerList.setVisibleItems(maxMessageCount - 5); // 5 for the padding under the player container

        globals.getPopupState().centerInGui(window);
        // Modal popup with a half-transparent black backdrop that dims the scene behind.
        globals.getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        globals.requestFocus(window);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }

    @Override
    public void update( float tpf ) {
        // Applies any console lines queued since the last frame.
        updateMessages();
    }

    /**
     * Called from onEnable, so changes to action enabled flags appear the next time the window
     * opens.
     */
    protected void resetActionList() {
        actionPanel.clearChildren();
        for( Action a : adminActions ) {
            if( !a.isEnabled() )
                continue;
            actionPanel.addChild(new ActionButton(a));
        }
    }

    protected void updateMessages() {
        if( !messagesInvalid )
            return;
        messagesLabel.setText(String.join("\n", messages));
        messagesInvalid = false;

        // Better to roll our own text area that has virtualized scrolling
    }

    /**
     * Splits text into plain strings, LF markers and TextColor entries, in order. Example: "a", a
     * color code, "b", a newline, "c" gives [a, TextColor, b, LF, c]. Empty strings appear between
     * adjacent tokens and at the ends, an empty input gives a single empty string, and a CR LF
     * pair gives two LF tokens.
     */
    protected List<Object> toTokens(String s ) {
        List<Object> list = new ArrayList<>();
        Matcher m = TOKENS.matcher(s);
        int lastStart = 0;
        while( m.find() ) {
            list.add(s.substring(lastStart, m.start()));
            if( m.group(1) != null ) {
                list.add(LF);
            }
            if( m.group(2) != null ) {
                list.add(new TextColor(m.group(2)));
            }
            lastStart = m.end();
        }
        list.add(s.substring(lastStart, s.length()));
        return list;
    }

    /**
     * Builds lines from the tokens, starting each with the color in effect at that point, so a
     * color set inside a message carries into the lines after it.
     */
    protected void newConsoleMessage( String color, String consoleMessage ) {

        if( Thread.currentThread() != renderThread ) {
            getApplication().enqueue(()->{
                    newConsoleMessage(color, consoleMessage);
                    return null;
                });
            return;
        }

        log.info("newConsoleMessage(" + consoleMessage + ")");
        List<Object> tokens = toTokens(consoleMessage);
        // The trailing LF flushes the last segment into a line; a message that already ends in a
        // newline therefore adds an extra empty line.
        tokens.add(LF);
        String lastColor = color;
        StringBuilder line = new StringBuilder(lastColor);
        for( Object t : tokens ) {
            if( t instanceof TextColor ) {
                lastColor = ((TextColor)t).color;
                line.append(lastColor);
            } else if( t == LF ) {
                messages.add(line.toString());
                line = new StringBuilder(lastColor);
            } else {
                line.append(t);
            }
        }
        // Pads the front with blanks so text sits at the bottom. Example: with a limit of 33 and
        // one line stored, 32 empty lines go first.
        while( messages.size() < maxMessageCount ) {
            messages.add(0, "");
        }
        // Drops the oldest lines from the front until the limit holds, which also trims after
        // onEnable lowers the limit.
        while( messages.size() > maxMessageCount ) {
            messages.remove(0);
        }
        messagesInvalid = true;
    }

    protected void newConsoleMessage( String consoleMessage ) {
        newConsoleMessage(C_WHITE, consoleMessage);
    }

    /**
     * Runs on the render thread, queued there by ConnectionObserver.
     */
    protected void addConnection( HostedConnection conn ) {
        ConnectionInfo info = new ConnectionInfo(conn);
        connectionIndex.put(conn, info);
        connections.add(info);
    }

    /**
     * A connection that was never indexed is ignored.
     */
    protected void removeConnection( HostedConnection conn ) {
        ConnectionInfo info = connectionIndex.remove(conn);
        if( info != null ) {
            connections.remove(info);
        }
    }

    /**
     * Renames the entry in place, then sets it back at its own index so the VersionedList records
     * a change and the list box redraws its text; an id with no tracked entry changes nothing.
     */
    protected void setPlayerName( int clientId, String name ) {
        HostedConnection conn = server.getConnection(clientId);
        ConnectionInfo info = connectionIndex.get(conn);
        if( info != null ) {
            info.setName(name);
            int index = connections.indexOf(info);
            if( index >= 0 ) {
                connections.set(index, info);
            }
        }
    }

    /**
     * The list box shows toString: id, address, then the player name, or Connecting until
     * playerJoined supplies a name.
     */
    private class ConnectionInfo {
        HostedConnection conn;
        String playerName;

        public ConnectionInfo( HostedConnection conn ) {
            this.conn = conn;
        }

        public void setName( String playerName ) {
            this.playerName = playerName;
        }

        public String toString() {
            if( playerName == null ) {
                return conn.getId() + ":" + conn.getAddress() + ":Connecting";
            }
            return conn.getId() + ":" + conn.getAddress() + ":" + playerName;
        }
    }

    /**
     * Callbacks come from the networking side, so each change is queued to the render thread and
     * the map and list are only touched there.
     */
    private class ConnectionObserver implements ConnectionListener {

        public void connectionAdded( Server server, HostedConnection conn ) {
            log.info("connectionAdded(" + conn + ")");
            getApplication().enqueue(()->{
                addConnection(conn);
                return null;
            });
        }

        public void connectionRemoved( Server server, HostedConnection conn ) {
            log.info("connectionRemoved(" + conn + ")");
            getApplication().enqueue(()->{
                removeConnection(conn);
                return null;
            });
        }
    }

    /**
     * playerJoined queues both steps together; the other callbacks call newConsoleMessage
     * directly, which requeues itself when off the render thread.
     */
    private class ChatListener implements ChatSessionListener {

        public void playerJoined( int clientId, String playerName ) {
            log.info("playerJoined(" + clientId + ", " + playerName + ")");
            getApplication().enqueue(()->{
                newConsoleMessage(C_GREEN, playerName + " has joined.");
                setPlayerName(clientId, playerName);
                return null;
            });
        }

        public void newMessage( int clientId, String playerName, String message ) {
            log.info("newMessage(" + clientId + ", " + playerName + ", " + message + ")");
            // The player name is shown in cyan and the message text in white.
            newConsoleMessage(C_CYAN, playerName + ":" + C_WHITE + message);
        }

        public void playerLeft( int clientId, String playerName ) {
            log.info("playerLeft(" + clientId + ", " + playerName + ")");
            newConsoleMessage(C_GREEN, playerName + " has left.");
        }
    }

    /**
     * Empty input prints a blank grey line; otherwise the command is echoed in yellow with a
     * leading > and run. IllegalArgumentException shows only its message, and any other exception
     * is logged and shown through its toString.
     */
    private class NewLine implements KeyActionListener {
        @Override
        public void keyAction( TextEntryComponent source, KeyAction key ) {
            String text = console.getText();
            console.setText("");

            if( text.length() == 0 ) {
                newConsoleMessage(C_GREY, "");
                return;
            }

            try {
                newConsoleMessage(C_YELLOW, ">" + text);
                adminShell.execute(text);
            } catch( IllegalArgumentException e ) {
                newConsoleMessage(C_PINK, "ERROR:" + C_WHITE + e.getMessage());
            } catch( Exception e ) {
                // Fix this to print usage when a command fails
                log.error("Error running:" + text, e);
                newConsoleMessage(C_PINK, "ERROR:" + C_WHITE + e);
            }
        }
    }

    private class Escape implements KeyActionListener {
        @Override
        public void keyAction( TextEntryComponent source, KeyAction key ) {
            console.setText("");
        }
    }

    /**
     * Wraps a matched color code so toTokens output can be told apart from plain strings by type.
     */
    private class TextColor {
        public String color;

        public TextColor( String color ) {
            this.color = color;
        }
    }
}
