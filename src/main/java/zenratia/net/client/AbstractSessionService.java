package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;

/**
 *  Base of the client services that hand each call on to the session
 *  object the server shares over RMI for this connection.
 */
public abstract class AbstractSessionService<T> extends AbstractClientService {

    private static final long TIMEOUT_MS = 10000;

    private final Class<T> type;
    private volatile T delegate;

    protected AbstractSessionService( Class<T> type ) {
        this.type = type;
    }

    @Override
    protected void onInitialize( ClientServiceManager serviceManager ) {
    }

    /**
     *  Returns the server's shared object, waiting briefly for its share
     *  message after connecting.
     */
    protected T getDelegate() {
        if( delegate != null ) {
            return delegate;
        }
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        RmiClientService rmi = getService(RmiClientService.class);
        while( (delegate = rmi.getRemoteObject(type)) == null ) {
            if( System.currentTimeMillis() > end ) {
                throw new IllegalStateException("Server did not share:" + type.getSimpleName());
            }
            try {
                Thread.sleep(10);
            } catch( InterruptedException e ) {
                throw new IllegalStateException("Interrupted waiting for:" + type.getSimpleName(), e);
            }
        }
        return delegate;
    }
}
