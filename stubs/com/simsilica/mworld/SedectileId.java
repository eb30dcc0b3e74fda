// Stand-in: the engine's world library (com.simsilica.mworld), not served. A sedectile: 4 x 4 tiles (16 tiles).
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

public class SedectileId {
    public static final int SIZE = 1024;

    private final int x;
    private final int z;

    private SedectileId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static SedectileId fromWorld( Vec3d pos ) {
        return new SedectileId((int)Math.floor(pos.x / SIZE), (int)Math.floor(pos.z / SIZE));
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
        return "SedectileId[" + x + ", " + z + "]";
    }
}
