package zenratia.net;

import com.simsilica.es.EntityId;

/**
 *  The player's account on the server, shared over RMI.
 */
public interface AccountSession {

    /**
     *  Signs in as the named player, creating the player the first time,
     *  and returns the player's entity.
     */
    public EntityId login( String playerName );

    public EntityId getWorldEntity();
}
