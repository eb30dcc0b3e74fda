// Stand-in: the engine's world library (com.simsilica.mworld), not served. A column: 32 x 32 cells, all heights.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

public class ColumnId {
    public static final int SIZE = 32;

    private final int x;
    private final int z;

    private ColumnId( int x, int z ) {
        this.x = x;
        this.z = z;
    }

    public static ColumnId fromWorld( Vec3d pos ) {
        return new ColumnId((int)Math.floor(pos.x / SIZE), (int)Math.floor(pos.z / SIZE));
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
        return "ColumnId[" + x + ", " + z + "]";
    }
}
