// Stand-in: sim-ethereal's com.simsilica.ethereal.EtherealClient (sim-ethereal is not served). It
// synchronizes no objects; it only gives the client the host's time.
package com.simsilica.ethereal;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;

/**
 *  Client service for the shared-object protocol.  The host of every
 *  game this client joins here runs on the client's own clock, so the time
 *  source reads System.nanoTime().
 */
public class EtherealClient extends AbstractClientService {

    private final String protocol;
    private final int zoneGrid;
    private final int zoneRadius;
    private final TimeSource timeSource = () -> System.nanoTime();

    public EtherealClient( String protocol, int zoneGrid, int zoneRadius ) {
        this.protocol = protocol;
        this.zoneGrid = zoneGrid;
        this.zoneRadius = zoneRadius;
    }

    public TimeSource getTimeSource() {
        return timeSource;
    }

    @Override
    protected void onInitialize( ClientServiceManager serviceManager ) {
    }

    @Override
    public String toString() {
        return "EtherealClient[" + protocol + ", grid=" + zoneGrid + ", radius=" + zoneRadius + "]";
    }
}
