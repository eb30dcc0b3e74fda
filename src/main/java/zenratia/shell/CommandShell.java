package zenratia.shell;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs text commands by name: the first word of a line names the command
 *  and the rest of the line is its argument text.  Commands write their
 *  lines through println() to the output set with setOutput().
 */
public class CommandShell {

    static Logger log = LoggerFactory.getLogger(CommandShell.class);

    private final Map<String, ShellCommand> commands = Collections.synchronizedMap(new TreeMap<>());
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private volatile Consumer<String> output = (line) -> log.info(line);

    public CommandShell() {
    }

    public void setOutput( Consumer<String> output ) {
        this.output = output;
    }

    public void println( String line ) {
        output.accept(line);
    }

    public void addCommand( String name, ShellCommand command ) {
        commands.put(name.toLowerCase(), command);
    }

    /**
     *  Returns the commands sorted by name.
     */
    public Map<String, ShellCommand> getCommands() {
        synchronized( commands ) {
            return new TreeMap<>(commands);
        }
    }

    public void put( String name, Object value ) {
        values.put(name, value);
    }

    public Object get( String name ) {
        return values.get(name);
    }

    /**
     *  Runs the command named by the first word of the line.  A blank line
     *  does nothing; an unknown command throws IllegalArgumentException.
     */
    public void execute( String line ) throws Exception {
        line = line.trim();
        if( line.isEmpty() ) {
            return;
        }
        int split = line.indexOf(' ');
        String name = split < 0 ? line : line.substring(0, split);
        String args = split < 0 ? "" : line.substring(split + 1).trim();
        ShellCommand command = commands.get(name.toLowerCase());
        if( command == null ) {
            throw new IllegalArgumentException("Unknown command:" + name + "  (try 'help')");
        }
        command.execute(this, args);
    }
}
