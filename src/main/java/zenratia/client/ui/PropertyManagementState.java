/*
 * Builds a player-menu window that lists the properties the avatar owns, shows details for the
 * selected one, and lets the player place it in the world or retrieve it. A nested entity
 * container tracks entities whose owner matches the avatar and that carry a claim type and name,
 * and it feeds a versioned list that backs the list box. Each frame, update applies the
 * container's changes and watches a newly selected entity. It refreshes the details when that
 * entity changes and forwards the checkbox state to the claim view. onEnable starts the container,
 * and onDisable stops it and clears the list, selection and watch.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.WatchedEntity;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Checkbox;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;

import java.util.Objects;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.PerspectiveGuiState;
import zenratia.client.view.AvatarState;
import zenratia.client.view.object.ClaimViewState;
import zenratia.es.ClaimArea;
import zenratia.es.ClaimType;
import zenratia.es.OwnedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyManagementState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(PropertyManagementState.class);

    // Bound services
    private GameSessionState sessionState;
    private EntityData ed;

    private Container window;

    private Checkbox showClaims;
    /**
     * Reference to the checkbox's checked state; update() compares versions so the claim view is
     * switched only when the box actually toggles.
     */
    private VersionedReference<Boolean> visEnabled;

    private PropertyInfoContainer properties;
    /**
     * Backing list for the list box; only the container's add and remove callbacks and the clear
     * in onDisable change it.
     */
    private VersionedList<PropertyInfo> propertyModel = new VersionedList<>();
    private ListBox<PropertyInfo> propertyList;

    /**
     * Tracks the list box selection so update() can notice a new selection without comparing items
     * every frame.
     */
    private VersionedReference<Integer> selectionRef;
    private PropertyInfo selectedProperty;
    /**
     * Watch on the selected entity's name, claim area and claim type; it is released and replaced
     * when the selection changes and is null while nothing is selected.
     */
    private WatchedEntity watchedProperty;

    private Label propertyName;
    private Label areaLabel;
    private Label sizeLabel;
    private Label localMap;

    /**
     * Holds the single action button; updateDetails clears and refills it so the button matches
     * whether the property is placed.
     */
    private Container actions;

    private HelpPopup help;

    public PropertyManagementState() {
        // Created disabled, so the window is not shown and no entities are tracked until something
        // enables the state.
        setEnabled(false);  // start disabled
    }

    protected void showError( String error ) {
        getState(GuiState.class).showError( "Property Error", error, null );
    }

    /**
     * The session and player menu states are fetched with the failure flag set, so both must
     * already be attached; the state registers as the "Property" submenu and builds the window
     * once here.
     */
    protected void initialize( Application app ) {
        this.sessionState = getState( GameSessionState.class, true );
        this.ed = sessionState.getEntityData();

        PlayerMenuState playerMenu = getState( PlayerMenuState.class, true );
        playerMenu.addSubmenu( "Property", this );

        window = new Container( new ElementId("window") );
        window.addChild(new Label("Property Management", new ElementId("window.title")));

        // The main grid centers everything
        Container centered = window.addChild( new Container( new SpringGridLayout( Axis.X, Axis.Y ) ) );

        // The "left column" holds the "show claims" checkbox and the
        // property list.
        Container col = centered.addChild( new Container( new SpringGridLayout( Axis.Y, Axis.X, FillMode.Last, FillMode.Even ) ) );

        showClaims = col.addChild( new Checkbox( "Show property areas" ) );
        visEnabled = showClaims.getModel().createReference();

        col.addChild( new Label( "Your properties:" ) );
        propertyList = col.addChild( new ListBox<>( propertyModel ) );
        selectionRef = propertyList.getSelectionModel().createSelectionReference();
        col.addChild(new Label(""));

        // The middle column is just a spacer
        centered.addChild(new Panel(new ElementId("spacer"), null));

        // The "right column" holds the "title", a column with the
        // name, area, and size labels, and then a caption/map label
        // (for now) and lastly an action bar with 'Place Property' or
        // 'Retrieve Property'
        col = centered.addChild( new Container() );
        col.addChild(new Label("Property Details:", new ElementId("column.title.label")));
        Container props = col.addChild( new Container( new SpringGridLayout( Axis.Y, Axis.X, FillMode.Even, FillMode.Last ) ) );
        props.addChild( new Label( "Name:", new ElementId("info.name.label")) );
        propertyName  = props.addChild( new Label( "Unknown", new ElementId("info.value.label")), 1 );
        props.addChild( new Label( "Area:", new ElementId("info.name.label")) );
        areaLabel  = props.addChild( new Label( "Unknown", new ElementId("info.value.label")), 1 );
        props.addChild( new Label( "Size:", new ElementId("info.name.label")) );
        sizeLabel  = props.addChild( new Label( "Unknown", new ElementId("info.value.label")), 1 );
        localMap = col.addChild( new Label( "", new ElementId("map.label")) );
        // A fixed 384 x 384 slot keeps room for the map label whatever its text.
        localMap.setPreferredSize( new Vector3f( 384, 384, 1 ) );

        actions = col.addChild( new Container() ); // for the place property / retrieve property button

        // Runs once with no selection so the labels show the empty state; actions must already
        // exist because updateDetails clears it.
        updateDetails();

        // Create the help popup for this menu
        help = new HelpPopup( window, getState( PerspectiveGuiState.class )::getGuiLocation, "Property" );
        help.setText( "Property claims allow players to protect areas",
                "of the world that only they can edit.",
                "",
                "Check 'Show property areas' to toggle on",
                "property visualization. This view will show",
                "the color-coded claimed areas of the world.",
                "  Red = Cannot edit",
                "  Blue = Can edit",
                "",
                "Select a property to view its details",
                "and manage it.",
                "",
                "Click 'Place Property' to equip the",
                "property marker for placement in the world.",
                "",
                "If the property is already placed in the",
                "world then clicking 'Retrieve Property'",
                "will remove it and get it ready for placing",
                "somewhere else.");

        // The container is only created here; no entities are collected until onEnable calls
        // start.
        this.properties = new PropertyInfoContainer(getState(AvatarState.class).getAvatarId(), ed);
    }

    protected void cleanup( Application app ) {
    }

    /**
     * Positions the window before attaching it to the GUI root, then syncs the checkbox with the
     * claim view's current state so the first toggle starts from the real value.
     */
    protected void onEnable() {
        updateDialogPosition();

        getState( PerspectiveGuiState.class, true ).getRoot().attachChild( window );

        showClaims.setChecked(getState( ClaimViewState.class ).isEnabled());

        // And enable the help popup
        help.attach();

        // Starting the container calls addObject for each matching entity, which fills the list
        // model.
        properties.start();
    }

    public void update( float tpf ) {
        // Entity changes are applied first so list adds and removes land before the selection is
        // checked.
        properties.update();

        if( selectionRef.update() ) {
            // Reads the item for the new selection; setSelectedProperty ignores repeats and
            // accepts null.
            setSelectedProperty( propertyList.getSelectedItem() );
        }

        // applyChanges is true only when the watched name, area or type changed, so details are
        // rebuilt only then.
        if( watchedProperty != null && watchedProperty.applyChanges() ) {
            updateDetails();
        }

        // Repositioned every frame because the window's height can change as details and buttons
        // change.
        updateDialogPosition();

        if( visEnabled.update() ) {
            getState( ClaimViewState.class ).setEnabled(visEnabled.get());
        }
    }

    /**
     * Stopping the container ends entity tracking, and clearing the model, the selection and the
     * watch leaves nothing stale; the next onEnable rebuilds the list through start.
     */
    protected void onDisable() {
        help.detach();

        window.removeFromParent();
        properties.stop();
        propertyModel.clear();
        setSelectedProperty( null );
        propertyList.getSelectionModel().clear();
    }

    protected void updateDialogPosition() {
        Vector2f screen = getState( PerspectiveGuiState.class, true ).getGuiSize();
        Vector3f size = window.getSize();

        // The top edge sits at half the screen height, or higher for a tall window; on a 720-high
        // screen a 400-high window gives max(360, 400 + 36) = 436, which leaves a 36-pixel (5%)
        // margin below it; the left edge is at 15% of the width.
        float y = Math.max( screen.y * 0.5f, size.y + screen.y * 0.05f );
        window.setLocalTranslation( screen.x * 0.15f, y, 10 );
    }

    protected void setSelectedProperty( PropertyInfo info ) {
        // PropertyInfo does not override equals, so this is an identity check; the same item
        // returns early and keeps its existing watch.
        if( Objects.equals(this.selectedProperty, info) )
            return;
        this.selectedProperty = info;
        if( watchedProperty != null ) {
            watchedProperty.release();
            watchedProperty = null;
        }
        if( info != null ) {
            // Watches only the components the detail panel shows.
            this.watchedProperty = ed.watchEntity( info.entity.getId(), Name.class, ClaimArea.class, ClaimType.class );
        }

        updateDetails();
    }

    protected void updateDetails() {
        log.info( "updateDetails()" );
        // Cleared first so repeated calls never stack buttons.
        actions.clearChildren();

        if( selectedProperty == null ) {
            areaLabel.setText( "" );
            sizeLabel.setText( "" );
            propertyName.setText( "" );
            localMap.setText( "< No property selected. >" );
            return;
        }

        propertyName.setText( selectedProperty.name );

        ClaimType type = watchedProperty.get( ClaimType.class );
        // Example: with a max area of 400 and a placed claim reporting 120, the area label reads
        // "120/400 sq. meters"; with no claim type it reads "120/Unknown sq. meters".
        String max = type == null ? "Unknown" : String.valueOf( type.getMaxArea() );

        ClaimArea area = watchedProperty == null ? null : watchedProperty.get( ClaimArea.class );
        // A missing claim area means the property is not in the world, so the only action offered
        // is placing it; otherwise the only action is retrieving it.
        if( area == null ) {
            areaLabel.setText( "?/" + max + " sq. meters" );
            sizeLabel.setText( "Unknown" );
            localMap.setText( "< Property not placed. >" );

            // also show a place property button
            actions.addChild( new ActionButton( new CallMethodAction( this, "placeProperty" ) ) );
        } else {
            areaLabel.setText( area.getArea() + "/" + max + " sq. meters" );
            sizeLabel.setText( area.getSizeX() + " x " + area.getSizeZ() + " sq. meters" );
            localMap.setText( "< Map feature not yet implemented >" );

            // then a retrieve property button
            actions.addChild( new ActionButton( new CallMethodAction( this, "retrieveProperty" ) ) );
        }
    }

    /**
     * Rechecks the claim area in the entity data rather than trusting the button; it then runs the
     * "prepareToPlace" action on the entity through the game session, turns on the claim view and
     * closes the player menu.
     */
    protected void placeProperty() {
        PropertyInfo info = propertyList.getSelectedItem();
        if( info == null ) {
            showError( "No property selected." );
            return;
        }

        ClaimArea area = ed.getComponent( info.entity.getId(), ClaimArea.class );
        if( area != null ) {
            showError( "Property already placed." );
            return;
        }

        sessionState.getGameSession().runAction( info.entity.getId(), "prepareToPlace" );
        getState( ClaimViewState.class ).setEnabled( true );
        getState( GameSessionState.class ).closePlayerMenu();
    }

    /**
     * Only asks for confirmation; Yes calls doRetrieveProperty, while No and Cancel do nothing.
     */
    protected void retrieveProperty() {
        PropertyInfo info = propertyList.getSelectedItem();
        if( info == null ) {
            showError( "No property selected." );
            return;
        }

        getState( OptionPanelState.class ).show( "Retrieve Property?",
                "Really remove property:\"" + info.name + "\"\nfrom the world?",
                new CallMethodAction( "Yes", this, "doRetrieveProperty"),
                new EmptyAction( "No" ),
                new EmptyAction( "Cancel" ));
    }

    /**
     * The selection and the placed check are read again because either may have changed while the
     * dialog was open.
     */
    protected void doRetrieveProperty() {
        PropertyInfo info = propertyList.getSelectedItem();
        if( info == null ) {
            showError( "No property selected." );
            return;
        }
        ClaimArea area = ed.getComponent( info.entity.getId(), ClaimArea.class );
        if( area == null ) {
            showError( "Property is not placed." );
            return;
        }

        sessionState.getGameSession().runAction( info.entity.getId(), "retrieve" );
    }

    /**
     * Wraps one entity for the list; toString supplies the text the list box shows, so update must
     * set name before the item is displayed.
     */
    private class PropertyInfo {
        private Entity entity;
        private String name;

        public PropertyInfo( Entity entity ) {
            this.entity = entity;
        }

        public void update() {
            Name n = entity.get(Name.class);
            // Falls back to "Unknown" when the entity has no name component.
            this.name = n == null ? "Unknown" : n.getName(); 
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Keeps one PropertyInfo per matching entity and mirrors adds and removes into propertyModel,
     * which the list box displays.
     */
    private class PropertyInfoContainer extends EntityContainer<PropertyInfo> {

        public PropertyInfoContainer( EntityId player, EntityData ed ) {
            super( ed, OwnedBy.class, ClaimType.class, Name.class );

            // Restricts tracked entities to those whose OwnedBy owner field equals the avatar id
            // passed in.
            ComponentFilter<OwnedBy> filter = Filters.fieldEquals( OwnedBy.class, "owner", player );
            setFilter(filter);
        }

        @Override
        protected PropertyInfo addObject( Entity e ) {
            PropertyInfo object = new PropertyInfo(e);
            // The name is filled before the add so the list box never shows a null label.
            updateObject(object, e);
            propertyModel.add(object);
            return object;
        }

        @Override
        protected void updateObject( PropertyInfo object, Entity e ) {
            // Only the name is refreshed; the object keeps its slot in the list.
            object.update();
        }

        @Override
        protected void removeObject( PropertyInfo object, Entity e ) {
            propertyModel.remove(object);
        }
    }

}
