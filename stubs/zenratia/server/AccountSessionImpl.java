// Stand-in: the game's server (zenratia.server), not rebuilt here. Sign-in by player name only.
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.net.server.ChatHostedService;

import zenratia.net.AccountSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A connection's account: login finds or creates the player entity by
 *  name, keeps it as the connection's "player" attribute and joins chat.
 */
public class AccountSessionImpl implements AccountSession {

    static Logger log = LoggerFactory.getLogger(AccountSessionImpl.class);

    private WorldManager world;
    private HostedConnection conn;

    public AccountSessionImpl( WorldManager world, HostedConnection conn ) {
        this.world = world;
        this.conn = conn;
    }

    @Override
    public EntityId login( String playerName ) {
        log.info("login(" + playerName + ") on:" + conn);
        EntityData ed = world.getEntityData();
        EntityId player;
        synchronized( world ) {
            player = ed.findEntity(Filters.fieldEquals(Name.class, "name", playerName), Name.class);
            if( player == null ) {
                player = ed.createEntity();
                ed.setComponent(player, new Name(playerName));
            }
        }
        conn.setAttribute("player", player);
        conn.getServer().getServices().getService(ChatHostedService.class).startHostingOnConnection(conn, playerName);
        return player;
    }

    @Override
    public EntityId getWorldEntity() {
        return world.getWorldEntity();
    }
}
