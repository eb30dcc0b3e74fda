// Stand-in: the engine's world library (com.simsilica.mworld), not served. A column: 32 x 32 cells, all heights.
package com.simsilica.mworld;

import com.simsilica.mathd.Vec3d;

public class ColumnId extends AreaId {
    public static final int SIZE = 32;

    private ColumnId( Vec3d pos ) {
        super(pos, SIZE);
    }

    public static ColumnId fromWorld( Vec3d pos ) {
        return new ColumnId(pos);
    }
}
