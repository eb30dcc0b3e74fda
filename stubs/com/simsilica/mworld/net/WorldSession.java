// Stand-in: the engine's world library (com.simsilica.mworld), not served. What the server's
// world shares with each client over jME RMI.
package com.simsilica.mworld.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;

public interface WorldSession {

    public long getSeed();

    /**
     *  See WorldCells.getChunk().
     */
    public int[] getChunk( int cx, int cy, int cz );

    /**
     *  Where the client's avatar now is; the server stores it as the avatar's Position.
     */
    @Asynchronous
    public void setViewLocation( EntityId avatar, Vec3d location, Quatd facing );
}
