package zenratia.net;

/**
 *  What the server tells the player during the game, shared back from the
 *  client over RMI.
 */
public interface GameSessionListener {

    /**
     *  A line for the player's console, such as the output of a server
     *  shell command.
     */
    public void newConsoleMessage( String msg );
}
