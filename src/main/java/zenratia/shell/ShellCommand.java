package zenratia.shell;

/**
 *  A command that a CommandShell runs by name.
 */
public interface ShellCommand {

    /**
     *  The lines that 'help' shows for this command.
     */
    public String[] getHelp();

    /**
     *  Runs the command with the rest of the line after its name (trimmed,
     *  "" when there is none).
     */
    public void execute( CommandShell shell, String args ) throws Exception;
}
