/*
 * Forwards GameSession calls to the server's shared GameSession. In onInitialize it shares a
 * callback back to the server as a GameSessionListener, so console messages from the server fan
 * out to every registered listener.
 */
package zenratia.net.client;

import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;

/**
 *  The client side of the GameSession: hands each call on to the server's
 *  GameSession and passes what the server sends back to the listeners.
 */
public class GameSessionClientService extends AbstractSessionService<GameSession> implements GameSession {

    /**
     * The list is copy-on-write so the RMI thread can iterate it while listeners are added or
     * removed from other threads.
     */
    private final List<GameSessionListener> listeners = new CopyOnWriteArrayList<>();

    public GameSessionClientService() {
        super(GameSession.class);
    }

    public void addGameSessionListener( GameSessionListener l ) {
        listeners.add(l);
    }

    public void removeGameSessionListener( GameSessionListener l ) {
        listeners.remove(l);
    }

    @Override
    public void runAction( EntityId target, String action, Object... args ) {
        getDelegate().runAction(target, action, args);
    }

    @Override
    public void executeShell( String line ) {
        getDelegate().executeShell(line);
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        GameSessionListener callback = msg -> {
            for( GameSessionListener l : listeners ) {
                l.newConsoleMessage(msg);
            }
        };
        // The callback is shared as a GameSessionListener so the server side can call it over RMI;
        // a message that arrives before any listener is added reaches no one.
        getService(RmiClientService.class).share(callback, GameSessionListener.class);
    }
}
