package zenratia.client.net.character;

import com.jme3.input.KeyInput;
import com.simsilica.lemur.input.Axis;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;

/**
 *  The character editor's preview controls: A and D turn (pan) the model,
 *  W and S tilt it (crane), the mouse wheel zooms.  (The arrow keys belong to
 *  Lemur's focus navigation, and the GUI takes the mouse buttons.)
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
        inputMapper.map(F_PAN, KeyInput.KEY_A);
        inputMapper.map(F_PAN, InputState.Negative, KeyInput.KEY_D);
        inputMapper.map(F_CRANE, KeyInput.KEY_W);
        inputMapper.map(F_CRANE, InputState.Negative, KeyInput.KEY_S);
        inputMapper.map(F_ZOOM, Axis.MOUSE_WHEEL);
    }
}
