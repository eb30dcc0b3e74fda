package zenratia.client.net.character;

import com.simsilica.es.Entity;

/**
 *  The character's stats.  There are no stats to choose yet, so the page is never enabled.
 */
public class StatsSelectorPage extends AbstractCharacterPage {

    public StatsSelectorPage() {
        super("Stats");
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        return false;
    }
}
