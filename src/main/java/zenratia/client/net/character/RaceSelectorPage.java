/*
 * Offers every race the editor knows in a list and, on Continue, stores the chosen one as a Race
 * component on the character being edited, then moves the editor to the next page. onInitialize
 * refills the list from the editor, and onSetCharacter preselects its first entry whenever the
 * page becomes enabled.
 */
package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.ListBox;
import com.simsilica.lemur.core.VersionedList;

import zenratia.character.RaceType;
import zenratia.es.Race;

/**
 *  Lets the player choose the race of a character that has none.
 */
public class RaceSelectorPage extends AbstractCharacterPage {

    private VersionedList<RaceType> races = new VersionedList<>();
    private ListBox<RaceType> raceList;

    public RaceSelectorPage() {
        super("Choose a Race");
        addChild(new Label("Race:"));
        raceList = addChild(new ListBox<RaceType>(races));
        setNextActions(new CallMethodAction("Continue", this, "selectRace"));
    }

    @Override
    protected void onInitialize( CharacterEditor editor ) {
        races.clear();
        races.addAll(editor.getRaces().getRaces());
    }

    @Override
    protected boolean onSetCharacter( Entity character ) {
        if( character == null || getComponent(Race.class) != null ) {
            return false;
        }
        // An index of -1 clears the selection when no races are loaded, so selectRace finds
        // nothing chosen and shows the popup instead of continuing.
        raceList.getSelectionModel().setSelection(races.isEmpty() ? -1 : 0);
        return true;
    }

    protected void selectRace() {
        RaceType race = raceList.getSelectedItem();
        if( race == null ) {
            getCharacterEditor().showPopupMessage("Unable To Continue", "Please choose a race.");
            return;
        }
        setComponent(Race.create(race.getId(), getCharacterEditor().getEntityData()));
        getCharacterEditor().nextPage();
    }
}
