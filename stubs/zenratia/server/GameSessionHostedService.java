// Stand-in: the game's server (zenratia.server), not rebuilt here. Shares a GameSession with each
// connection.
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;

import zenratia.net.GameSession;
import zenratia.world.WorldManager;

public class GameSessionHostedService extends AbstractHostedConnectionService {

    private WorldManager world;

    public GameSessionHostedService( WorldManager world ) {
        this.world = world;
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
        setAutoHost(true);
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        getService(RmiHostedService.class).getRmiRegistry(conn)
            .share(new GameSessionImpl(world, conn), GameSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
    }
}
