// Stand-in: the game's server (zenratia.server), not rebuilt here. A connection's view of the
// world: the world's cells and the avatar's reported position.
package zenratia.server;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.net.WorldSession;

import zenratia.es.Position;
import zenratia.world.WorldManager;

public class WorldSessionImpl implements WorldSession {

    private final WorldManager world;

    public WorldSessionImpl( WorldManager world ) {
        this.world = world;
    }

    @Override
    public long getSeed() {
        return world.getCells().getSeed();
    }

    @Override
    public int[] getChunk( int cx, int cy, int cz ) {
        return world.getCells().getChunk(cx, cy, cz);
    }

    @Override
    public void setViewLocation( EntityId avatar, Vec3d location, Quatd facing ) {
        world.getEntityData().setComponent(avatar, new Position(location, facing));
    }
}
