// Replacement for sio2 1.8.0's com.simsilica.state.CommandConsoleState, which lacks getActionMap
// and createEnabledReference. A one-line entry at the bottom of the GUI, shown while enabled;
// Enter hands the line to the CommandEntry.
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.SimpleApplication;
import com.jme3.app.state.BaseAppState;
import com.jme3.input.KeyInput;
import com.jme3.math.Vector3f;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.core.VersionedHolder;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.event.KeyAction;
import com.simsilica.lemur.event.KeyActionListener;
import com.simsilica.lemur.style.ElementId;

import java.util.Map;

public class CommandConsoleState extends BaseAppState {

    public static final ElementId CONTAINER_ID = new ElementId("console.container");
    public static final ElementId TEXT_ENTRY_ID = new ElementId("console.textField");

    private Container entryPanel;
    private TextField entry;
    private CommandEntry shell;
    private VersionedHolder<Boolean> enabled = new VersionedHolder<>(false);

    public CommandConsoleState() {
        setEnabled(false);
    }

    /**
     *  runCommand returning false closes the console.
     */
    public void setCommandEntry( CommandEntry shell ) {
        this.shell = shell;
    }

    public CommandEntry getCommandEntry() {
        return shell;
    }

    /**
     *  The keys bound in the entry field; valid once the state is initialized.
     */
    public Map<KeyAction, KeyActionListener> getActionMap() {
        return entry.getActionMap();
    }

    public VersionedReference<Boolean> createEnabledReference() {
        return enabled.createReference();
    }

    @Override
    protected void initialize( Application app ) {
        entryPanel = new Container(CONTAINER_ID);
        entryPanel.addChild(new Label(">"));
        entry = entryPanel.addChild(new TextField("", TEXT_ENTRY_ID), 1);
        entry.getActionMap().put(new KeyAction(KeyInput.KEY_RETURN), (source, key) -> runLine());
        entry.getActionMap().put(new KeyAction(KeyInput.KEY_NUMPADENTER), (source, key) -> runLine());
        entry.getActionMap().put(new KeyAction(KeyInput.KEY_ESCAPE), (source, key) -> setEnabled(false));
    }

    protected void runLine() {
        String line = entry.getText().trim();
        entry.setText("");
        if( shell == null || !shell.runCommand(line) ) {
            setEnabled(false);
        }
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        float width = getApplication().getCamera().getWidth();
        entryPanel.setPreferredSize(null);
        Vector3f pref = entryPanel.getPreferredSize().clone();
        pref.x = width;
        entryPanel.setPreferredSize(pref);
        entryPanel.setLocalTranslation(0, pref.y, 10);
        ((SimpleApplication)getApplication()).getGuiNode().attachChild(entryPanel);
        GuiGlobals.getInstance().requestFocus(entry);

        // Lift the messages above the entry and show all of them while open
        MessageState messages = getState(MessageState.class);
        if( messages != null ) {
            messages.setMessageRootOffset(new Vector3f(0, pref.y, 0));
            messages.setAlphaOverride(1);
        }
        enabled.setObject(true);
    }

    @Override
    protected void onDisable() {
        GuiGlobals.getInstance().requestFocus(null);
        entryPanel.removeFromParent();
        MessageState messages = getState(MessageState.class);
        if( messages != null ) {
            messages.setMessageRootOffset(new Vector3f(0, 0, 0));
            messages.setAlphaOverride(0);
        }
        enabled.setObject(false);
    }
}
