// Stand-in: the game's server (zenratia.server), not rebuilt here. Shares a WorldSession with each
// connection: the world's cells and the avatar's reported position.
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.WorldCells;
import com.simsilica.mworld.net.WorldSession;

import java.util.Map;
import java.util.WeakHashMap;

import zenratia.es.Position;
import zenratia.world.WorldManager;

public class WorldHostedService extends AbstractHostedConnectionService {

    private static final Map<WorldManager, WorldCells> CELLS = new WeakHashMap<>();

    private WorldManager world;

    public WorldHostedService( WorldManager world ) {
        this.world = world;
    }

    /**
     *  The one set of cells of the given world.
     */
    public static synchronized WorldCells getCells( WorldManager world ) {
        return CELLS.computeIfAbsent(world, w -> new WorldCells(w.getInfo().getSeed()));
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
        setAutoHost(true);
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        getService(RmiHostedService.class).getRmiRegistry(conn)
            .share((byte)2, new WorldSessionImpl(getCells(world)), WorldSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
    }

    private class WorldSessionImpl implements WorldSession {
        private final WorldCells cells;

        public WorldSessionImpl( WorldCells cells ) {
            this.cells = cells;
        }

        @Override
        public long getSeed() {
            return cells.getSeed();
        }

        @Override
        public int[] getChunk( int cx, int cy, int cz ) {
            return cells.getChunk(cx, cy, cz);
        }

        @Override
        public void setViewLocation( EntityId avatar, Vec3d location, Quatd facing ) {
            world.getEntityData().setComponent(avatar, new Position(location, facing));
        }
    }
}
