package zenratia.client.net.character;

import com.jme3.scene.Node;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.Panel;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import zenratia.net.DataSession;

/**
 *  Base of the editor's pages: the page is its own panel, named by its title.  Component
 *  reads go to the edited character, base reads to the stored entity (the edited character
 *  may hold only some of its components).
 */
public abstract class AbstractCharacterPage extends Container implements CharacterPage {

    private CharacterEditor editor;
    private MapEntity character;
    private boolean enabled;
    private Action[] nextActions = new Action[0];

    protected AbstractCharacterPage( String title ) {
        super(new SpringGridLayout(Axis.Y, Axis.X, FillMode.None, FillMode.Even), new ElementId("characterPage"));
        setName(title);
    }

    @Override
    public void initialize( CharacterEditor editor ) {
        this.editor = editor;
        onInitialize(editor);
    }

    protected void onInitialize( CharacterEditor editor ) {
    }

    @Override
    public void setCharacter( MapEntity character ) {
        this.character = character;
        this.enabled = onSetCharacter(character);
    }

    /**
     *  Returns true when the character needs this page's editing.
     */
    protected abstract boolean onSetCharacter( Entity character );

    /**
     *  Called when the page's panel enters the editor.
     */
    protected void onAttach() {
    }

    /**
     *  Called when the page's panel leaves the editor.
     */
    protected void onDetach() {
    }

    @Override
    protected void setParent( Node parent ) {
        Node old = getParent();
        super.setParent(parent);
        if( old == null && parent != null ) {
            onAttach();
        } else if( old != null && parent == null ) {
            onDetach();
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public Panel getPanel() {
        return this;
    }

    @Override
    public Panel getView() {
        return null;
    }

    protected void setNextActions( Action... nextActions ) {
        this.nextActions = nextActions;
    }

    @Override
    public Action[] getNextActions() {
        return nextActions;
    }

    public CharacterEditor getCharacterEditor() {
        return editor;
    }

    public DataSession getDataSession() {
        return editor.getDataSession();
    }

    /**
     *  The edited character's component, or the stored one when it has not been edited.
     */
    public <T extends EntityComponent> T getComponent( Class<T> type ) {
        T result = character == null ? null : character.get(type);
        return result != null ? result : getBaseComponent(type);
    }

    public <T extends EntityComponent> T getBaseComponent( Class<T> type ) {
        return editor.getBaseComponent(type);
    }

    public void setComponent( EntityComponent component ) {
        editor.setComponent(component);
    }
}
