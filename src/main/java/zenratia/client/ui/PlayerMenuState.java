/*
 * Shows a player menu window with one button per registered submenu, each submenu being an app
 * state that the button opens or closes. At most one submenu state is enabled at a time, tracked
 * in selectedState, and the buttons are recoloured whenever that changes. The state starts
 * disabled, and enabling or disabling it shows or hides the window together with the remembered
 * submenu. initialize adds the child screens and attaches the map marker and tool states, which
 * cleanup detaches again.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.AppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.state.CompositeAppState;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import zenratia.client.GuiState;
import zenratia.client.ui.assembly.AssemblyEditorState;
import zenratia.client.ui.assembly.AssemblySelectorState;
import zenratia.client.ui.bp.BlueprintEditorState;
import zenratia.client.ui.bp.BlueprintSelectorState;
import zenratia.client.ui.character.CharacterMenuState;
import zenratia.client.ui.clothing.ClothingEditorState;
import zenratia.client.ui.clothing.ClothingSelectorState;
import zenratia.client.ui.map.MapMarkerState;
import zenratia.client.ui.map.MapToolState;
import zenratia.client.ui.map.MapViewState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerMenuState extends CompositeAppState {

    static Logger log = LoggerFactory.getLogger(PlayerMenuState.class);

    private Container window;
    private Container menu;

    /**
     * The unselected colour is replaced in initialize by the default button colour, so red only
     * applies before then.
     */
    private ColorRGBA selectedColor = new ColorRGBA(1, 1, 0, 1);
    private ColorRGBA unselectedColor = new ColorRGBA(1, 0, 0, 1);

    /**
     * Keyed by name in insertion order, so buttons appear in the order the submenus were first
     * added. Re-adding a name replaces the entry but keeps its position.
     */
    private Map<String, Submenu> submenus = new LinkedHashMap<>();

    /**
     * Rebuilt on every updateSubmenus, so it always matches the buttons currently in the menu.
     */
    private Map<Submenu, ActionButton> buttonIndex = new HashMap<>();
    private AppState selectedState;

    private MapMarkerState mapMarkers;
    private MapToolState mapTools;

    public PlayerMenuState() {
        setEnabled(false);
    }

    public Container getWindow() {
        return window;
    }

    /**
     * The returned Action is the same object that backs the menu button, so callers can trigger
     * the submenu through it.
     */
    public Action addSubmenu( String name, AppState state ) {
        Submenu submenu = new Submenu(name, state);
        Submenu old = submenus.put(name, submenu);
        // An open submenu that is replaced is closed, as it loses its button
        if( old != null && old.state == selectedState && old.state != state ) {
            setSelectedState(null);
        }
        updateSubmenus();
        return submenu;
    }

    /**
     * Opens the named submenu and closes any other one. Unknown names throw rather than being
     * ignored.
     */
    public void selectSubmenu( String name ) {
        Submenu submenu = submenus.get(name);
        if( submenu == null ) {
            throw new IllegalArgumentException("No submenu found for:" + name);
        }
        setSelectedState(submenu.state);
    }

    /**
     * Logs on every call and compares by identity with the open state. Unknown names throw.
     */
    public boolean isSelected( String name ) {
        Submenu submenu = submenus.get(name);
        if( submenu == null ) {
            throw new IllegalArgumentException("No submenu found for:" + name);
        }
        log.info("submenu state:" + submenu.state + "  selectedState:" + selectedState);
        return submenu.state == selectedState;
    }

    protected void updateSubmenus() {
        // Does nothing before initialize creates the menu. initialize calls this again, so
        // submenus added earlier still get buttons.
        if( menu == null ) {
            return;
        }

        menu.clearChildren();
        buttonIndex.clear();
        for( Submenu sub : submenus.values() ) {
            ActionButton button = new ActionButton(sub);
            menu.addChild(button);
            buttonIndex.put(sub, button);
        }
        updateSelectedColor();
    }

    /**
     * Disables the old state before enabling the new one, so two submenus are never enabled
     * together. Passing null simply closes the current one.
     */
    protected void setSelectedState( AppState state ) {
        if( selectedState == state ) {
            // Easy case
            return;
        }
        if( selectedState != null ) {
            selectedState.setEnabled(false);
        }
        selectedState = state;
        if( selectedState != null ) {
            selectedState.setEnabled(true);
        }
        updateSelectedColor();
    }

    protected void updateSelectedColor() {
        for( Map.Entry<Submenu, ActionButton> e : buttonIndex.entrySet() ) {
            if( e.getKey().state == selectedState ) {
                e.getValue().setColor(selectedColor);
            } else {
                e.getValue().setColor(unselectedColor);
            }
        }
    }

    public void toggleEnabled() {
        setEnabled(!isEnabled());
    }

    @Override
    protected void initialize( Application app ) {

        // Passing true presumably adds each child screen disabled, leaving them closed until a
        // submenu selects them.
        addChild(new MapViewState(), true);
        addChild(new JournalState(), true);
        addChild(new CharacterMenuState(), true);
        addChild(new BlueprintSelectorState(), true);
        addChild(new BlueprintEditorState(), true);
        addChild(new AssemblySelectorState(), true);
        addChild(new AssemblyEditorState(), true);
        addChild(new ClothingSelectorState(), true);
        addChild(new ClothingEditorState(), true);
        addChild(new PropertyManagementState(), true);

        mapMarkers = new MapMarkerState();
        // These two are attached directly to the state manager rather than as children, which is
        // why cleanup must detach them by hand.
        getStateManager().attach(mapMarkers);
        mapTools = new MapToolState();
        getStateManager().attach(mapTools);

        unselectedColor = new Button("Test").getColor();

        window = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even),
                               new ElementId("window"));
        window.addChild(new Label("Player Menu", new ElementId("window.title")));
        menu = window.addChild(new Container());

        updateSubmenus();
    }

    @Override
    protected void cleanup( Application app ) {
        getStateManager().detach(mapMarkers);
        getStateManager().detach(mapTools);
    }

    public void hide() {
        window.removeFromParent();
    }

    public void show() {
        float y = this.getState(GuiState.class).getGuiSize().y;
        // Places the window 50 pixels from the left edge and 50 below the top. For example, a GUI
        // height of 720 puts it at y = 670.
        window.setLocalTranslation(50, y - 50, 0);
        this.getState(GuiState.class).getGuiRoot().attachChild(window);
    }

    protected void onEnable() {
        super.onEnable();
        show();
        // Restores the submenu that was open when the menu was last closed, because onDisable
        // leaves selectedState set.
        if( selectedState != null ) {
            selectedState.setEnabled(true);
        }
    }

    // There's nothing to do because it all has to do with
    // the menu elements.
    public void update( float tpf ) {
        // Do nothing
    }

    protected void onDisable() {
        super.onDisable();
        if( selectedState != null ) {
            selectedState.setEnabled(false);
        }
        hide();
    }

    /**
     * Clicking a button toggles its submenu: it closes it if it is open, and otherwise opens it in
     * place of the current one.
     */
    private class Submenu extends Action {
        private AppState state;

        public Submenu( String name, AppState state ) {
            super(name);
            this.state = state;
        }

        public void execute( Button source ) {
            if( state == selectedState ) {
                setSelectedState(null);
            } else {
                setSelectedState(state);
            }
        }
    }
}
