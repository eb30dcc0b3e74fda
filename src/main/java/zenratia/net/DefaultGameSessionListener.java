package zenratia.net;

/**
 *  A GameSessionListener that ignores everything, for subclasses that
 *  handle only what they need.
 */
public class DefaultGameSessionListener implements GameSessionListener {

    public DefaultGameSessionListener() {
    }

    @Override
    public void newConsoleMessage( String msg ) {
    }
}
