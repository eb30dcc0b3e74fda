/*
 * Joins the in-game command console to local commands, server shell commands and chat. While the
 * state is enabled, it replaces the console's command entry with one that sends '/' lines to a
 * client-side CommandShell and '~' lines to the server shell. A '.' line repeats the last command,
 * and any other line is sent as chat. Server console output and chat are written to MessageState
 * in their own colors, and chat plays a sound. It maps scroll and page inputs onto the message
 * scroll model and shows a slider beside the messages while the console is open. initialize wires
 * services and commands once, and onEnable and onDisable add and remove listeners and input
 * delegates in matching pairs.
 */
package zenratia.client.view.input;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.RangedValueModel;
import com.simsilica.lemur.Slider;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.KeyAction;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.net.ChatMessage;
import com.simsilica.net.ChatSessionListener;
import com.simsilica.net.client.ChatClientService;
import com.simsilica.state.CommandConsoleState;
import com.simsilica.state.CommandEntry;
import com.simsilica.state.MessageState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zenratia.client.GameSessionState;
import zenratia.client.Main;
import zenratia.client.MainGameFunctions;
import zenratia.client.net.ConnectionState;
import zenratia.client.sound.SoundState;
import zenratia.net.DefaultGameSessionListener;
import zenratia.net.client.GameSessionClientService;
import zenratia.shell.ChatWho;
import zenratia.shell.CommandShell;
import zenratia.shell.Echo;
import zenratia.shell.Help;
import zenratia.shell.PassthroughCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The player-facing shell to the engine.  This is where all the
 *  goodness from the /command shell comes together into something
 *  quite robust--both internal and out server-side.
 */
