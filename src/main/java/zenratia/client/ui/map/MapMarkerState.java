package zenratia.client.ui.map;

import com.jme3.app.state.AbstractAppState;

/**
 *  A map helper state of the player menu; it has no content yet.
 */
public class MapMarkerState extends AbstractAppState {
}
