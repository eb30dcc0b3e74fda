package zenratia.client;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Placement on the regular (orthographic) GUI and the error popup.
 */
public class GuiState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(GuiState.class);

    public Node getGuiRoot() {
        return ((SimpleApplication)getApplication()).getGuiNode();
    }

    public Vector2f getGuiSize() {
        return new Vector2f(getApplication().getCamera().getWidth(), getApplication().getCamera().getHeight());
    }

    /**
     *  Centers the panel by its preferred size, keeping its z.
     */
    public void center( Panel panel ) {
        Vector2f size = getGuiSize();
        Vector3f pref = panel.getPreferredSize();
        float z = panel.getLocalTranslation().z;
        panel.setLocalTranslation((int)((size.x - pref.x) * 0.5f), (int)((size.y + pref.y) * 0.5f), z);
    }

    /**
     *  Shows a modal error popup; a non-null error is logged and its
     *  text added to the message.
     */
    public void showError( String title, String message, Throwable error ) {
        if( error != null ) {
            log.error(title + ":" + message, error);
            message = message + "\n" + error;
        }
        getState(OptionPanelState.class, true).show(title, message);
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }
}
