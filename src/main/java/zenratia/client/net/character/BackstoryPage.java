package zenratia.client.net.character;

import com.simsilica.es.Entity;

/**
 *  The character's backstory.  There is no backstory to write yet, so the page is never enabled.
 */
public class BackstoryPage extends AbstractCharacterPage {

    public BackstoryPage() {
        super("Backstory");
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        return false;
    }
}
