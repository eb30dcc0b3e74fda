package zenratia.client.net.character;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.Button;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

/**
 *  The character editor's preview controls: arrow keys, or dragging with
 *  the right mouse button, turn (pan) and tilt (crane) the model; the wheel
 *  zooms.
 */
public class CharacterEditorFunctions {

    public static final String GROUP = "Character Editor";

    public static final FunctionId F_PAN = new FunctionId(GROUP, "Pan");
    public static final FunctionId F_CRANE = new FunctionId(GROUP, "Crane");
    public static final FunctionId F_ZOOM = new FunctionId(GROUP, "Zoom");

    public static void initializeDefaultMappings( InputMapper inputMapper ) {
        // Each editor calls this: map only once
        if( inputMapper.hasMappings(F_PAN) ) {
            return;
        }
        inputMapper.map(F_PAN, KeyInput.KEY_LEFT);
        inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_RIGHT);
        inputMapper.map(F_PAN, Axis.MOUSE_X, Button.MOUSE_BUTTON2);
        inputMapper.map(F_CRANE, KeyInput.KEY_UP);
        inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_DOWN);
        inputMapper.map(F_CRANE, Axis.MOUSE_Y, Button.MOUSE_BUTTON2);
        inputMapper.map(F_ZOOM, Axis.MOUSE_WHEEL);
    }
}
