package zenratia.client.ui.map;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;

/**
 *  A player menu submenu that has no content yet.
 */
public class MapViewState extends BaseAppState {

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
