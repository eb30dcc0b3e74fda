// Stand-in: the engine's world library (com.simsilica.mworld), not served. The client's view of
// the world's cells.
package com.simsilica.mworld;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

public interface World extends BlockIterator.Cells {

    /**
     *  Fetches and caches the cells within radius cells of center; returns when they are here.
     */
    public void preload( Vec3d center, int radius );

    public long getSeed();

    /**
     *  Tells the server where the client's avatar now is.
     */
    public void setViewLocation( EntityId avatar, Vec3d location, Quatd facing );
}
