package zenratia.client.ui.clothing;

import com.jme3.app.state.AbstractAppState;

/**
 *  A player menu submenu that has no content yet.
 */
public class ClothingEditorState extends AbstractAppState {
}
