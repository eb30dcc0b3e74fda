package zenratia.net;

import com.jme3.network.service.rmi.Asynchronous;

/**
 *  What the server tells the player during the game, shared back from the
 *  client over RMI.
 */
public interface GameSessionListener {

    /**
     *  A line for the player's console, such as the output of a server
     *  shell command.  Asynchronous: the server calls it while handling the
     *  player's own requests.
     */
    @Asynchronous
    public void newConsoleMessage( String msg );
}
