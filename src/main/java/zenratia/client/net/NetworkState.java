package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.fsm.StateMachine;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.Consumer;

import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.ZenratiaConfig;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Starts hosting and connecting.  A connection moves through the client's
 *  StateMachine: "lobby" --play--> "game" --failure--> "lobby" (the error
 *  is shown), and "exit" from either ends it.
 */
public class NetworkState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(NetworkState.class);

    private ConnectionState connection;
    private LobbyState lobby;
    private boolean lobbyPending;
    private Consumer<Boolean> callback;

    /**
     *  Hosts the world and shows the server console once it is online.
     */
    public void startHosting( WorldManager world, int port, String description ) {
        host(world, port, description, false, () -> {
            getStateManager().attach(new HostManagementState());
        });
    }

    /**
     *  Hosts the world on a free local port and connects this client to it;
     *  leaving the game closes the world and returns to the main menu.
     */
    public void startSinglePlayer( WorldManager world ) {
        int port;
        try {
            port = findFreePorts(5);
        } catch( IOException e ) {
            world.close();
            getState(MainMenuState.class).setEnabled(true);
            showError("Error starting game", e);
            return;
        }
        host(world, port, "Single Player", true, () -> {
            connect("127.0.0.1", port, (connected) -> {
                if( !connected ) {
                    HostedGameState host = getState(HostedGameState.class);
                    if( host != null ) {
                        new Thread(() -> host.close(), "Close world").start();
                    }
                    getState(MainMenuState.class).setEnabled(true);
                }
            });
        });
    }

    protected void host( WorldManager world, int port, String description, boolean singlePlayer, Runnable onStarted ) {
        HostedGameState host;
        try {
            host = new HostedGameState(world, port, description, singlePlayer, null);
        } catch( RuntimeException e ) {
            world.close();
            getState(MainMenuState.class).setEnabled(true);
            showError("Error creating server", e);
            return;
        }
        host.onStarted(onStarted).onStartupFailed((error) -> {
            host.close("Startup failed.");
            getState(MainMenuState.class).setEnabled(true);
            showError("Error starting server", error);
        });
        getStateManager().attach(host);
    }

    /**
     *  Connects to the server, logs in with the setting player.name and
     *  opens the lobby.  callback gets true when the lobby shows and false
     *  when the connection ends (exit, failure or loss; errors are shown).
     */
    public void connect( String host, int port, Consumer<Boolean> callback ) {
        log.info("connect(" + host + ", " + port + ")");
        this.callback = callback;
        String playerName = ZenratiaConfig.getInstance().getStartupSetting("player.name",
                                                                           System.getProperty("user.name"));
        connection = new ConnectionState(host, port, playerName, this::loggedIn, this::connectionFailed);
        getStateManager().attach(connection);
    }

    public ConnectionState getConnection() {
        return connection;
    }

    protected void loggedIn() {
        HostedGameState host = getState(HostedGameState.class);
        boolean singlePlayer = host != null && host.isSinglePlayer();
        StateMachine<String, String> fsm = new StateMachine<>("lobby");
        // GameSessionState re-enables the lobby itself when the game ends, so "play" may come from "game"
        fsm.addTransition("lobby", "play", "game")
           .addTransition("game", "play", "game")
           .addTransition("game", "failure", "lobby")
           .addTransition("lobby", "failure", "lobby")
           .addTransition("lobby", "exit", "closed")
           .addTransition("game", "exit", "closed")
           .onEnter("game", (args) -> lobby.setEnabled(false))
           .onEnter("lobby", (args) -> {
               showError("Error entering world", (Throwable)args[0]);
               lobby.setEnabled(true);
           })
           .onEnter("closed", (args) -> disconnect());
        lobby = singlePlayer ? new LobbyState(host.getWorldManager().getInfo(), true, fsm) : new LobbyState(false, fsm);
        getStateManager().attach(lobby);
        lobbyPending = true;
    }

    protected void connectionFailed( Throwable error ) {
        disconnect();
        showError("Connection Error", error);
    }

    /**
     *  Closes the connection and its lobby, then calls back with false.
     */
    public void disconnect() {
        if( connection == null ) {
            return;
        }
        log.info("disconnect()");
        if( lobby != null ) {
            getStateManager().detach(lobby);
            lobby = null;
        }
        lobbyPending = false;
        getStateManager().detach(connection);
        connection = null;
        Consumer<Boolean> cb = callback;
        callback = null;
        if( cb != null ) {
            cb.accept(false);
        }
    }

    /**
     *  Shows the message of the error's root cause, above the screens that came back.
     */
    protected void showError( String title, Throwable error ) {
        while( error.getCause() != null ) {
            error = error.getCause();
        }
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        getState(GuiState.class).showError(title, message, null);
    }

    /**
     *  Returns the first port p such that p .. p+count-1 are all free.
     */
    protected static int findFreePorts( int count ) throws IOException {
        for( int attempt = 0; attempt < 20; attempt++ ) {
            int base;
            try( ServerSocket s = new ServerSocket(0) ) {
                base = s.getLocalPort();
            }
            if( base + count > 65535 ) {
                continue;
            }
            boolean free = true;
            for( int i = 1; i < count && free; i++ ) {
                try( ServerSocket s = new ServerSocket(base + i) ) {
                } catch( IOException e ) {
                    free = false;
                }
            }
            if( free ) {
                return base;
            }
        }
        throw new IOException("No free ports found");
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        // The lobby reads the player only once it is initialized.
        if( lobbyPending && lobby.isInitialized() ) {
            lobbyPending = false;
            try {
                lobby.setPlayer(connection.getPlayerName());
            } catch( RuntimeException e ) {
                connectionFailed(e);
                return;
            }
            lobby.setEnabled(true);
            callback.accept(true);
        }
    }
}
