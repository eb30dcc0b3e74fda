package zenratia.net.client;

import com.jme3.network.service.AbstractClientService;
import com.jme3.network.service.ClientServiceManager;

/**
 *  Place of the client's destructible-object session on the given channel.
 *  Nothing in the client calls it yet, so it has no members.
 */
public class DestructibleSessionClientService extends AbstractClientService {

    public DestructibleSessionClientService( int channel ) {
    }

    @Override
    protected void onInitialize( ClientServiceManager serviceManager ) {
    }
}
