package zenratia.client.ui.map;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  A map helper state of the player menu; it has no content yet.
 */
public class MapMarkerState extends BaseAppState {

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
