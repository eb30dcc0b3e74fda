package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;
import com.simsilica.es.EntityId;

/**
 *  The player's in-game session, shared over RMI.
 */
public interface GameSession {

    public void runAction( EntityId target, String action, Object... args );

    /**
     *  Runs the line in this player's server shell; the output comes back
     *  through GameSessionListener.newConsoleMessage().
     */
    @Asynchronous
    public void executeShell( String line );
}
