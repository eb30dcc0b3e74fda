// Stand-in: the engine's world library (com.simsilica.mworld), not served. Gives the client the
// world's cells, fetched from the server's WorldSession in chunks and cached.
package com.simsilica.mworld.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;
import com.jme3.network.service.rmi.RmiClientService;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.World;
import com.simsilica.mworld.WorldCells;
import com.simsilica.mworld.net.WorldSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldClientService extends AbstractClientService implements World {

    static Logger log = LoggerFactory.getLogger(WorldClientService.class);

    private static final int N = WorldCells.CHUNK_SIZE;

    private final int channel;
    private final Map<Vec3i, int[]> chunks = new ConcurrentHashMap<>();
    private WorldSession session;
    private Long seed;

    /**
     *  The channel is the one the server shares its WorldSession on.
     */
    public WorldClientService( int channel ) {
        this.channel = channel;
    }

    @Override
    protected void onInitialize( ClientServiceManager s ) {
        log.info("World cells come on channel:" + channel);
    }

    protected WorldSession getSession() {
        if( session == null ) {
            RmiClientService rmi = getService(RmiClientService.class);
            for( int i = 0; i < 500 && session == null; i++ ) {
                session = rmi.getRemoteObject(WorldSession.class);
                if( session == null ) {
                    try {
                        Thread.sleep(10);
                    } catch( InterruptedException e ) {
                        throw new RuntimeException("Interrupted waiting for the world session", e);
                    }
                }
            }
            if( session == null ) {
                throw new IllegalStateException("The server shares no WorldSession");
            }
        }
        return session;
    }

    @Override
    public long getSeed() {
        if( seed == null ) {
            seed = getSession().getSeed();
        }
        return seed;
    }

    protected int[] getChunk( int cx, int cy, int cz ) {
        return chunks.computeIfAbsent(new Vec3i(cx, cy, cz), k -> getSession().getChunk(cx, cy, cz));
    }

    @Override
    public int getCellValue( int x, int y, int z ) {
        int[] chunk = getChunk(Math.floorDiv(x, N), Math.floorDiv(y, N), Math.floorDiv(z, N));
        if( chunk.length == 1 ) {
            return chunk[0];
        }
        return chunk[(Math.floorMod(y, N) * N + Math.floorMod(z, N)) * N + Math.floorMod(x, N)];
    }

    @Override
    public void preload( Vec3d center, int radius ) {
        int x1 = Math.floorDiv((int)Math.floor(center.x) - radius, N);
        int y1 = Math.floorDiv((int)Math.floor(center.y) - radius, N);
        int z1 = Math.floorDiv((int)Math.floor(center.z) - radius, N);
        int x2 = Math.floorDiv((int)Math.floor(center.x) + radius, N);
        int y2 = Math.floorDiv((int)Math.floor(center.y) + radius, N);
        int z2 = Math.floorDiv((int)Math.floor(center.z) + radius, N);
        for( int x = x1; x <= x2; x++ ) {
            for( int y = y1; y <= y2; y++ ) {
                for( int z = z1; z <= z2; z++ ) {
                    getChunk(x, y, z);
                }
            }
        }
    }

    @Override
    public void setViewLocation( EntityId avatar, Vec3d location, Quatd facing ) {
        getSession().setViewLocation(avatar, location, facing);
    }
}
