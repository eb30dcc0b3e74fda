// Stand-in: the engine's world library (com.simsilica.mworld), not served. A tile: 8 x 8 columns.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

public class TileId {
    public static final int SIZE = 256;

    private final int x;
    private final int z;

    private TileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static TileId fromWorld( Vec3d pos ) {
        return new TileId((int)Math.floor(pos.x / SIZE), (int)Math.floor(pos.z / SIZE));
    }

    /**
     *  The world cell of this area's lowest corner (y is always 0), in store or a new Vec3i
     *  when store is null.
     */
    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(x * SIZE, 0, z * SIZE);
    }

    @Override
    public String toString() {
        return "TileId[" + x + ", " + z + "]";
    }
}
