// Stand-in: the engine's world library (com.simsilica.mworld), not served. The server's cells:
// flat ground made from the world's seed (cells with y < 0 are solid) plus the changed cells.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3i;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorldCells implements BlockIterator.Cells {

    public static final int CHUNK_SIZE = 16;

    public static final int TYPE_GRASS = 1;
    public static final int TYPE_SAND = 2;
    public static final int TYPE_DIRT = 3;

    private final long seed;
    private final Map<Vec3i, Integer> changes = new ConcurrentHashMap<>();
    // Chunks made so far (a new world's spawn area is made ahead by the client's NewWorldPreloader)
    private final Map<Vec3i, int[]> chunks = new ConcurrentHashMap<>();

    public WorldCells( long seed ) {
        this.seed = seed;
    }

    public long getSeed() {
        return seed;
    }

    @Override
    public int getCellValue( int x, int y, int z ) {
        Integer changed = changes.get(new Vec3i(x, y, z));
        if( changed != null ) {
            return changed;
        }
        if( y >= 0 ) {
            return 0;
        }
        if( y < -1 ) {
            return TYPE_DIRT;
        }
        // The top layer is grass with sand patches placed by the seed.
        long h = (seed ^ (x * 73856093L) ^ (z * 19349663L)) * 0x9E3779B97F4A7C15L;
        return (h >>> 60) == 0 ? TYPE_SAND : TYPE_GRASS;
    }

    public void setCellValue( int x, int y, int z, int value ) {
        changes.put(new Vec3i(x, y, z), value);
        chunks.remove(new Vec3i(Math.floorDiv(x, CHUNK_SIZE), Math.floorDiv(y, CHUNK_SIZE), Math.floorDiv(z, CHUNK_SIZE)));
    }

    /**
     *  The CHUNK_SIZE^3 cells of a chunk in x, then z, then y order; a chunk whose cells are all
     *  the same comes as a single value.
     */
    public int[] getChunk( int cx, int cy, int cz ) {
        return chunks.computeIfAbsent(new Vec3i(cx, cy, cz), k -> makeChunk(cx, cy, cz));
    }

    protected int[] makeChunk( int cx, int cy, int cz ) {
        int[] cells = new int[CHUNK_SIZE * CHUNK_SIZE * CHUNK_SIZE];
        int i = 0;
        for( int y = 0; y < CHUNK_SIZE; y++ ) {
            for( int z = 0; z < CHUNK_SIZE; z++ ) {
                for( int x = 0; x < CHUNK_SIZE; x++ ) {
                    cells[i++] = getCellValue(cx * CHUNK_SIZE + x, cy * CHUNK_SIZE + y, cz * CHUNK_SIZE + z);
                }
            }
        }
        int first = cells[0];
        if( Arrays.stream(cells).allMatch(v -> v == first) ) {
            return new int[] { first };
        }
        return cells;
    }
}
