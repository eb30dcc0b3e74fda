// Stand-in: com.simsilica.bpos.net.SharedObjectUpdater (the engine's bpos library is not served).
// No shared objects are sent in this build, so it has nothing to update.
package com.simsilica.bpos.net;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;

public class SharedObjectUpdater extends AbstractClientService {

    public SharedObjectUpdater() {
    }

    @Override
    protected void onInitialize( ClientServiceManager serviceManager ) {
    }
}
