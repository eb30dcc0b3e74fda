// Stand-in: the game's server (zenratia.server), not rebuilt here. A connection's game session:
// actions go to GameActions, shell lines to the player's own shell (help, echo, ping).
package zenratia.server;

import com.jme3.network.HostedConnection;
import com.jme3.network.service.rmi.RmiHostedService;
import com.simsilica.es.EntityId;

import java.util.function.Consumer;

import zenratia.net.GameSession;
import zenratia.net.GameSessionListener;
import zenratia.shell.CommandShell;
import zenratia.shell.Echo;
import zenratia.shell.Help;
import zenratia.shell.ShellCommand;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  One player's game session.  Everything it prints goes back to that
 *  player only, through the client's GameSessionListener.
 */
public class GameSessionImpl implements GameSession {

    static Logger log = LoggerFactory.getLogger(GameSessionImpl.class);

    private final WorldManager world;
    private final HostedConnection conn;
    private final CommandShell shell = new CommandShell();
    private final Consumer<String> console = this::sendConsoleMessage;
    private final long started = System.currentTimeMillis();
    private int commandCount;

    public GameSessionImpl( WorldManager world, HostedConnection conn ) {
        this.world = world;
        this.conn = conn;
        shell.setOutput(console);
        shell.addCommand("help", new Help());
        shell.addCommand("echo", new Echo());
        shell.addCommand("ping", new Ping());
    }

    @Override
    public void runAction( EntityId target, String action, Object... args ) {
        EntityId player = conn.getAttribute("player");
        GameActions.runAction(world, player, console, target, action, args);
    }

    @Override
    public void executeShell( String line ) {
        log.info("executeShell(" + line + ") from:" + conn);
        commandCount++;
        try {
            shell.execute(line);
        } catch( Exception e ) {
            sendConsoleMessage("Error:" + e.getMessage());
        }
    }

    protected void sendConsoleMessage( String msg ) {
        GameSessionListener l = getService().getRmiRegistry(conn).getRemoteObject(GameSessionListener.class);
        if( l == null ) {
            log.warn("No console for:" + conn + " dropping:" + msg);
            return;
        }
        l.newConsoleMessage(msg);
    }

    private RmiHostedService getService() {
        return conn.getServer().getServices().getService(RmiHostedService.class);
    }

    private class Ping implements ShellCommand {
        @Override
        public String[] getHelp() {
            return new String[] { "- Shows stats about this client connection." };
        }

        @Override
        public void execute( CommandShell shell, String args ) {
            shell.println(args.isEmpty() ? "pong" : "pong " + args);
            shell.println("connection:" + conn.getId() + " from:" + conn.getAddress());
            shell.println("player:" + conn.getAttribute("player"));
            shell.println(String.format("connected:%.1f s  shell commands:%d",
                                        (System.currentTimeMillis() - started) / 1000.0, commandCount));
        }
    }
}
