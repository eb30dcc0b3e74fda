/*
 * Walks a snapshot of the shell's commands in name order, printing each name with its first help
 * line and any further help lines indented beneath.
 */
package zenratia.shell;

import java.util.Map;

/**
 *  Lists the shell's commands with their help lines.
 */
public class Help implements ShellCommand {

    public Help() {
    }

    @Override
    public String[] getHelp() {
        return new String[] { "- Lists the available commands." };
    }

    @Override
    public void execute( CommandShell shell, String args ) {
        for( Map.Entry<String, ShellCommand> e : shell.getCommands().entrySet() ) {
            String[] help = e.getValue().getHelp();
            // A command with an empty help array prints just its name.
            shell.println(e.getKey() + (help.length > 0 ? " " + help[0] : ""));
            for( int i = 1; i < help.length; i++ ) {
                shell.println("    " + help[i]);
            }
        }
    }
}
