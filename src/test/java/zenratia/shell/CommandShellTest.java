/*
 * Checks that CommandShell picks a command by the first word of a line, ignoring case and
 * surrounding spaces. "ECHO" runs echo, which prints "hello   world" with its inner spaces kept. A
 * blank line prints nothing, and help lists the commands alphabetically even though help was added
 * first. An unknown word throws IllegalArgumentException with that word in the message.
 */
package zenratia.shell;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import static org.junit.Assert.*;

public class CommandShellTest {

    @Test
    public void runsCommandsByFirstWord() throws Exception {
        CommandShell shell = new CommandShell();
        List<String> out = new ArrayList<>();
        // Output goes to a list through a method reference, so the printed lines can be compared.
        shell.setOutput(out::add);
        shell.addCommand("help", new Help());
        shell.addCommand("echo", new Echo());

        shell.execute("  ECHO   hello   world ");
        // With no arguments, echo prints an empty line.
        shell.execute("echo");
        shell.execute("   ");
        assertEquals(List.of("hello   world", ""), out);

        out.clear();
        shell.execute("help");
        assertEquals(List.of("echo - Prints the rest of the line.", "help - Lists the available commands."), out);

        try {
            shell.execute("nosuch arg");
            fail("Unknown command ran");
        } catch( IllegalArgumentException e ) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
        }
    }
}
