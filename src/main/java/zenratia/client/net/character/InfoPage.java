package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.lemur.Action;
import com.simsilica.lemur.CallMethodAction;

import zenratia.client.ui.MarkdownUtil;

/**
 *  Shows a text-db markdown document while no character is selected and to a new
 *  character's player.  It is the editor's only page when there is no character, so it
 *  starts enabled.
 */
public class InfoPage extends AbstractCharacterPage {

    private final String docPath;
    private final Action next = new CallMethodAction("Continue", this, "nextPage");

    public InfoPage( String docPath ) {
        super("Welcome");
        this.docPath = docPath;
        setCharacter(null);
    }

    @Override
    protected void onInitialize( CharacterEditor editor ) {
        MarkdownUtil.populateContainer(this, 720, editor.getDataSession().getText(docPath));
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        setNextActions(character == null ? new Action[0] : new Action[] { next });
        return character == null || character.getId() == null;
    }

    protected void nextPage() {
        getCharacterEditor().nextPage();
    }
}
