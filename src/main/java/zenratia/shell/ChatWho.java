/*
 * A shell command that prints a count of the players the chat service reports, then each name
 * indented on its own line; the argument text is ignored.
 */
package zenratia.shell;

import com.simsilica.net.client.ChatClientService;

import java.util.List;

/**
 *  Lists the players in chat.
 */
public class ChatWho implements ShellCommand {

    private final ChatClientService chat;

    public ChatWho( ChatClientService chat ) {
        this.chat = chat;
    }

    @Override
    public String[] getHelp() {
        return new String[] { "- Lists the players in chat." };
    }

    @Override
    public void execute( CommandShell shell, String args ) {
        List<String> names = chat.getPlayerNames();
        // With no players this prints only "Players online: 0".
        shell.println("Players online: " + names.size());
        for( String name : names ) {
            shell.println("  " + name);
        }
    }
}
