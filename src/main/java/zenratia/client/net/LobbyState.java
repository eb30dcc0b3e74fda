/*
 * Drives the lobby screen, where the player lists, creates, edits, deletes and saves characters
 * and then enters the world. The state is built disabled. setPlayer must run before it is enabled,
 * because onEnable() builds the character container from the entity data and player that setPlayer
 * stores. initialize() builds the window, the editor and the loading tips. onEnable() shows the
 * window as a modal popup, starts the live character list, sends the locale, initializes the
 * editor and, in single player, starts preloading a new world. Each update feeds list changes and
 * selection changes into the editor. play() triggers the state machine, opens the progress view,
 * and runs a WorldPreloader whose result either attaches a GameSessionState or triggers "failure".
 */
package zenratia.client.net;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityCriteria;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.EmptyAction;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.OptionPanelState;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.DynamicInsetsComponent;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedList;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.lemur.value.DefaultValueRenderer;
import com.simsilica.mworld.World;
import com.simsilica.progress.ProgressTracker;
import com.simsilica.progress.ProgressTrackers;
import com.simsilica.thread.Job;
import com.simsilica.thread.JobState;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import zenratia.client.GameSessionState;
import zenratia.client.GuiState;
import zenratia.client.ProgressState;
import zenratia.client.net.character.CharacterEditor;
import zenratia.client.net.character.CharacterViewState;
import zenratia.client.net.character.Clothing;
import zenratia.client.net.character.MapEntity;
import zenratia.client.sound.SoundState;
import zenratia.client.ui.CreditsState;
import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;
import zenratia.es.ObjectTypeInfo;
import zenratia.es.WornBy;
import zenratia.fabric.FabricConfig;
import zenratia.fabric.ShapeConfig;
import zenratia.net.AccountSession;
import zenratia.net.CharacterSession;
import zenratia.net.DataSession;
import zenratia.world.WorldInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobbyState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(LobbyState.class);

    // true to use an embedded server
    private boolean singlePlayer;

    /**
     * The lobby fires the "play", "failure" and "exit" triggers on this machine.
     */
    private StateMachine<String, String> fsm;

    private Container window;
    private Container charMgr;
    private ListBox<Entity> characterList;
    /**
     * Polled in update() to notice when the list selection changes.
     */
    private VersionedReference<Integer> selectedCharRef;
    private Label worldName;
    private World world;
    private WorldInfo worldInfo;

    private EntityData ed;
    private EntityId player;
    private EntityId worldEntity;
    private CharacterContainer charContainer;
    /**
     * A list of character entities kept sorted by name. CharacterContainer fills it, and the
     * ListBox displays it.
     */
    private VersionedList<Entity> characters = new VersionedList<>();

    private CharacterEditor editor;
    private CreditsState blurbs;
    private CharacterViewState viewState;

    public LobbyState( WorldInfo worldInfo, boolean singlePlayer, StateMachine<String, String> fsm ) {
        this(singlePlayer, fsm);
        this.worldInfo = worldInfo;
    }

    public LobbyState( boolean singlePlayer, StateMachine<String, String> fsm ) {
        this.fsm = fsm;
        this.singlePlayer = singlePlayer;

        // Make sure we start disabled
        this.setEnabled(false);
    }

    /**
     * Fetched from ConnectionState on every call, not taken from the cached ed field.
     */
    public EntityData getEntityData() {
        return getState(ConnectionState.class).getEntityData();
    }

    public CharacterViewState getViewState() {
        return viewState;
    }

    public JobState getJobState() {
        return getState(JobState.class);
    }

    public EntityId getWorldEntity() {
        return worldEntity;
    }

    protected void play( Entity character ) {
        log.info("play(" + character + ")");

        // The state machine receives only the character's id.
        fsm.trigger("play", character.getId());

        SoundState sounds = getState(SoundState.class);
        // The loading music is started only if it is not already playing, so it does not restart.
        if( !sounds.isPlaying("Loading Music") ) {
            sounds.playMusic("Loading Music", 1.0f);
        }
        startBlurbs();

        // Open the progress view
        final String mainProgress = "Entering world...";

        // Only show info for threads that are tracking the main progress
        getState(ProgressState.class).setMainThreadFilter((Thread t)->{
            ProgressTrackers.ThreadTrackers trackers = ProgressTrackers.getThreadTrackers(t);
            log.info("trackers:" + trackers);
            for( ProgressTracker tracker : trackers ) {
                log.info("Checking:" + tracker.getName() + " against:" + mainProgress);
                if( mainProgress.equals(tracker.getName()) ) {
                    return true;
                }
            }
            return false;
        });
        getState(ProgressState.class).openView(this, mainProgress);

        // Show a splash image while loading
        getState(ProgressState.class).setSplash("Splash/loading1.jpg");

        // Set up the preloader
        WorldPreloader preloader = new WorldPreloader(character.getId(), getState(ConnectionState.class));
        // A null error means the preload succeeded. Any other value rolls back the tips and the
        // progress view and reports the failure to the state machine.
        preloader.onDone((error)->{

            // Called when the preloader is done
            if( error != null ) {
                stopBlurbs();
                getState(ProgressState.class).releaseView(this);
                fsm.trigger("failure", error);
                return;
            }
            log.info("Starting real game session...");
            sounds.stopAll(5.0f);
            // The new session takes over the finished preloader.
            getStateManager().attach(new GameSessionState(preloader, singlePlayer));

            // Give the new world a few moments before dropping loading view.
            getApplication().enqueue(()->{
                // With left = 3, each call enqueues the next one (3, then 2, then 1, then 0), so
                // the view is released only after four enqueue hops.
                closeProgressView(3);
            });
        });

        // Execute the preloader job
        getState(JobState.class).execute(preloader, 0);
    }

    /**
     * Only single-player games have a local WorldManager to preload from. Multiplayer returns at
     * once.
     */
    protected void preloadNewWorld() {
        if( !singlePlayer ) {
            return;
        }

        // Passing false makes getState return null instead of failing when no host state is
        // attached.
        HostedGameState host = getState(HostedGameState.class, false);
        if( host == null ) {
            log.warn("Cannot preload new world without a HostedGameState.");
            return;
        }

        NewWorldPreloader loader = new NewWorldPreloader(host.getWorldManager());

        // Explicitly execute on the backgroundWorkers state
        getState("backgroundWorkers", JobState.class).execute(new Job() {
                @Override
                public void runOnWorker()  {
                    loader.run();
                }

                @Override
                public double runOnUpdate()   {
                    return 0;
                }
            }, 1);
    }

    protected void closeProgressView( int left ) {
        log.info("closeProgressView(" + left + ")");
        if( left > 0 ) {
            getApplication().enqueue(()->{
                closeProgressView(left-1);
            });
            return;
        }

        getState(ProgressState.class).releaseView(this);
        getState(ProgressState.class).setMainThreadFilter(null);
        stopBlurbs();
    }

    protected void startBlurbs() {

        // Checking first keeps the tips state from being attached twice when play() runs again.
        if( getStateManager().hasState(blurbs) ) {
            // Already running
            return;
        }
        getStateManager().attach(blurbs);
    }

    protected void stopBlurbs() {
        getStateManager().detach(blurbs);
    }

    protected void exit() {
        log.info("exit");
        fsm.trigger("exit");
    }

    protected void createCharacter() {
        log.info("createCharacter()");
        // An empty MapEntity has a null id, which saveCharacter() takes as a new character to
        // create.
        editor.setCharacter(new MapEntity());
        updateListVisibility();
    }

    /**
     * Only logs the call.
     */
    protected void doCreateCharacter() {
        log.info("doCreateCharacter()");
    }

    public void setPlayer( String userId ) {
        this.ed = getState(ConnectionState.class).getEntityData();
        this.world = getState(ConnectionState.class, true).getService(World.class);
        // Finds the player entity whose Name component equals userId. If none is found, player
        // stays null and the exception follows.
        ComponentFilter<Name> filter = Filters.fieldEquals(Name.class, "name", userId);
        setPlayer(ed.findEntity(filter, Name.class));
        if( player == null ) {
            throw new IllegalArgumentException("Player not found:" + userId);
        }
    }

    public void setPlayer( EntityId player ) {
        log.info("setPlayer(" + player + ")");
        this.ed = getState(ConnectionState.class).getEntityData();
        this.world = getState(ConnectionState.class, true).getService(World.class);

        this.player = player;

        updateInfo();
    }

    protected void updateInfo() {
        // Fetch the world entity which will be returned by the session
        AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
        this.worldEntity = account.getWorldEntity();

        // Look up the world's name in the background and show it
        getState(JobState.class).execute(new Job() {
                private Name name;

                public void runOnWorker() {
                    name = ed.getComponent(worldEntity, Name.class);
                }

                public double runOnUpdate() {
                    worldName.setText("World: " + name.getName());
                    return 0;
                }
            });
    }

    @Override
    protected void initialize( Application app ) {

        // Attached here and detached in cleanup(), so it lives exactly as long as this state is
        // initialized.
        viewState = new CharacterViewState();
        app.getStateManager().attach(viewState);

        this.window = new Container(new BorderLayout(), new ElementId("window"));

        // Children stack along Y. FillMode.Last gives any spare height to the last child.
        charMgr = new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even));
        window.addChild(charMgr, BorderLayout.Position.West);
        // CallMethodAction calls a method by its name, so renaming createCharacter, exit,
        // cancelEdit or moveToTrash breaks the buttons and dialogs that name them.
        charMgr.addChild(new ActionButton(new CallMethodAction(this, "createCharacter")));
        charMgr.addChild(new ActionButton(new CallMethodAction(this, "exit")));
        this.characterList = charMgr.addChild(new ListBox<Entity>(characters));
        characterList.setVisibleItems(10);
        characterList.setCellRenderer(new CharacterRenderer());
        this.selectedCharRef = characterList.getSelectionModel().createSelectionReference();

        // An empty label added last, so it takes the spare height and the buttons and list stay at
        // the top.
        charMgr.addChild(new Label(""));

        this.worldName = window.addChild(new Label("World Name", new ElementId("window.title")), BorderLayout.Position.North);
        worldName.setTextHAlignment(HAlignment.Center);

        // Make the window cover at least 90% of the screen
        Vector2f size = getState(GuiState.class).getGuiSize();
        Vector3f pref = window.getPreferredSize().clone();
        // The window is at least 90% of the GUI size. For example, a 1280x720 GUI gives a minimum
        // of 1152x648, while a larger preferred size is kept.
        pref.x = Math.max(size.x * 0.9f, pref.x);
        pref.y = Math.max(size.y * 0.9f, pref.y);
        window.setPreferredSize(pref);

        editor = new CharacterEditor(this);
        editor.setInsetsComponent(new DynamicInsetsComponent(0, 0.5f, 0, 0.5f));
        window.addChild(editor, BorderLayout.Position.Center);

        blurbs = new CreditsState();
        String[] messages = new String[] {
            "When entering a new world for the first time\n" +
            "loading can take a while.",
    
            "Town and village placement is purely random and not finalized.",

            "The frequency of points of interest is overly chaotic\n" +
            "...and placement is sometimes just weird.",

            "For a new world, it may take a while before far generation settles\n" +
            "and the game may feel sluggish during that time.",

            "While playing, additional far-generation progress will be shown in the lower right corner.",

            "Thanks for playing the game!!!",

            "Thanks for waiting for the world generation to complete."
        };

        // Shuffle the tips from the second to the second to last
        // so that loading can make sense while still having a random beginning
        // and ending.
        List<String> list = Arrays.asList(messages);
        // Arrays.asList is backed by the messages array, and subList is a view of it, so the
        // shuffle reorders messages itself. Only the first and last tips stay in place.
        List<String> sublist = list.subList(1, messages.length - 1);
        Collections.shuffle(sublist);
        double duration = 9;
        double nextTime = 1;
        for( String s : messages ) {
            // Each tip gets a 9-second slot, starting at 1 second: 1–10, then 10–19, and so on,
            // with the seventh tip at 55–64.
            blurbs.addCredit(s, nextTime, nextTime + duration, 0.5, 0.1);
            nextTime += duration;
        }
    }

    @Override
    protected void cleanup( Application app ) {
        app.getStateManager().detach(viewState);
    }

    @Override
    protected void onEnable() {

        // Ensure the fabric files are loaded
        FabricConfig.loadAssets(getApplication().getAssetManager());
        ShapeConfig.loadAssets(getApplication().getAssetManager());

        GuiState gui = getState(GuiState.class);
        gui.center(window);

        // Show the window as a modal popup
        GuiGlobals.getInstance().getPopupState().showModalPopup(window);

        // Setup the character container (updating char list)
        charContainer = new CharacterContainer(ed, player);
        charContainer.start();

        // Use the client's current locale as the locale for the player.
        Locale locale = Locale.getDefault();
        log.info("Current locale:" + locale);
        DataSession dataSession = getState(ConnectionState.class, true).getService(DataSession.class);
        // Only the country part of the default locale is sent, for example "US" for en_US.
        dataSession.setLocale(locale.getCountry());

        // Now init the editor
        CharacterSession charSession = getState(ConnectionState.class, true).getService(CharacterSession.class);
        editor.initialize(charSession, dataSession);

        // Start preloading a new world
        preloadNewWorld();
    }

    @Override
    public void update( float tpf ) {
        // Update the charContainer so we always have an
        // up to date list of characters
        charContainer.update();
        if( selectedCharRef.update() ) {
            Entity ent = characterList.getSelectedItem();
            if( ent != null ) {
                // The editor gets a MapEntity built from the selected entity. A cleared selection
                // empties the editor instead.
                editor.setCharacter(new MapEntity(ent));
            } else {
                editor.setCharacter(null);
            }
            updateListVisibility();
        }
    }

    @Override
    protected void onDisable() {
        // Removing the window from its parent also takes down the modal popup shown in onEnable().
        window.removeFromParent();
        charContainer.stop();
    }

    public void checkCancelEdit( String message ) {
        getState(OptionPanelState.class).show("Really cancel?", message, new Action[] { new CallMethodAction("Yes", this, "cancelEdit"),
                                                                    new EmptyAction("No"), new EmptyAction("Cancel") });
    }

    public void showPopupMessage( String title, String message ) {
        getState(OptionPanelState.class).show(title, message, new Action[] { new EmptyAction("Ok") });
    }

    public void cancelEdit() {
        log.info("Cancel edit");

        // Clearing the selection also bumps selectedCharRef, so the next update repeats the null
        // editor and visibility steps.
        characterList.getSelectionModel().clear();
        editor.setCharacter(null);
        updateListVisibility();
    }

    public void promptMoveToTrash() {
        // An unsaved new character has no id, so there is nothing on the server to trash.
        if( editor.getCharacter() == null || editor.getCharacter().getId() == null ) {
            // We're creating a new character so we can just discard the data.
            return;
        }
        Name name = editor.getCharacter().get(Name.class);
        String charName = name == null ? "Unknown" : name.getName();

        OptionPanelState options = getState(OptionPanelState.class);
        options.show("Deleta Character?", String.format("Really delete '%s'?", charName),
                     new Action[] { new CallMethodAction("Yes", this, "moveToTrash"),
                                    new EmptyAction("No"),
                                    new EmptyAction("Cancel")
                     });
    }

    /**
     * Runs the "moveToTrash" character action with the character as both the actor and the target.
     * The list entry goes away later, when the container reports the removal.
     */
    protected void moveToTrash() {
        CharacterSession session = getState(ConnectionState.class).getService(CharacterSession.class);
        EntityId id = editor.getCharacter().getId();
        session.runCharacterAction(id, id, "moveToTrash");

        // Deselect immediately so that the user isn't sitting there
        // waiting on the proper removal notification to be delivered
        // before we clear the editor.
        characterList.getSelectionModel().clear();
    }

    public void saveEditAndPlay() {
        // Saving first gives a new character its id before play() sends that id to the state
        // machine.
        saveCharacter();
        play(editor.getCharacter());
    }

    public void saveCharacter() {
        // First update the character
        MapEntity newChar = editor.getCharacter();
        CharacterSession session = getState(ConnectionState.class).getService(CharacterSession.class);
        // A null id means the character is new: it is created from its Name and components, and
        // the returned id is written back.
        if( newChar.getId() == null ) {
            Name charName = newChar.get(Name.class);

            EntityId characterId = session.createCharacter(charName.getName(), newChar.getComponents());
            newChar.setId(characterId);
        } else {
            session.updateCharacter(newChar.getId(), newChar.getComponents());
        }

        // Now wear the selected clothes using character actions.
        List<Clothing> worn = editor.getWorn();
        if( !worn.isEmpty() ) {
            log.info("Wearing clothes:" + editor.getWorn());

            // Collect all of the clothing currently in this character's inventory,
            // removing anything that is currently worn.
            Map<Clothing, EntityId> available = new HashMap<>();
            // Matches the clothing whose ClothingInfo parent is this character. Only entities that
            // also carry ObjectName and ShapeInfo are returned.
            ComponentFilter<ClothingInfo> filter = Filters.fieldEquals(ClothingInfo.class, "parent", newChar.getId());
            for( EntityId id : ed.findEntities(filter, ClothingInfo.class, ObjectName.class, ShapeInfo.class) ) {

                Clothing check = Clothing.create(ed, id);
                if( check == null ) {
                    continue;
                }
                log.info("player clothing:" + id + "  clothing:" + check);

                WornBy wornBy = ed.getComponent(id, WornBy.class);
                // Clothing with a WornBy layer of 0 or more counts as worn and is removed first,
                // so the Wear pass starts with nothing on.
                if( wornBy != null && wornBy.getLayer() >= 0 ) {
                    // remove it
                    log.info("  unwearing:" + check);
                    session.runCharacterAction(newChar.getId(), id, "Remove");
                }
                log.info("  should wear?" + worn.contains(check));
                // If two entities map to equal Clothing keys, the later id replaces the earlier
                // one.
                available.put(check, id);
            }

            // Go through the list of worn clothes and find
            // an existing instance for each.
            for( Clothing c : worn ) {
                EntityId entityId = available.get(c);
                // A chosen piece with no matching item in the inventory is logged and skipped.
                if( entityId == null ) {
                    log.warn("Cannot find entity for:" + c);
                    continue;
                }
                // Wear it
                session.runCharacterAction(newChar.getId(), entityId, "Wear");
            }
        }
    }

    protected void updateListVisibility() {
        // The character list shows only while the editor is read-only. The parent checks keep it
        // from being added or removed twice.
        if( editor.isReadOnly() && charMgr.getParent() == null ) {
            window.addChild(charMgr, BorderLayout.Position.West);
        } else if( !editor.isReadOnly() && charMgr.getParent() != null ) {
            window.removeChild(charMgr);
        }
    }

    private class EntityNameComparator implements Comparator<Entity> {
        @Override
        public int compare( Entity e1, Entity e2 ) {
            // Every entity reaching this comparator has a Name, because CharacterContainer's
            // criteria require the Name component.
            String n1 = e1.get(Name.class).getName();
            String n2 = e2.get(Name.class).getName();

            return n1.compareTo(n2);
        }
    }

    private class CharacterContainer extends EntityContainer<Entity> {

        private final Comparator<Entity> comparator = new EntityNameComparator();

        public CharacterContainer( EntityData ed, EntityId user ) {
            // Matches entities created by this user whose object type is "PlayerCharacter" and
            // that have a Name.
            super(ed, new EntityCriteria().add(CreatedBy.filter(user)).add(ObjectTypeInfo.typeFilter("PlayerCharacter", ed)).add(Name.class));
        }

        @Override
        protected Entity addObject( Entity e ) {
            // Add the entity but make sure it's sorted
            int index = Collections.binarySearch(characters, e, comparator);
            if( index < 0 ) {
                // binarySearch returns -(insertion point) - 1 when there is no match. For example,
                // -3 becomes index 2, which keeps the list sorted by name.
                index = -(index+1);
            }
            characters.add(index, e);
            return e;
        }

        @Override
        protected void updateObject( Entity object, Entity e ) {
        }

        @Override
        protected void removeObject( Entity object, Entity e ) {
            characters.remove(e);
        }
    }

    /**
     *  Renders a character entity using its name.
     */
    private class CharacterRenderer extends DefaultValueRenderer<Entity> {

        @Override
        protected String valueToString( Entity value ) {
            // Each row shows the character's Name text.
            return value.get(Name.class).getName();
        }

        @Override
        public Panel getView( Entity value, boolean selected, Panel existing ) {
            return super.getView(value, selected, existing);
        }
    }
}
