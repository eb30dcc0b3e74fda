// Stand-in: the game's server (zenratia.server), not rebuilt here. Shares an AccountSession with
// each connection.
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;

import zenratia.net.AccountSession;
import zenratia.world.WorldManager;

public class AccountHostedService extends AbstractHostedConnectionService {

    private WorldManager world;

    public AccountHostedService( WorldManager world ) {
        this.world = world;
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
        setAutoHost(true);
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        getService(RmiHostedService.class).getRmiRegistry(conn)
            .share(new AccountSessionImpl(world, conn), AccountSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
    }
}
