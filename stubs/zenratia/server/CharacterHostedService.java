// Stand-in: the game's server (zenratia.server), not rebuilt here. Shares a CharacterSession with
// each connection.
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.AbstractHostedConnectionService;
import com.jme3.network.service.HostedServiceManager;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.StringIndex;

import zenratia.character.RaceType;
import zenratia.character.RaceTypeIndex;
import zenratia.net.CharacterSession;
import zenratia.world.WorldManager;

public class CharacterHostedService extends AbstractHostedConnectionService {

    private WorldManager world;

    /**
     *  Adds the strings that clients look up but cannot add themselves: the character type
     *  and the race ids.
     */
    public CharacterHostedService( WorldManager world ) {
        this.world = world;
        StringIndex strings = world.getEntityData().getStrings();
        strings.getStringId(CharacterSessionImpl.PLAYER_CHARACTER, true);
        for( RaceType race : RaceTypeIndex.create(new DataSessionImpl(world, null)::getText, false).getRaces() ) {
            strings.getStringId(race.getId(), true);
        }
    }

    @Override
    protected void onInitialize( HostedServiceManager serviceManager ) {
        setAutoHost(true);
    }

    @Override
    public void startHostingOnConnection( HostedConnection conn ) {
        getService(RmiHostedService.class).getRmiRegistry(conn)
            .share(new CharacterSessionImpl(world, conn), CharacterSession.class);
    }

    @Override
    public void stopHostingOnConnection( HostedConnection conn ) {
    }
}
