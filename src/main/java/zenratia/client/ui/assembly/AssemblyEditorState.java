package zenratia.client.ui.assembly;

import com.jme3.app.state.AbstractAppState;

/**
 *  A player menu submenu that has no content yet.
 */
public class AssemblyEditorState extends AbstractAppState {
}
