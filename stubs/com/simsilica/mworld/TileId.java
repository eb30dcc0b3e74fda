// Stand-in: the engine's world library (com.simsilica.mworld), not served. A tile: 8 x 8 columns.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;

public class TileId extends AreaId {
    public static final int SIZE = 256;

    private TileId( Vec3d pos ) {
        super(pos, SIZE);
    }

    public static TileId fromWorld( Vec3d pos ) {
        return new TileId(pos);
    }
}
