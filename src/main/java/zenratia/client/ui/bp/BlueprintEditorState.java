package zenratia.client.ui.bp;

import com.jme3.app.state.AbstractAppState;

/**
 *  A player menu submenu that has no content yet.
 */
public class BlueprintEditorState extends AbstractAppState {
}
