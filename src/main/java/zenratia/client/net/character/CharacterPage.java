package zenratia.client.net.character;

import com.simsilica.lemur.Action;
import com.simsilica.lemur.Panel;

/**
 *  One page of the CharacterEditor.  The editor shows only the pages that are enabled for
 *  the current character.
 */
public interface CharacterPage {

    public void initialize( CharacterEditor editor );

    /**
     *  Sets the character being edited, or null; this decides whether the page is enabled.
     */
    public void setCharacter( MapEntity character );

    public boolean isEnabled();

    public Panel getPanel();

    /**
     *  The panel shown beside the page, or null.
     */
    public Panel getView();

    public String getName();

    public Action[] getNextActions();
}
