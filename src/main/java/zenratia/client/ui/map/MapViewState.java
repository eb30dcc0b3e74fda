package zenratia.client.ui.map;

import com.jme3.app.state.AbstractAppState;

/**
 *  A player menu submenu that has no content yet.
 */
public class MapViewState extends AbstractAppState {
}
