/*
 * Defines the game and console input groups, their function ids, and their default key, button and
 * axis mappings on a Lemur InputMapper.
 */
package zenratia.client;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

/**
 *  The input functions of the game itself.  The "game" group is active
 *  while nothing covers the game; the "console" group while the console
 *  is open.
 */
public class MainGameFunctions {

    public static final String G_GAME = "game";
    public static final String G_CONSOLE = "console";

    public static final FunctionId F_CHAT_CONSOLE = new FunctionId(G_GAME, "Chat Console");
    public static final FunctionId F_PLAYER_MENU = new FunctionId(G_GAME, "Player Menu");
    public static final FunctionId F_SETTINGS = new FunctionId(G_GAME, "Settings");
    public static final FunctionId F_MAIN_ACTION = new FunctionId(G_GAME, "Main Action");
    public static final FunctionId F_ALT_ACTION = new FunctionId(G_GAME, "Alternate Action");
    public static final FunctionId F_CHANGE = new FunctionId(G_GAME, "Change");

    public static final FunctionId F_SCROLL_CONSOLE = new FunctionId(G_CONSOLE, "Scroll Console");
    public static final FunctionId F_PAGE_CONSOLE = new FunctionId(G_CONSOLE, "Page Console");

    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        // Mappings on F_CHAT_CONSOLE show that the defaults are already installed, so repeated
        // calls, one per game session, add no duplicate mappings.
        if( inputMapper.hasMappings(F_CHAT_CONSOLE) ) {
            return;
        }
        inputMapper.map(F_CHAT_CONSOLE, KeyInput.KEY_RETURN);
        inputMapper.map(F_CHAT_CONSOLE, KeyInput.KEY_NUMPADENTER);
        inputMapper.map(F_PLAYER_MENU, KeyInput.KEY_TAB);
        inputMapper.map(F_SETTINGS, KeyInput.KEY_ESCAPE);
        inputMapper.map(F_MAIN_ACTION, Button.MOUSE_BUTTON1);
        inputMapper.map(F_ALT_ACTION, Button.MOUSE_BUTTON2);
        inputMapper.map(F_CHANGE, Axis.MOUSE_WHEEL);

        // The wheel is mapped in both groups; the console group is active only while the console
        // covers the game, when the game group is off, so a wheel turn either drives the hand or
        // scrolls the console.
        inputMapper.map(F_SCROLL_CONSOLE, Axis.MOUSE_WHEEL);
        inputMapper.map(F_PAGE_CONSOLE, KeyInput.KEY_PGUP);
        // PgUp gives Positive and PgDn gives Negative on the same function, so a single listener
        // reads the paging direction from the state's sign.
        inputMapper.map(F_PAGE_CONSOLE, InputState.Negative, KeyInput.KEY_PGDN);
    }
}
