package zenratia.client.ui;

import com.jme3.app.state.AbstractAppState;

/**
 *  A player menu submenu that has no content yet.
 */
public class JournalState extends AbstractAppState {
}
