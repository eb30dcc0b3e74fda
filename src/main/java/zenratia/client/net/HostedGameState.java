/*
 * Runs the game server inside the client so the player can host a game, and publishes the hosting
 * status and the connection count as versioned strings that UI code can poll. The constructor
 * builds the GameServer from the WorldManager and registers a connection listener. initialize()
 * then starts the server on a daemon thread and hands each result back to the application thread
 * through enqueue, into the onStarted and onStartupFailed callbacks. close() shuts down the server
 * and the world and detaches this state, and cleanup() calls close() again, so close() must return
 * early once the server reference has been cleared.
 */
package zenratia.client.net;

import com.google.common.base.Supplier;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.ConnectionListener;
import com.jme3.network.HostedConnection;
import com.jme3.network.Server;
import com.simsilica.es.EntityData;
import com.simsilica.event.ErrorEvent;
import com.simsilica.event.EventBus;
import com.simsilica.event.EventType;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedObject;
import com.simsilica.sim.GameSystemManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.function.Consumer;

import zenratia.client.ZenratiaConfig;
import zenratia.server.GameServer;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages an embedded server using the provided WorldManager.
 *  Single instance per application; initialize() rejects a second attached HostedGameState.
 */
public class HostedGameState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(HostedGameState.class);

    private WorldManager worldManager;

    private GameServer gameServer;

    private int port;

    private boolean singlePlayer;

    private Supplier<String> tokenSupplier;

    private GameSystemManager systems;
    private EntityData ed;

    private VersionedHolder<String> hostingState = new VersionedHolder<>("");
    private VersionedHolder<String> connectionCount = new VersionedHolder<>("");

    private ConnectionListener connectionListener = new ConnectionObserver();

    private Runnable startedCallback;
    private Consumer<Throwable> startupFailureCallback;

    public HostedGameState( WorldManager worldManager, int port, String description, boolean singlePlayer,
                            Supplier<String> tokenSupplier ) {
        try {
            this.worldManager = worldManager;
            this.singlePlayer = singlePlayer;
            this.port = port;
            this.tokenSupplier = tokenSupplier;
            InetAddress address = null;

            // The singlePlayer flag is bound on the mod manager before the GameServer is
            // constructed, so it is already set while the server builds itself.
            worldManager.getModManager().setGlobalBinding("singlePlayer", singlePlayer);

            this.gameServer = new GameServer(worldManager, tokenSupplier, address, port, description, ZenratiaConfig.getInstance().getStartupSettings());
            this.systems = gameServer.getSystems();
            this.ed = worldManager.getEntityData();
            gameServer.getServer().addConnectionListener(connectionListener);
        } catch( IOException e ) {
            // The IOException is rethrown unchecked, so callers of the constructor do not need to
            // declare it.
            throw new RuntimeException("Error creating server", e);
        }
    }

    /**
     * Returns this so the two callbacks can be chained onto the constructor. Both should be set
     * before the state is attached, because the startup thread reads them.
     */
    public HostedGameState onStarted( Runnable r ) {
        this.startedCallback = r;
        return this;
    }

    public HostedGameState onStartupFailed( Consumer<Throwable> callback ) {
        this.startupFailureCallback = callback;
        return this;
    }

    public boolean isSinglePlayer() {
        return singlePlayer;
    }

    public int getPort() {
        return port;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public GameSystemManager getSystems() {
        return systems;
    }

    public GameServer getGameServer() {
        return gameServer;
    }

    public VersionedObject<String> getHostingState() {
        return hostingState;
    }

    public VersionedObject<String> getConnectionCount() {
        return connectionCount;
    }

    /**
     * Only logs the call.
     */
    public void startGame() {
        log.info("startGame()");
    }

    public void close() {
        close("Shutting down.");
    }

    /**
     * The order matters here: gameServer is cleared before detach(this). Detaching triggers
     * cleanup(), which calls close() again, and that second call then stops at the null check.
     */
    public void close( String reason ) {
        if( gameServer == null ) {
            // Must have already shutdown
            return;
        }

        gameServer.close(reason);
        hostingState.setObject("Offline");
        gameServer = null;

        // Clean up the world manager as well
        worldManager.close();
        getApplication().getStateManager().detach(this);
    }

    @Override
    protected void initialize( Application app ) {
        // Make sure we're the only one
        if( getState(HostedGameState.class) != this ) {
            // getState returns the first attached HostedGameState, so if it is not this one,
            // another instance was attached earlier.
            throw new RuntimeException("More than one HostState is not allowed.");
        }

        // Start it on the background thread and report the results
        // via the onStarted and onStartupFailed callbacks.
        Thread t = new Thread(() -> {
            // The fatalError listener is registered only while start() runs, so an ErrorEvent
            // raised during startup reaches fatalError(). The finally block removes it on both
            // success and failure.
            EventBus.addListener(this, ErrorEvent.fatalError);
            try {
                gameServer.start();
            } catch( Exception e ) {
                log.error("Error starting game server", e);
                if( startupFailureCallback != null ) {
                    app.enqueue(()->{
                        startupFailureCallback.accept(e);
                    });
                }
                // Returning here skips the "Online" update and the started callback.
                return;
            } finally {
                EventBus.removeListener(this, ErrorEvent.fatalError);
            }
            // The holders are changed on the application thread, where UI code reads them through
            // their versions.
            app.enqueue(()->{
                hostingState.setObject("Online");
                resetConnectionCount();
            });
            // This is enqueued after the "Online" update, so the holders are already set when the
            // callback runs.
            if( startedCallback != null ) {
                app.enqueue(startedCallback);
            }
        }, "Host Startup");
        // A daemon thread does not keep the JVM alive if the application exits while the server is
        // still starting.
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void cleanup( Application app ) {
        close();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    protected void resetConnectionCount() {
        // Closed: the server and its connections are gone.
        if( gameServer == null ) {
            return;
        }
        // Shows the server's current connection count as text, for example "2" when two clients
        // are connected.
        connectionCount.setObject(String.valueOf(gameServer.getServer().getConnections().size()));
    }

    /**
     * This can run on the startup thread, so the failure callback is enqueued onto the application
     * thread instead of being called directly.
     */
    protected void fatalError( ErrorEvent event ) {
        log.info("fatalError(" + event + ")");
        if( startupFailureCallback != null ) {
            getApplication().enqueue(()->{
                startupFailureCallback.accept(event.getError());
            });
        }
    }

    /**
     * Connection events can arrive on whichever thread the server uses, so each one only enqueues
     * a recount from the full connection list on the application thread.
     */
    private class ConnectionObserver implements ConnectionListener {

        @Override
        public void connectionAdded( Server server, HostedConnection conn ) {
            getApplication().enqueue(HostedGameState.this::resetConnectionCount);
        }

        @Override
        public void connectionRemoved( Server server, HostedConnection conn ) {
            getApplication().enqueue(HostedGameState.this::resetConnectionCount);
        }
    }
}
