package zenratia.client.net;

import com.simsilica.mworld.WorldCells;

import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Prepares a new world's cells around the spawn point in the hosting
 *  WorldManager so that they are ready when the first player enters.
 */
public class NewWorldPreloader {

    static Logger log = LoggerFactory.getLogger(NewWorldPreloader.class);

    private final WorldManager world;

    public NewWorldPreloader( WorldManager world ) {
        this.world = world;
    }

    public void run() {
        WorldCells cells = world.getCells();
        // The spawn point is at (0.5, 0, 0.5): the chunks within the client's preload radius
        int r = Math.floorDiv(WorldPreloader.PRELOAD_RADIUS, WorldCells.CHUNK_SIZE) + 1;
        long start = System.nanoTime();
        int count = 0;
        for( int x = -r; x <= r; x++ ) {
            for( int y = -r; y <= r; y++ ) {
                for( int z = -r; z <= r; z++ ) {
                    cells.getChunk(x, y, z);
                    count++;
                }
            }
        }
        log.info("Prepared " + count + " chunks around the spawn in "
                 + (System.nanoTime() - start) / 1000000 + " ms");
    }
}