public class ShellState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(ShellState.class);

    /**
     * Registered in initialize and played for each displayed chat message.
     */
    public static final String SOUND_NEW_CHAT = "New Chat";

    private GameSessionClientService session;
    
    /**
     * Console's own command entry, saved in onEnable and put back in onDisable.
     */
    private CommandEntry originalCommandEntry;
    private ChatClientService chatService;
    private ChatObserver chatObserver = new ChatObserver();
    private ShellOutputObserver outputObserver = new ShellOutputObserver();

    /**
     * Runs the '/' commands locally; its output lines appear in cyan.
     */
    private CommandShell clientShell = new CommandShell();

    private SoundState sounds;
    
    // Translates a name into an alternate chat alias (mostly for templates)
    private Map<String, String> npcAliases = new ConcurrentHashMap<>();

    /**
     * Created in onEnable, so update relies on the state having been enabled first.
     */
    private VersionedReference<Boolean> consoleEnabledRef;
    /**
     * MessageState's scroll model, shared by the slider and the scroll and page handlers.
     */
    private RangedValueModel scrollModel;
    private Slider scrollSlider;

    public ShellState() {
    }

    public CommandShell getClientShell() {
        return clientShell;
    }

    public Map<String, String> getNpcAliases() {
        return npcAliases;
    }

    @Override    
    protected void initialize( Application app ) {
        // Game session and chat services come from the connection state, which must already be
        // attached.
        this.session = getState(ConnectionState.class, true).getService( GameSessionClientService.class );
        this.chatService = getState(ConnectionState.class).getService(ChatClientService.class);

        session.addGameSessionListener(outputObserver);

        MessageState messages = getState(MessageState.class);
        clientShell.setOutput(line->messages.addMessage(line, ColorRGBA.Cyan));

        // Add out client commands        
        clientShell.addCommand("help", new Help());
        clientShell.addCommand("echo", new Echo());
        clientShell.addCommand("who", new ChatWho(chatService));

        // For now, just the server ping.
        clientShell.addCommand("ping", new PassthroughCommand(
                                    session, "ping", new String[] { 
                                    "- Shows stats about this client connection." }));
        
        clientShell.put("connection", getState(ConnectionState.class));

        sounds = getState(SoundState.class, true);
        sounds.registerSound(SOUND_NEW_CHAT, "Sounds/Effects/sh-blink.ogg");

        CommandConsoleState console = getState(CommandConsoleState.class, true);
        // Up and down arrows inside the console scroll the messages one step.
        console.getActionMap().put(new KeyAction(KeyInput.KEY_UP), (source, key) -> scrollConsole(InputState.Positive)); 
        console.getActionMap().put(new KeyAction(KeyInput.KEY_DOWN), (source, key) -> scrollConsole(InputState.Negative));
 
        // Make a slider to represent the scroll state
        scrollModel = messages.getScrollModel();
        // Built once here, but attached and sized only by updateSlider while the console is open.
        scrollSlider = new Slider(scrollModel, Axis.Y, new ElementId("console.slider"), null); 
    }

    @Override
    protected void cleanup( Application app ) {
        // Undoes the only listener added in initialize.
        session.removeGameSessionListener(outputObserver);
    }

    @Override
    protected void onEnable() {
        CommandConsoleState console = getState(CommandConsoleState.class, true);
        // A new reference on each enable, so update sees changes from this point on.
        consoleEnabledRef = console.createEnabledReference();

        // Saved before replacing so onDisable can restore the console's entry.
        this.originalCommandEntry = console.getCommandEntry();
        console.setCommandEntry(new GameCommandEntry());

        // Listen for chat messages 
        chatService.addChatSessionListener(chatObserver);
    
        // Anything backlogged can be processed now
        for( ChatMessage m : chatService.getBacklog() ) {
            log.info("Catching up:" + m);
            m.deliver(chatObserver);
        }
        chatService.getBacklog().clear(); 

        // Enable the basic console (input mapping delegated by other state)
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.addDelegate( MainGameFunctions.F_CHAT_CONSOLE, 
                                 getState(GameSessionState.class), "openConsole" );
                                               
        inputMapper.addDelegate( MainGameFunctions.F_SCROLL_CONSOLE, this, "scrollConsole", true );
        inputMapper.addDelegate( MainGameFunctions.F_PAGE_CONSOLE, this, "pageConsole", true );
    }
    
    /**
     * Reverses onEnable: input delegates and the chat listener are removed and the original
     * command entry is restored.
     */
    @Override
    protected void onDisable() {
        CommandConsoleState console = getState(CommandConsoleState.class, true);
        InputMapper inputMapper = GuiGlobals.getInstance().getInputMapper();
        inputMapper.removeDelegate( MainGameFunctions.F_CHAT_CONSOLE, 
                                    getState(GameSessionState.class), "openConsole" );
                                                       
        inputMapper.removeDelegate( MainGameFunctions.F_SCROLL_CONSOLE, this, "scrollConsole" );
        inputMapper.removeDelegate( MainGameFunctions.F_PAGE_CONSOLE, this, "pageConsole" );
        
        chatService.removeChatSessionListener(chatObserver);
        console.setCommandEntry(originalCommandEntry);        
    }

    /**
     * Reacts only when the console's enabled flag changes: the slider is shown or hidden, and
     * closing the console by any path is reported to GameSessionState so both stay in step.
     */
    @Override
    public void update( float tpf ) {
    
        if( consoleEnabledRef.update() ) {
            updateSlider();
            if( !consoleEnabledRef.get() ) {
                // Incase the console is closed by some way other than
                // the close console action.
                getState(GameSessionState.class).closeConsole();
            }
        }
    }

    /**
     * The slider spans from the message root's y offset to the top of the screen and sits at the
     * right edge. With a 720 pixel tall screen and an offset of 120, it is 600 pixels tall.
     * Clearing the preferred size first makes getPreferredSize return a freshly computed size to
     * adjust.
     */
    protected void updateSlider() {
    
        if( consoleEnabledRef.get() ) {
            MessageState messages = getState(MessageState.class, true);
            Vector3f offset = messages.getMessageRootOffset();
            float yBottom = offset.y;
            float yTop = getApplication().getCamera().getHeight();
            scrollSlider.setPreferredSize(null);
            Vector3f pref = scrollSlider.getPreferredSize();
            pref.y = yTop - yBottom;
            scrollSlider.setPreferredSize(pref);
            float width = getApplication().getCamera().getWidth();
            scrollSlider.setLocalTranslation(width - pref.x, yTop, 100); 
            ((Main)getApplication()).getGuiNode().attachChild(scrollSlider); 
        } else {
            scrollSlider.removeFromParent();
        }
    }

    /**
     * Moves the shared scroll model by one step; any state other than Positive or Negative is
     * ignored.
     */
    public void scrollConsole( InputState val ) {
        log.info("scroll:" + val);
        switch( val ) {
            case Positive:
                scrollModel.setValue(scrollModel.getValue() + 1);
                break;
            case Negative:
                scrollModel.setValue(scrollModel.getValue() - 1);
                break;
        }
    }

    /**
     * Same as scrollConsole but in steps of 10.
     */
    public void pageConsole( InputState val ) {
        log.info("page:" + val);
        switch( val ) {
            case Positive:
                scrollModel.setValue(scrollModel.getValue() + 10);
                break;
            case Negative:
                scrollModel.setValue(scrollModel.getValue() - 10);
                break;
        }
    }

    /**
     * Called for every entered line, so running a command returns the view to offset 0.
     */
    protected void resetScroll() {
        scrollModel.setValue(0);
    }

    private class GameCommandEntry implements CommandEntry {
        /**
         * Only '/' and '~' commands are stored, so a '.' replay never stores another '.' and
         * recurses at most once.
         */
        private String lastCommand;

        public GameCommandEntry() {
        }

        @Override
        public boolean runCommand( String cmd ) {
        
            resetScroll();
            
            // Empty input does nothing and returns false, the same result a chat line gets.
            if( cmd.length() == 0 ) {
                return false;
            }
            // Figure out where to run the command: local or server side
            switch( cmd.charAt(0) ) {
                case '.':
                    if( lastCommand != null ) {
                        log.info("Running previous command:" + lastCommand);
                        return runCommand(lastCommand);
                    }
                    return false;
                case '/':
                    // Local client action
                    log.info("local cmd:" + cmd.substring(1));
                    // Errors are shown in red in the message area, and the command is still stored
                    // for '.' replay.
                    try {
                        clientShell.execute(cmd.substring(1));
                    } catch( Exception e ) {
                        log.error("Error running command:" + cmd, e);
                        getState(MessageState.class).addMessage(e.getMessage(), ColorRGBA.Red);
                    }
                    lastCommand = cmd; 
                    return true;

                case '~':
                    // Server side action
                    log.info("remote cmd:" + cmd.substring(1));
                    session.executeShell(cmd.substring(1));
                    lastCommand = cmd;
                    return true;

            }
            
            // Any line without a prefix character is sent as chat.
            chatService.sendMessage(cmd);
            return false;
        }
    }

    /**
     * Server console messages appear in green.
     */
    private class ShellOutputObserver extends DefaultGameSessionListener {

        public void newConsoleMessage( String msg ) {
            getState(MessageState.class).addMessage(msg, ColorRGBA.Green);
        }
    }

    private class ChatObserver implements ChatSessionListener {
    
        @Override
        public void playerJoined( int clientId, String playerName ) {
            log.info("playerJoined(" + clientId + ", " + playerName + ")");
            getState(MessageState.class).addMessage(playerName + " has joined.", 
                                                    ColorRGBA.Yellow);
        }

        @Override
        public void newMessage( int clientId, String playerName, String message ) {
            
            ColorRGBA color = ColorRGBA.White;
            
            // A client id of -1 with a name not starting with '<' is treated as a server message.
            // Its name is replaced through npcAliases, and unmapped names are dropped. If "guard"
            // maps to "Town Guard", the line shows as "Town Guard>text" in cyan.
            if( clientId == -1 && !playerName.startsWith("<") ) {

                // Server message (probably NPC) so look up any alias
                playerName = npcAliases.get(playerName);
                if( playerName == null ) {
                    // Don't show server messages without names
                    return;
                }
                color = ColorRGBA.Cyan;
            }
            
            getState(MessageState.class).addMessage(playerName + ">" + message, color);
            // enqueue plays the sound on the application's update thread, whichever thread
            // delivered the message.
            getApplication().enqueue(()->{
                sounds.playEffect(SOUND_NEW_CHAT);
            });
        }

        @Override
        public void playerLeft( int clientId, String playerName ) {
            log.info("playerLeft(" + clientId + ", " + playerName + ")");
            getState(MessageState.class).addMessage(playerName + " has left.", 
                                                    ColorRGBA.Yellow);
        }
    }

}
