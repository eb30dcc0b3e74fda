// Stand-in: the game's server (zenratia.server), not rebuilt here. Shares one session object of
// the given interface with each connection over jME RMI.
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.MessageConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;

import java.util.function.Function;

public class SessionHostedService<T> extends AbstractHostedConnectionService {

    private final Class<T> type;
    private final byte channel;
    private final Function<HostedConnection, ? extends T> sessionFactory;

    public SessionHostedService( Class<T> type, Function<HostedConnection, ? extends T> sessionFactory ) {
        this(type, MessageConnection.CHANNEL_DEFAULT_RELIABLE, sessionFactory);
    }

    public SessionHostedService( Class<T> type, int channel, Function<HostedConnection, ? extends T> sessionFactory ) {
        this.type = type;
        this.channel = (byte)channel;
        this.sessionFactory = sessionFactory;
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
        setAutoHost(true);
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        getService(RmiHostedService.class).getRmiRegistry(conn).share(channel, sessionFactory.apply(conn), type);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
    }
}
