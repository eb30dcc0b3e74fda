package zenratia.shell;

/**
 *  Writes its argument text back to the shell's output.
 */
public class Echo implements ShellCommand {

    public Echo() {
    }

    @Override
    public String[] getHelp() {
        return new String[] { "- Prints the rest of the line." };
    }

    @Override
    public void execute( CommandShell shell, String args ) {
        shell.println(args);
    }
}
