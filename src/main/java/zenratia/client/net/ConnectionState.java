/*
 * connect runs on a daemon thread started by initialize. It opens the client, registers the
 * observer, starts the client and waits on a latch that clientConnected counts down. It then logs
 * in through AccountSession and queues onConnected. Any error or disconnect goes through fail. The
 * volatile closing and failed flags stop callbacks once the state is detached, and stop failures
 * after the first one from being reported.
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.network.Client;
import com.jme3.network.ClientStateListener;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A GameClient connection to a server.  It connects and logs in off the
 *  render thread when attached, then calls onConnected; a failed connect or
 *  a lost connection goes to onFailure (both on the render thread).  The
 *  client is closed when the state is detached.
 */
public class ConnectionState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ConnectionState.class);

    /**
     * How long the connect thread waits for clientConnected before failing with an IOException.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 15;

    private final String host;
    private final int port;
    private final String playerName;
    private final Runnable onConnected;
    private final Consumer<Throwable> onFailure;
    private final GameClient client = new GameClient();
    /**
     * Counted down once by ConnectionObserver.clientConnected and awaited only by connect().
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    /**
     * Set by cleanup before the client is closed, so the disconnect that closing causes is not
     * reported as a failure.
     */
    private volatile boolean closing;
    private volatile boolean failed;
    /**
     * Stays null until login returns, and stays null for good if connecting or login fails.
     */
    private volatile EntityId player;

    public ConnectionState( String host, int port, String playerName,
                            Runnable onConnected, Consumer<Throwable> onFailure ) {
        this.host = host;
        this.port = port;
        this.playerName = playerName;
        this.onConnected = onConnected;
        this.onFailure = onFailure;
    }

    public GameClient getGameClient() {
        return client;
    }

    public EntityData getEntityData() {
        return client.getEntityData();
    }

    public <T> T getService( Class<T> type ) {
        return client.getService(type);
    }

    public String getPlayerName() {
        return playerName;
    }

    /**
     *  The player's entity once logged in.
     */
    public EntityId getPlayer() {
        return player;
    }

    protected void connect() {
        try {
            client.connect(host, port);
            // The observer is registered before start(), and the latch it counts down is what the
            // wait below blocks on.
            client.getClient().addClientStateListener(new ConnectionObserver());
            client.start();
            if( !connected.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS) ) {
                throw new IOException("Timed out connecting to:" + host + ":" + port);
            }
            // A detach during the wait ends the thread quietly. fail() would ignore the error
            // anyway once closing is set.
            if( closing ) {
                return;
            }
            // login blocks this connect thread. Its exceptions reach fail() through the catch
            // below.
            player = client.getService(AccountSession.class).login(playerName);
            log.info("Logged in as:" + playerName + " player:" + player);
            getApplication().enqueue(() -> {
                // Re-checked on the render thread, because a detach or a disconnect can happen
                // between queueing this and running it.
                if( !closing && !failed ) {
                    onConnected.run();
                }
            });
        } catch( Throwable t ) {
            fail(t);
        }
    }

    protected void fail( Throwable t ) {
        // Only the first failure is logged and reported. For example, a timeout followed by the
        // resulting disconnect calls onFailure once.
        if( closing || failed ) {
            return;
        }
        failed = true;
        log.error("Connection to " + host + ":" + port + " failed", t);
        // onFailure is queued to run on the render thread, like onConnected.
        getApplication().enqueue(() -> onFailure.accept(t));
    }

    @Override
    protected void initialize( Application app ) {
        Thread t = new Thread(this::connect, "Connect:" + host + ":" + port);
        // As a daemon thread, a connect that is still waiting does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected void cleanup( Application app ) {
        closing = true;
        client.close();
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    private class ConnectionObserver implements ClientStateListener {
        @Override
        public void clientConnected( Client c ) {
            log.info("clientConnected(" + c + ")");
            connected.countDown();
        }

        @Override
        public void clientDisconnected( Client c, DisconnectInfo info ) {
            log.info("clientDisconnected(" + c + ", " + info + ")");
            // A null info gives a generic closed message. Otherwise the reported error is used, or
            // failing that the disconnect reason becomes the IOException message.
            if( info == null ) {
                fail(new IOException("The connection was closed."));
            } else if( info.error != null ) {
                fail(info.error);
            } else {
                fail(new IOException(info.reason));
            }
        }
    }
}
