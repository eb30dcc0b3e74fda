// Stand-in: the engine's world library (com.simsilica.mworld), not served. A sedectile: 4 x 4 tiles (16 tiles).
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;

public class SedectileId extends AreaId {
    public static final int SIZE = 1024;

    private SedectileId( Vec3d pos ) {
        super(pos, SIZE);
    }

    public static SedectileId fromWorld( Vec3d pos ) {
        return new SedectileId(pos);
    }
}
