/*
 * Builds the character appearance page: a name field, hair and skin color pickers, lists of
 * available and worn clothing, and a 3D preview that the user can rotate. Edits are written
 * straight into character components through setComponent. Each frame, updateLogicalState polls
 * the shared color chooser and compares clothingVersion with lastFab, then calls updateAppearance.
 * That method gets a preview shape id from the character session, swaps its "fab" add-on for the
 * current clothing version, and hands the name to ModelUpdater, which builds the model on a worker
 * job and attaches it on the update thread. onAttach needs a Race component and opens the viewport
 * and input listeners; onDetach closes and removes them.
 */
package zenratia.client.net.character;

import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.SceneGraphVisitorAdapter;
import com.jme3.scene.Spatial;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Button;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.ColorChooser;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.AbstractGuiControlListener;
import com.simsilica.lemur.core.GuiControl;
import com.simsilica.lemur.core.GuiControlListener;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.input.AnalogFunctionListener;
import com.simsilica.lemur.input.FunctionId;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.input.InputState;
import com.simsilica.lemur.input.StateFunctionListener;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.thread.Job;

import java.util.Collections;
import java.util.Objects;

import zenratia.character.BodyConfig;
import zenratia.client.character.CharacterDecorator;
import zenratia.client.character.CharacterDecorators;
import zenratia.es.ClothingInfo;
import zenratia.es.HairColor;
import zenratia.es.ObjectName;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.WornBy;
import zenratia.fabric.ClothingAccumulator;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppearancePage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(AppearancePage.class);

    /**
     * Fallback colors used by onAttach when no BodyConfig exists for the character's race; the
     * color fields below are built with the ColorRGBA copy constructor, so later set() calls on
     * them leave these constants unchanged.
     */
    public static final ColorRGBA DEFAULT_HAIR_COLOR = new ColorRGBA(0.298039f, 0.086275f, 0.035294f, 1.0f);
    public static final ColorRGBA DEFAULT_SKIN_COLOR = new ColorRGBA(0.631373f, 0.474510f, 0.282353f, 1.0f);

    /**
     * Assigned in onInitialize; loadAvailableClothing and onAttach read it, so both must run after
     * initialization.
     */
    private EntityData ed;

    /**
     * Empty label used only as the frame for the 3D preview; ViewListener resizes the viewport
     * whenever this label is reshaped.
     */
    private Label view;
    private GuiControlListener viewListener = new ViewListener(); 
    private TextField nameField;
    
    // Hair color controls
    private ColorRGBA hairColor = new ColorRGBA(DEFAULT_HAIR_COLOR);
    /**
     * Per-race default that the Reset button copies into hairColor; onAttach overwrites it from
     * the race's body config or from DEFAULT_HAIR_COLOR.
     */
    private ColorRGBA defaultHairColor = new ColorRGBA(DEFAULT_HAIR_COLOR);
    private ActionButton hairColorButton;
    /**
     * Background of the hair color button, built from the hairColor instance so the button shows
     * the current choice.
     */
    private QuadBackgroundComponent hairQuad;
    
    // Skin color controls
    private ColorRGBA skinColor = new ColorRGBA(DEFAULT_SKIN_COLOR);
    /**
     * Per-race default that the skin Reset button copies into skinColor; onAttach overwrites it
     * from the body config or from DEFAULT_SKIN_COLOR.
     */
    private ColorRGBA defaultSkinColor = new ColorRGBA(DEFAULT_HAIR_COLOR);
    private ActionButton skinColorButton;
    private QuadBackgroundComponent skinQuad;
    
    // Color picker helper
    private Container colorChooserPopup;
    private ColorChooser colorChooser;
    /**
     * Polled by updateLogicalState, so edits made in the chooser reach whichever color target
     * points at.
     */
    private VersionedReference<ColorRGBA> colorRef;
    /**
     * Either the hairColor or the skinColor instance, depending on which button opened the popup;
     * updateLogicalState compares it by identity to choose which component to rewrite.
     */
    private ColorRGBA target;

    // Clothing controls
    private VersionedList<Clothing> availableClothing = new VersionedList<>();
    /**
     * Handed to the character editor on save, and read item by item when the clothing is
     * repainted.
     */
    private VersionedList<Clothing> wornClothing = new VersionedList<>();
    /**
     * Found by exact display name while loading, and equipped automatically when the character
     * wears nothing.
     */
    private Clothing defaultShirt;
    private Clothing defaultShorts;
    private ListBox<Clothing> availableClothingList;
    private ListBox<Clothing> wornClothingList;
    /**
     * Holds the merged cells of every worn item; lookupCellArray also returns it to the
     * decorators.
     */
    private ClothingAccumulator clothingAccumulator = new ClothingAccumulator(32, 32, 32);
    /**
     * Raised by one on each wear or remove. Whenever it exceeds lastFab, the clothing is
     * repainted. Its value also becomes the name of the "fab" add-on, so the shape name changes
     * with it. Because it starts at 1 and lastFab starts at 0, the first updateAppearance always
     * repaints.
     */
    private long clothingVersion = 1;
    private long lastFab = 0;
    
    // Camera controls
    private InputMapper inputMapper;
    private InputHandler inputHandler = new InputHandler();
    /**
     * Radians: yaw is wrapped into [0, 2π) by InputHandler, and pitch is clamped to [minPitch,
     * maxPitch].
     */
    private float yaw = FastMath.PI/4;
    private float pitch = 0;
    private float minPitch = -0.5f;
    private float maxPitch = 0.5f;

    private String lastModelName;
    private Spatial model;
    private CharacterDecorator decorator;
    /**
     * Shared between the UI thread and the job worker; its shape name and change counters are
     * guarded by its own lock.
     */
    private ModelUpdater updater = new ModelUpdater();      

    public AppearancePage() {
        super("Appearance");
        
        // The page's next action checks the name field before anything is saved.
        setNextActions(new CheckFieldsAction());

        view = new Label("");
        // Lets the 3D viewport follow this label's size and position whenever its layout changes.
        view.getControl(GuiControl.class).addListener(viewListener);
        view.setPreferredSize(new Vector3f(400, 600, 0));
        view.setBackground(new QuadBackgroundComponent(GuiGlobals.getInstance()
                .loadTexture("Interface/old-paper-flattened.png", false, false)));
        
        // Setup our input mapper
        inputMapper = GuiGlobals.getInstance().getInputMapper();
        
        // Every style id on the form derives from the page's own element id, so styles can target
        // this page alone.
        ElementId baseId = getElementId().child("form");
        
        // Create the hidden popup for the color chooser
        colorChooserPopup = new Container(baseId.child("popup"));
        // A single popup is built once here and reused by both color buttons; only target changes
        // between uses.
        colorChooser = colorChooserPopup.addChild(new ColorChooser(baseId.child("colorChooser"), null));
        // FillMode.First on the X axis gives all spare width to the empty label added first, which
        // pushes the Ok button to the right edge.
        Container buttons = new Container(new SpringGridLayout(Axis.X, Axis.Y, FillMode.First, FillMode.None));        
        colorChooserPopup.addChild(buttons);        
        buttons.addChild(new Label(""));
        // CallMethodAction finds the method by its name string, so renaming closeColorPopup, or
        // any other method named in these actions, silently breaks its button.
        buttons.addChild(new ActionButton(new CallMethodAction("Ok", this, "closeColorPopup")));        
        // The reference starts at the model's current version, so only later chooser changes make
        // update() return true.
        colorRef = colorChooser.getModel().createReference();
        
        Container props = addChild(new Container(baseId.child("container")));

        props.addChild(new Label("Name:", baseId.child("name.label")));
        // The column constraint places the field on the same grid row as its label.
        nameField = props.addChild(new TextField("", baseId.child("value.textField")), 1);
        nameField.setPreferredWidth(200);

        // Add a demarcation
        props.addChild(new Label("  "));        
        
        props.addChild(new Label("Hair Color:", baseId.child("name.label")));
        // The button has no text; its quad background shows the color, and Reset sits in column 2
        // of the same row.
        hairColorButton = props.addChild(new ActionButton(new CallMethodAction("", this, "changeHairColor"), baseId.child("value.color.button")), 1);
        hairQuad = new QuadBackgroundComponent(hairColor);
        hairColorButton.setBackground(hairQuad);
        props.addChild(new ActionButton(new CallMethodAction("Reset", this, "resetHairColor"), baseId.child("value.button")), 2);        
        
        props.addChild(new Label("Skin Color:", baseId.child("name.label")));
        skinColorButton = props.addChild(new ActionButton(new CallMethodAction("", this, "changeSkinColor"), baseId.child("value.color.button")), 1);
        skinQuad = new QuadBackgroundComponent(skinColor);
        skinColorButton.setBackground(skinQuad);
        props.addChild(new ActionButton(new CallMethodAction("Reset", this, "resetSkinColor"), baseId.child("value.button")), 2);        
        
        // Clothing lists go here        
        addChild(new Label("Available Clothing:"));
        // Each ListBox is bound to a VersionedList, so adding to or removing from the list updates
        // the display on its own.
        availableClothingList = addChild(new ListBox<Clothing>(availableClothing));
        addChild(new ActionButton(new CallMethodAction("Wear", this, "wearClothing")));

        addChild(new Label("Worn Clothing:"));
        wornClothingList = addChild(new ListBox<Clothing>(wornClothing));
        addChild(new ActionButton(new CallMethodAction("Remove", this, "removeClothing")));
    }
    
    @Override
    protected void onInitialize( CharacterEditor ce ) {
        this.ed = getCharacterEditor().getEntityData();
    }
    
    /**
     * Returns true when the page still needs editing, which happens when the name, the skin color
     * or the hair color is missing. A null character clears the decorator and returns false. A
     * missing hair color is written at once from the current hairColor, while a missing skin color
     * is left for onAttach to fill. A new decorator is created and given to the updater only when
     * editing is needed.
     */
    @Override
    protected boolean onSetCharacter( Entity chr ) {
 
        if( chr == null ) {
            this.decorator = null;
            return false;
        }
        
        // Clothing lists are loaded before the field checks, so they are filled even when this
        // method returns false.
        loadAvailableClothing(chr);
        boolean shouldEdit = false;
        
        Name name = getBaseComponent(Name.class);
        if( name == null ) {
            shouldEdit = true;
            nameField.setText("");
        } else {
            nameField.setText(name.getName());
        }
        
        SkinColor skin = getBaseComponent(SkinColor.class);
        if( skin != null ) {
            skinColor.set(skin.getColor());
        } else {
            shouldEdit = true;
        }
        
        HairColor hair = getBaseComponent(HairColor.class);
        if( hair != null ) {
            hairColor.set(hair.getColor());
        } else {
            setComponent(new HairColor(hairColor));
            shouldEdit = true;
        }
        
        log.info("********* shouldEdit:" + shouldEdit);
 
        if( shouldEdit ) { 
            // Create a default decorator at this point, custom for the
            // appearance page
            this.decorator = CharacterDecorators.standardDecorators(getCharacterEditor().getApplication().getAssetManager(),
                                                                    this::lookupCellArray);
            this.updater.setDecorator(decorator);
        }
        
        return shouldEdit;
    }
    
    /**
     * The id is only logged; every id resolves to the same accumulated clothing cells.
     */
    protected CellArray lookupCellArray( CellArrayId id ) {
        log.info("lookupCellArray(" + id + ")");
        // For now the clothing accumulator is doing double duty
        return clothingAccumulator.getCells();
    } 
    
    @Override
    public Panel getView() {
        return view;
    }
    
    /**
     * Moves the panel's world origin right by its scaled width, then converts the result into the
     * popup GUI node's space; for example, a world x of 100, width 50 and scale 2 give x = 200
     * before the conversion.
     */
    protected Vector3f getTopRight( Panel p ) {
        Vector3f size = p.getSize();
        Vector3f scale = p.getWorldScale();
        Vector3f pos = p.getWorldTranslation().clone();
        pos.x += size.x * scale.x;
        return GuiGlobals.getInstance().getPopupState().getGuiNode().worldToLocal(pos, null);
    }

    /**
     * The world origin of a Lemur panel is its upper-left corner, so this only converts that point
     * into popup space.
     */
    protected Vector3f getTopLeft( Panel p ) {
        Vector3f pos = p.getWorldTranslation().clone();
        return GuiGlobals.getInstance().getPopupState().getGuiNode().worldToLocal(pos, null);
    }
                    
    /**
     * Copies the default into hairColor in place rather than replacing it, so target and the
     * button quad keep pointing at the same instance; then rewrites the component and queues a
     * preview refresh.
     */
    protected void resetHairColor() {
        hairColor.set(defaultHairColor);
        updateHairColor();
        updateAppearance(false);
    }
 
    /**
     * Anchors the popup at the button's upper-left corner and loads the chooser with the current
     * color; the per-frame poll then applies each change.
     */
    protected void changeHairColor() {
        Vector3f pos = getTopLeft(hairColorButton);
        colorChooserPopup.setLocalTranslation(pos);
        this.target = hairColor;
        colorChooser.setColor(target);
        GuiGlobals.getInstance().getPopupState().showPopup(colorChooserPopup);
    }
    
    protected void resetSkinColor() {
        skinColor.set(defaultSkinColor);
        updateSkinColor();
        updateAppearance(false);
    }
 
    protected void changeSkinColor() {
        Vector3f pos = getTopLeft(skinColorButton);
        colorChooserPopup.setLocalTranslation(pos);
        this.target = skinColor;
        colorChooser.setColor(target);
        GuiGlobals.getInstance().getPopupState().showPopup(colorChooserPopup);
    }
    
    /**
     * The chosen color has already been applied by updateLogicalState, so closing only needs to
     * detach the popup.
     */
    protected void closeColorPopup() {
        colorChooserPopup.removeFromParent(); 
    }
    
    /**
     * Runs on the UI thread every frame, which makes it the single place where chooser edits and
     * clothing changes become preview refreshes.
     */
    @Override
    public void updateLogicalState( float tpf ) {
 
        // The UI thread
        boolean appearanceChanged = false;        
        // update() returns true once per change to the chooser model and then records that version
        // as seen.
        if( colorRef.update() ) {
            target.set(colorRef.get());
            if( target == hairColor ) {
                updateHairColor();
            } else if( target == skinColor ) {               
                updateSkinColor();
            }
            appearanceChanged = true;
        }
    
        // updateAppearance moves lastFab up to clothingVersion, so one clothing change triggers
        // exactly one repaint.
        if( appearanceChanged || clothingVersion > lastFab ) {
            updateAppearance(false);
        }
    }            
    
    /**
     * Skips the write when the stored color already equals hairColor, so repeated polls with an
     * unchanged color create no new component.
     */
    protected void updateHairColor() {
        HairColor existing = getComponent(HairColor.class);
        if( existing != null && Objects.equals(existing.getColor(), hairColor) ) {
            // No need to update
            return;
        }            
        setComponent(new HairColor(hairColor));   
    }
 
    /**
     * Same rule as updateHairColor, applied to the skin color.
     */
    protected void updateSkinColor() {
        SkinColor existing = getComponent(SkinColor.class);
        if( existing != null && Objects.equals(existing.getColor(), skinColor) ) {
            // No need to update
            return;
        }            
        setComponent(new SkinColor(skinColor));   
    }
    
    /**
     * Requires a Race component, because race.getTypeName is called without a null check; the
     * first body config for that race type supplies the defaults.
     */
    @Override
    protected void onAttach() {
        log.info("onAttach()");
        
        // Update the defaults
        Race race = getComponent(Race.class);
        String raceId = race.getTypeName(ed);
        BodyConfig config = getCharacterEditor().getBodyConfigs().getFirst(raceId);
        if( config != null ) {
            defaultSkinColor.set(config.getSkinColor());
            defaultHairColor.set(config.getHairColor());
        } else {
            defaultSkinColor.set(DEFAULT_SKIN_COLOR);
            defaultHairColor.set(DEFAULT_HAIR_COLOR);
        }        
        
        // Colors are filled in only when the component is missing, so colors that were already
        // chosen survive a re-attach.
        SkinColor skin = getBaseComponent(SkinColor.class);
        if( skin == null ) {
            skinColor.set(defaultSkinColor);
            setComponent(new SkinColor(skinColor));
        }
        
        HairColor hair = getBaseComponent(HairColor.class);
        if( hair == null ) {
            hairColor.set(defaultHairColor);
            setComponent(new HairColor(hairColor));
        }
        
        // Update the preview view
        updateAppearance(true);
                
        // Activate 3D rendering and listen for input events
        
        getCharacterEditor().openViewport();
        // The input group and the analog listener are registered together here and removed
        // together in onDetach, which keeps them paired.
        inputMapper.activateGroup(CharacterEditorFunctions.GROUP);
        inputMapper.addAnalogListener(inputHandler, 
                                      CharacterEditorFunctions.F_PAN,
                                      CharacterEditorFunctions.F_CRANE,
                                      CharacterEditorFunctions.F_ZOOM);        
    }
    
    @Override
    protected void onDetach() {
        log.info("onDetach()");
        
        // Potentially close the viewport
        getCharacterEditor().closeViewport();
        
        inputMapper.deactivateGroup(CharacterEditorFunctions.GROUP);
        inputMapper.removeAnalogListener(inputHandler, 
                                         CharacterEditorFunctions.F_PAN,
                                         CharacterEditorFunctions.F_CRANE,
                                         CharacterEditorFunctions.F_ZOOM);
    }              

    /**
     * Builds rot = pitchRotation * yawRotation. The model is therefore spun about its vertical
     * axis first and tilted about X afterwards, so the tilt stays in view space whatever the yaw.
     */
    protected void updateRotation( Spatial model ) {
        if( model == null )
            return;
        Quaternion rot = new Quaternion().fromAngles(pitch, 0, 0);
        rot.multLocal(new Quaternion().fromAngles(0, yaw, 0));
        model.setLocalRotation(rot);
    }

    /**
     * With now set, both updater phases run at once on the calling thread. Otherwise a job is
     * queued only if the shape name changed and no job is already running.
     */
    protected void updateAppearance( boolean now ) {
    
        // Will need to update the character shape to match the appearance.
        // Could either re-request shape name or do it ourselves based on 
        // the last known shape name.
        EntityComponent[] components = new EntityComponent[] { 
                                            getComponent(Race.class),
                                            getComponent(HairColor.class), 
                                            getComponent(SkinColor.class) };
                                             
        // The base shape id depends only on race, hair color and skin color; clothing is added
        // separately through the fab add-on.
        String shapeId 
            = getCharacterEditor().getCharacterSession().getCharacterPreviewShapeId(components);
        
        ShapeName name = ShapeName.parse(shapeId);
        
        log.info("shapeName before:" + name);
        
        // The repaint has to happen before the updater runs, because decorator.apply reads the
        // accumulator through lookupCellArray.
        if( clothingVersion > lastFab ) {
            repaintClothing();
            lastFab = clothingVersion;
        }
        
        // Swap out any existing fabric add-on for one matching the
        // current clothing version.
        ShapeName existing = name.findAddOnType("fab");
        name.getAddOns().remove(existing);
        
        // For example, clothingVersion 3 gives a fab add-on named "3". The shape name then differs
        // from the previous one, so setShapeName records a change.
        ShapeName fabric = new ShapeName("fab", String.valueOf(clothingVersion));
        name.getAddOns().add(fabric);
        log.info("Replaced:" + existing + " with:" + fabric);
        
        log.info("shapeName after:" + name);
        
        if( updater != null ) {
            updater.setShapeName(name);
        }
        
        if( now ) {
            updater.runOnWorker();
            updater.runOnUpdate();
        } else {
            updater.enqueueIfNeeded();
        }        
    }
      
    /**
     * Fills availableClothing with every clothing entity parented to the world entity. Items
     * already parented to the character are then moved to the worn list. When nothing is worn, the
     * default shirt and shorts are equipped. Finally the available list is sorted.
     */
    protected void loadAvailableClothing( Entity character ) {
 
        // We should never have to reset the clothing lists because
        // AppearancePage only ever has one character associated... but
        // it doesn't hurt for the ListBox to make sure all is well
 
        log.info("loadAvailableClothing(" + character + ")");
 
        availableClothing.clear();
        wornClothing.clear();
 
        EntityId worldEntity = getCharacterEditor().getWorldEntity();
        log.info("worldEntity:" + worldEntity);
        // Load the standard clothes for now
        ComponentFilter<ClothingInfo> filter 
                = Filters.fieldEquals(ClothingInfo.class, "parent", worldEntity);
        // Only entities that carry every listed component are returned, and any entry for which
        // Clothing.create returns null is skipped.
        for( EntityId entity : ed.findEntities(filter, ClothingInfo.class, 
                                                       ObjectName.class, ShapeInfo.class) ) {
            log.info("  found:" + entity);
            Clothing clothing = Clothing.create(ed, entity);
            if( clothing == null ) {
                continue;
            }
            log.info("    clothing:" + clothing.fullToString());
            
            String name = clothing.getName();
            if( "Burlap Shirt".equals(name) ) { 
                defaultShirt = clothing;
            } else if( "Burlap Shorts".equals(name) ) {
                defaultShorts = clothing;
            }
            availableClothing.add(clothing);
        }
 
        // A new character has no entity id yet, so it cannot own worn clothing.
        if( character.getId() != null ) { // null in the case of a new character
            // Find all of the worn-by clothes for this character
            filter = Filters.fieldEquals(ClothingInfo.class, "parent", character.getId());
            for( EntityId entity : ed.findEntities(filter, ClothingInfo.class, 
                                                       ObjectName.class, 
                                                       ShapeInfo.class,
                                                       WornBy.class) ) {
                Clothing clothing = Clothing.create(ed, entity);
                log.info("Already wearing:" + clothing.fullToString());            
                availableClothing.remove(clothing);
                wornClothing.add(clothing);
            }
        }
            
        // If the worn list is empty then we want to auto-equip the default
        // shirt and shorts... if we've got them.
        if( wornClothing.isEmpty() ) {
            if( defaultShirt != null ) {
                wornClothing.add(defaultShirt);
                availableClothing.remove(defaultShirt);
            }
            if( defaultShorts != null ) {
                wornClothing.add(defaultShorts);
                availableClothing.remove(defaultShorts);
            }
        }
                
        // Sorting by toString keeps the list alphabetical by display text. removeClothing uses the
        // same comparator.
        Collections.sort(availableClothing, (o1, o2)->{
            return o1.toString().compareTo(o2.toString());
        } );   
        
        // Debug info about what was found
        log.info("Available:");
        for( Clothing c : availableClothing ) {
            log.info("   " + c.fullToString());
        }
    }
 
    /**
     * Does nothing without a selection. Removing an item keeps the available list sorted, so no
     * re-sort is needed here. The version bump makes the next frame repaint the clothing and
     * rebuild the model.
     */
    protected void wearClothing() {
        Clothing clothing = availableClothingList.getSelectedItem();
        if( clothing == null ) {
            return;
        }
        wornClothing.add(clothing);
        availableClothing.remove(clothing);
        clothingVersion++;
    }
 
    /**
     * add() appends to the end of the list, so the available list is sorted again to restore
     * alphabetical order.
     */
    protected void removeClothing() {
        Clothing clothing = wornClothingList.getSelectedItem();
        if( clothing == null ) {
            return;
        }
        availableClothing.add(clothing);
        wornClothing.remove(clothing);
        Collections.sort(availableClothing, (o1, o2)->{
            return o1.toString().compareTo(o2.toString());
        } );
        clothingVersion++;
    }
 
    /**
     * Clears the accumulator, then, for each worn item, parses the name part of its shape name as
     * a CellArrayId, loads those cells from the data session and adds them, in worn-list order.
     */
    protected void repaintClothing() {
        
        log.info("repaintClothing()");
        
        // Dumb simple for now, just clear and repopulate
        clothingAccumulator.clear();
        
        // Accumulate all the clothes parts.
        for( Clothing c : wornClothing ) {
        
            ShapeName shape = ShapeName.parse(c.getShapeName());
            if( log.isTraceEnabled() )
                log.trace("  shape:" + shape);
                
            CellArrayId cellArrayId = CellArrayId.fromString(shape.getName());
            if( log.isTraceEnabled() )
                log.trace("  id:" + cellArrayId);

            CellArray cells = getDataSession().getCellArray(cellArrayId);
            if( log.isTraceEnabled() )
                log.trace("  cells:" + cells);            
            clothingAccumulator.addCells(cells);    
        }
    }
        
    /**
     * A two-phase Job: runOnWorker loads or clones and decorates the model off the render thread,
     * and runOnUpdate swaps it into the viewport root. changeCount counts requested changes, and
     * changeCountRef records the count the worker last started from. The working flag keeps at
     * most one job queued, and the update phase queues another pass if more changes arrived
     * meanwhile.
     */
    protected class ModelUpdater implements Job {
    
        private ShapeName shapeName;
        private CharacterDecorator decorator;
        
        private int changeCount;
        private int changeCountRef;
        private boolean working;
        private Spatial currentModel;
        private String lastModelName;
        /**
         * Volatile because the worker thread writes it and the update thread reads it.
         */
        private volatile Spatial newModel;
        
        public ModelUpdater() {
        }
        
        public Spatial getModel() {
            return currentModel;
        }
        
        public void setDecorator( CharacterDecorator decorator ) {
            this.decorator = decorator;
            // Raising the count makes the next enqueueIfNeeded rebuild the model with the new
            // decorator.
            this.changeCount++;            
        }
        
        public synchronized void setShapeName( ShapeName shapeName ) {
            log.info("ModelUpdater.setShapeName(" + shapeName + ")");
            // An equal name is ignored, so repeated refreshes with an unchanged appearance never
            // rebuild the model.
            if( Objects.equals(this.shapeName, shapeName) ) {
                return;
            }
            this.shapeName = shapeName;
            this.changeCount++;
        }

        /**
         * A job is queued only when none is running and changeCount has moved past the last
         * snapshot.
         */
        public synchronized void enqueueIfNeeded() {
            if( working ) {
                // Don't bother
                return;
            }
            if( changeCount <= changeCountRef ) {
                // No changes
                return;
            }
            working = true;
            getCharacterEditor().getJobState().execute(this, -1);            
        }
        
        public void runOnWorker() {
            ShapeName name;
            Spatial oldModel;
            // The inputs are snapshotted under the lock, so setters can keep changing them during
            // the slow load; any change that comes later raises changeCount above changeCountRef
            // and causes another pass.
            synchronized( this ) {
                name = shapeName;
                oldModel = currentModel;
                changeCountRef = changeCount;
            }
            
            if( decorator == null || name == null ) {
                // Nothing we could do.  Note that nothing is removed
                // on this path either.
                return;
            }
    
            // A disk load happens only when the asset name differs from the last one loaded, or
            // when no model exists yet. Otherwise the current model is deep-cloned with its
            // materials, so decorating the copy leaves the displayed model untouched.
            String assetName = name.getFullName() + ".j3o";
            if( oldModel == null || !Objects.equals(lastModelName, assetName) ) {
                log.info("Loading model:" + assetName);
                newModel = getCharacterEditor().getApplication().getAssetManager().loadModel(assetName);
                lastModelName = assetName;
                // Only freshly loaded models are visited here; clones already carry the adjusted
                // materials.
                fixLocalLighting(newModel);
            } else {                
                if( oldModel != null ) {
                    // Same asset as before, so reuse a clone instead of loading
                    newModel = oldModel.clone(true);
                }
            }
            
            // Every new model, whether loaded or cloned, is decorated with the snapshotted shape
            // name.
            decorator.setSpatial(newModel);
            decorator.setShapeName(name);
            decorator.apply();                     
        }
        
        /**
         * Runs on the update thread. It detaches the previous model, attaches the new one under
         * the viewport root and applies the current yaw and pitch, so a rebuilt model keeps the
         * user's view angle.
         */
        public double runOnUpdate() {
            if( newModel == null ) {
                return 0;
            }
            
            if( currentModel != null ) {
                currentModel.removeFromParent();
            }
            currentModel = newModel;
            
            // For now, the lighting is global but everything is forced to 
            // be black in the model creation.  This is not ideal.
            
            getCharacterEditor().getViewportRoot().attachChild(currentModel);
            
            // Reset the rotation
            updateRotation(currentModel);

            // The flag is cleared and the counters checked in one locked step, so a change made
            // during this pass is never missed.
            synchronized( this ) {
                working = false;
                enqueueIfNeeded();                
            }             
            
            // Note:  we never return a non-zero result, which means
            // that the mechanism to only spend so much time each frame on
            // updates isn't firing.
            return 0;
        }
    }
 
    /**
     * Visits every geometry and sets LocalLighting to black only on materials whose definition
     * declares that parameter; setting a parameter a definition lacks makes jME throw.
     */
    protected static void fixLocalLighting( Spatial spatial ) {
        // Force the local lighting of all materials to black
        final ColorRGBA localLighting = new ColorRGBA(0, 0, 0, 1);
        spatial.depthFirstTraversal(new SceneGraphVisitorAdapter() {
            @Override
            public void visit( Geometry geom ) {
                Material mat = geom.getMaterial();
                log.info("geom:" + geom.getName() + " ------- mat:" + mat.getName());
                if( mat.getMaterialDef().getMaterialParam("LocalLighting") != null ) {
                    mat.setColor("LocalLighting", localLighting);
                }
            }
        });    
    }
 
    /**
     * Every reshape of the view label resizes the 3D viewport to match it.
     */
    private class ViewListener extends AbstractGuiControlListener {
        @Override
        public void reshape( GuiControl source, Vector3f pos, Vector3f size ) {
            log.info("reshape(" + pos + ", " + size + ")");
            getCharacterEditor().resizeViewport(view);
        }
    }
 
    /**
     * Only the analog listener is registered in onAttach, so valueActive does all the work and
     * scales each input by tpf.
     */
    private class InputHandler implements AnalogFunctionListener, StateFunctionListener {

        @Override
        public void valueChanged( FunctionId func, InputState value, double tpf ) {
            // Nothing... we want to mainly respond to valueActive()
        }

        @Override
        public void valueActive( FunctionId func, double value, double tpf ) {
            if( func == CharacterEditorFunctions.F_PAN ) {
                // Example: yaw 0.1, value 1 and tpf 0.2 give -0.1, which wraps to about 6.18.
                yaw += -value * tpf;
                if( yaw < 0 ) {
                    yaw += FastMath.TWO_PI;
                } else if( yaw >= FastMath.TWO_PI ) {
                    yaw -= FastMath.TWO_PI;
                }
                updateRotation(updater.getModel());
            } else if( func == CharacterEditorFunctions.F_CRANE ) {
                // Example: pitch 0.45, value 1 and tpf 0.1 give 0.55, which is clamped to 0.5.
                pitch += value * tpf;
                if( pitch < minPitch ) {
                    pitch = minPitch;
                } else if( pitch > maxPitch ) {
                    pitch = maxPitch;
                } 
                updateRotation(updater.getModel());
            } else {
                log.info("unhandled id:" + func);
            }
        }
    }
 
    /**
     * A name that is blank after trimming shows a popup and stops. Otherwise the Name component is
     * set before saveCharacter runs, so the saved character includes it, and then the worn list is
     * stored, the character is saved and the editor advances.
     */
    protected class CheckFieldsAction extends EmptyAction {
    
        public CheckFieldsAction() {
            super("Save and Continue");
        }
        
        @Override
        public void execute( Button source ) {
            String name = nameField.getText().trim();
            if( name.length() == 0 ) {                        
                getCharacterEditor().showPopupMessage("Unable To Save", "Please enter a character name.");
                return;
            }
            setComponent(new Name(name));
            
            // Store the new clothes down in the character editor.
            getCharacterEditor().setWorn(wornClothing);

            // At this point, we can save and move on to the next page
            getCharacterEditor().saveCharacter(); 
            getCharacterEditor().nextPage();
        }
    }
}
