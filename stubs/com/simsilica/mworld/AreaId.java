// Stand-in: the engine's world library (com.simsilica.mworld), not served. A square area of the
// world, all heights, that a world position falls in; each kind has its own size in cells.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;

public abstract class AreaId {

    private final int x;
    private final int z;
    private final int size;

    protected AreaId( Vec3d pos, int size ) {
        this.x = (int)Math.floor(pos.x / size);
        this.z = (int)Math.floor(pos.z / size);
        this.size = size;
    }

    /**
     *  The world cell of this area's lowest corner (y is always 0), in store or a new Vec3i
     *  when store is null.
     */
    public Vec3i getWorld( Vec3i store ) {
        if( store == null ) {
            store = new Vec3i();
        }
        return store.set(x * size, 0, z * size);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + x + ", " + z + "]";
    }
}
