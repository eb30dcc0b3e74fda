package zenratia.shell;

import zenratia.net.client.GameSessionClientService;

/**
 *  A client command that runs the server shell's command of the same name
 *  with the same arguments.  The server's answer comes back as console
 *  messages.
 */
public class PassthroughCommand implements ShellCommand {

    private final GameSessionClientService session;
    private final String name;
    private final String[] help;

    public PassthroughCommand( GameSessionClientService session, String name, String[] help ) {
        this.session = session;
        this.name = name;
        this.help = help;
    }

    @Override
    public String[] getHelp() {
        return help;
    }

    @Override
    public void execute( CommandShell shell, String args ) {
        session.executeShell(args.isEmpty() ? name : name + " " + args);
    }
}
