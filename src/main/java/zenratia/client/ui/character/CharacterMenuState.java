package zenratia.client.ui.character;

import com.jme3.app.state.AbstractAppState;

/**
 *  A player menu submenu that has no content yet.
 */
public class CharacterMenuState extends AbstractAppState {
}
