/*
 * Drives a multi-page character editing book inside the lobby. A fixed list of pages is filtered
 * down to the enabled ones, and one is shown at a time in the centre, with its optional 3D view on
 * the right and Back plus page-supplied next buttons along the bottom. The editor holds a working
 * copy of the character as a MapEntity and counts edits against the components stored in
 * EntityData, which decides whether leaving from the first page needs a confirmation. initialize
 * must run before pages use the entity data, races or body configs, and setCharacter then
 * re-filters the page list. Viewport, saving, cancelling and popups are delegated to the owning
 * LobbyState.
 */
package zenratia.client.net.character;

import com.jme3.app.Application;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.HAlignment;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.input.InputMapper;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.thread.JobState;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import zenratia.character.BodyConfigIndex;
import zenratia.character.RaceTypeIndex;
import zenratia.client.net.LobbyState;
import zenratia.net.CharacterSession;
import zenratia.net.DataSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterEditor extends Container {

    static Logger log = LoggerFactory.getLogger(CharacterEditor.class);

    /**
     * Page order here is the order the user steps through; only pages reporting isEnabled are
     * copied into pages.
     */
    private CharacterPage[] basePages = new CharacterPage[] {
            new InfoPage("docs/lobby.txt"), 
            new RaceSelectorPage(),
            new StatsSelectorPage(),
            new BackstoryPage(),
            new AppearancePage(),
            new SummaryPage()
    };
    /**
     * Enabled subset of basePages, rebuilt by resetPageList; currentIndex indexes into this array,
     * not into basePages.
     */
    private CharacterPage[] pages;

    private LobbyState parent;    
    private EntityData ed;
    private InputMapper inputMapper;
    
    /**
     * Working copy being edited; null means nothing is selected and the editor is read-only.
     */
    private MapEntity character;
    private List<Clothing> worn = new ArrayList<>();
 
    private int currentIndex;
    private CharacterPage currentPage; 
    /**
     * Number of component changes since the character was set or last saved; it is only compared
     * against zero, and setting a value back to the stored one does not lower it.
     */
    private int changeCount;
 
    private DataSession dataSession;
    private RaceTypeIndex races;
    private BodyConfigIndex bodyConfigs;
    private CharacterSession characterSession;
 
    private Label title;
    private Container viewPanel;
    private ActionButton previousButton;
    private Container nextContainer;
    private ActionButton[] nextButtons;
    
    /**
     * Builds the layout (title north, page centre, view panel east, buttons south) and shows the
     * first enabled page; no character is set yet, so the book starts read-only with the Back
     * button hidden.
     */
    public CharacterEditor( LobbyState parent ) {
        super(new BorderLayout(), new ElementId("book"));
        this.parent = parent;
        this.inputMapper = GuiGlobals.getInstance().getInputMapper();
        // Registers the editor's default input mappings on the global mapper before any page is
        // attached.
        CharacterEditorFunctions.initializeDefaultMappings(inputMapper);
         
        // Set up the header and the body panel
        title = addChild(new Label("Title Here", getElementId().child("title.label")), BorderLayout.Position.North);
        viewPanel = addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.None)), BorderLayout.Position.East);
        viewPanel.setInsets(new Insets3f(0,30,0,0));
  
        // Let's guess the next and back button locations... but that
        // we might need to be smarter about longer names.
        Container buttons = addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)),
                                     BorderLayout.Position.South);
 
        // left justify the previous button.  no container for it since
        // that leaves it centered.
        previousButton = buttons.addChild(new ActionButton(new CallMethodAction("Back", this, "previousPage")));
        // The 60 unit right inset on Back pairs with the 60 unit left inset given to each next
        // button, keeping a gap between them.
        previousButton.setInsets(new Insets3f(0,0,0,60));
        previousButton.setTextHAlignment(HAlignment.Center);
        
        // But the next buttons get their own container so that they can
        // be centered over the extra space.
        nextContainer = buttons.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        
        resetPageList();
    }

    public Application getApplication() {
        return parent.getApplication();
    }

    public void openViewport() {
        parent.getViewState().setEnabled(true);
    }
    
    public void closeViewport() {
        parent.getViewState().setEnabled(false);
    }

    /**
     * Converts a GUI panel's on-screen rectangle into the view state's bottom-left position and
     * pixel size. Lemur panels extend downward from their translation, so the size is scaled by
     * world scale and subtracted from y; a panel at (800, 600) with size 300 by 400 and scale 1
     * gives position (800, 200) and size (300, 400).
     */
    public void resizeViewport( Panel view ) {
        // Cloned because pos is modified below and the panel's own world translation must stay
        // unchanged.
        Vector3f pos = view.getWorldTranslation().clone();
        Vector3f scale = view.getWorldScale();
        Vector3f size = view.getSize().clone();
        size.x *= scale.x;
        size.y *= scale.y;
        pos.y -= size.y;
        parent.getViewState().setPosition(pos, size);
    }
    
    public Node getViewportRoot() {
        return parent.getViewState().getRoot();
    } 

    /**
     * Read-only when there is no character or when filtering left at most one page; this turns
     * Back into Delete in resetButtons and into a trash prompt in previousPage.
     */
    public boolean isReadOnly() {
        return character == null || pages.length <= 1;
    }
    
    public DataSession getDataSession() {
        return dataSession;
    }
    
    public CharacterSession getCharacterSession() {
        return characterSession;
    }

    public EntityData getEntityData() {
        return ed;
    }
    
    public JobState getJobState() {
        return parent.getJobState();
    }

    public EntityId getWorldEntity() {
        return parent.getWorldEntity();
    }
    
    /**
     * Same-instance calls are ignored; otherwise every base page gets the new character before the
     * enabled list is rebuilt, so enablement is judged with the new character in place.
     */
    public void setCharacter( MapEntity character ) {
        if( this.character == character ) {
            return;
        }
        log.info("setCharacter(" + character + ")");
        this.character = character;
        for( CharacterPage page : basePages ) {
            page.setCharacter(character);
        } 
        // A newly set character starts with no pending edits.
        changeCount = 0;
        resetPageList();
    }
    
    public MapEntity getCharacter() {
        return character;
    } 
    
    /**
     * Writes a component into the working copy only when it differs from what EntityData holds for
     * the character's id; for a character without an id the base is null, so any component counts
     * as a change. Ignored while no character is set.
     */
    public void setComponent( EntityComponent component ) {
        if( character == null ) {   
            return;
        }
        EntityComponent original = getBaseComponent(component.getClass());
        if( Objects.equals(original, component) ) {
            return;
        }
        log.info("character.set(" + component + ")");  
        character.set(component);
        changeCount++;  
    }
    
    /**
     * Reads the stored version of a component, returning null when there is no character or it has
     * no id yet.
     */
    public <T extends EntityComponent> T getBaseComponent( Class<T> type ) { 
        if( character == null || character.getId() == null ) {
            return null;
        }
        return ed.getComponent(character.getId(), type);
    }

    /**
     * Copies the list contents into the editor's own list; the identity check matters because
     * getWorn returns that same list, and clearing it first would empty a list passed back in.
     */
    public void setWorn( List<Clothing> worn ) {
        if( this.worn == worn ) {
            return;
        }
        this.worn.clear();
        this.worn.addAll(worn);
    }
    
    public List<Clothing> getWorn() {
        return worn;
    }
    
    /**
     * Runs once per data session, so a repeated call with the same session does nothing. Entity
     * data and both indexes are set before the pages are initialized, because pages read them
     * through the getters during their own initialize.
     */
    public void initialize( CharacterSession characterSession, DataSession dataSession ) {
        if( this.dataSession == dataSession ) {
            return;
        }
        this.ed = parent.getEntityData();
        this.characterSession = characterSession;
        this.dataSession = dataSession;
        // Both indexes resolve text ids through the data session.
        this.races = RaceTypeIndex.create(id->dataSession.getText(id), true);
        this.bodyConfigs = BodyConfigIndex.create(id->dataSession.getText(id));
        
        for( CharacterPage page : basePages ) {
            page.initialize(this);
        }        
    }
    
    public RaceTypeIndex getRaces() {
        return races;
    }
    
    public BodyConfigIndex getBodyConfigs() {
        return bodyConfigs;
    }
    
    /**
     * No bounds check here; resetPage clamps, so next on the last page keeps that page and only
     * rebuilds its buttons.
     */
    protected void nextPage() {
        log.info("nextPage()");
        currentIndex++;
        resetPage();
    }

    protected void previousPage() {
        log.info("previousPage()");        

        // In read-only mode this button is labelled Delete, so it asks to move the character to
        // trash instead of paging.
        if( isReadOnly() ) {
            parent.promptMoveToTrash();            
            return;
        }
        // On the first page Back leaves the editor: directly when nothing changed, otherwise after
        // a confirmation whose wording depends on whether the character has been stored (has an
        // id) yet.
        if( currentIndex == 0 ) {
            // Then we need to check to see if we made changes we should
            // back out
            if( character == null || changeCount <= 0 ) {
                // Just bail
                parent.cancelEdit();
            } else {                      
                if( character.getId() == null ) {
                    parent.checkCancelEdit("Cancel character creation?");
                } else {
                    parent.checkCancelEdit("Cancel character updates?");
                }
            }
            return;
        }
        currentIndex--;
        resetPage();
    }
    
    /**
     * Clearing the count after saving means a later Back from the first page cancels without
     * asking.
     */
    protected void saveCharacter() { 
        log.info("saveCharacter()");
        parent.saveCharacter();
        changeCount = 0;
    }
    
    protected void doneEdit() {
        log.info("doneEdit()");
        parent.saveEditAndPlay();
    }
    
    public void showPopupMessage( String title, String message ) {
        parent.showPopupMessage(title, message);
    } 
   
    /**
     * Expects at least one enabled page, since resetPage indexes into the rebuilt array.
     */
    protected void resetPageList() {
        List<CharacterPage> list = new ArrayList<>();
        for( CharacterPage page : basePages ) {
            if( page.isEnabled() ) {
                list.add(page);
            }
        } 
        this.pages = list.toArray(new CharacterPage[0]);
        resetPage();  
    }
    
    /**
     * Brings currentIndex back into range after the list changes. For example, index 4 with only 3
     * pages left becomes 2. If the page itself is unchanged, only its buttons are redone.
     */
    protected void resetPage() {
        // Double-check our indexes
        if( currentIndex < 0 ) {
            currentIndex = 0;
        } else if( currentIndex >= pages.length ) {
            currentIndex = pages.length - 1;
        }
        
        if( currentPage == pages[currentIndex] ) {
            resetButtons();
            return;
        }
        
        // The old page's panel and its view are both detached so only the new page's pieces remain
        // in the centre and the view panel.
        if( currentPage != null ) {
            removeChild(currentPage.getPanel());
            if( currentPage.getView() != null ) {
                viewPanel.removeChild(currentPage.getView());
            }
        }
        currentPage = pages[currentIndex];
        if( currentPage != null ) {
            // Pages without a 3D view return null from getView and leave the view panel empty.
            addChild(currentPage.getPanel(), BorderLayout.Position.Center);
            if( currentPage.getView() != null ) {
                viewPanel.addChild(currentPage.getView());
            } 
            title.setText(currentPage.getName());
            resetButtons();
        }
    }
    
    /**
     * Recomputes the Back button's label and visibility from the read-only state and rebuilds the
     * next buttons from the current page's actions on every call, so changed page actions are
     * picked up on the next reset.
     */
    protected void resetButtons() {
        if( isReadOnly() ) {
            // With no character there is nothing to go back to or delete, so Back is hidden
            // entirely.
            if( character == null ) {
                previousButton.setCullHint(Spatial.CullHint.Always);
            } else {
                previousButton.getAction().setName("Delete");
                previousButton.setCullHint(Spatial.CullHint.Inherit);
            }
        } else {
            previousButton.getAction().setName("Back");
            previousButton.setCullHint(Spatial.CullHint.Inherit);
        }
        // Old next buttons are dropped and a new ActionButton is made for each action, in the
        // order the page returned them.
        nextContainer.clearChildren();
        if( currentPage != null ) {
            Action[] next = currentPage.getNextActions();
            nextButtons = new ActionButton[next.length];
            for( int i = 0; i < nextButtons.length; i++ ) {
                nextButtons[i] = new ActionButton(next[i]);
                nextContainer.addChild(nextButtons[i]);
                nextButtons[i].setInsets(new Insets3f(0,60,0,0));
                nextButtons[i].setTextHAlignment(HAlignment.Center);
            } 
        }
    }
}
