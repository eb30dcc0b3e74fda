/*
 * Last editor page, showing a markdown summary of the character with a Play button that hands off
 * to the editor's doneEdit. The text is the selected race's summary template with ${name},
 * ${raceType.name} and ${raceType.subtype} filled in. It is rebuilt when the page is attached and
 * when a character is set while it is attached. It has no 3D view.
 */
package zenratia.client.net.character;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityData;
import com.simsilica.es.Name;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.Panel;

import java.util.HashMap;
import java.util.Map;

import zenratia.character.RaceType;
import zenratia.character.RaceTypeIndex;
import zenratia.client.ui.MarkdownUtil;
import zenratia.es.Race;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SummaryPage extends AbstractCharacterPage {

    static Logger log = LoggerFactory.getLogger(SummaryPage.class);

    private EntityData ed;
    private RaceTypeIndex races;

    private Label view;
    /**
     * Wrap width passed to the markdown layout.
     */
    private int maxTextWidth = 720;

    private Map<String,String> characterAttributes = new HashMap<>();
    private boolean attached = false;

    public SummaryPage() {
        super("Character Summary");

        this.view = null;
        // Placeholder shown before the first refresh.
        addChild(new Label("Loading..."));

        // Force a button
        setNextActions(new CallMethodAction("Play", this, "play"));
    }

    @Override
    protected void onInitialize( CharacterEditor manager ) {
        this.ed = manager.getEntityData();
        this.races = manager.getRaces();
    }

    /**
     * Returns false for a null character; otherwise refreshes only when already attached, leaving
     * the detached case to onAttach.
     */
    @Override
    protected boolean onSetCharacter( Entity character ) {
        if( character == null ) {
            return false;
        }
        if( getParent() != null ) {
            refreshView();
        }
        return true;
    }

    @Override
    protected void onAttach() {
        refreshView();
   }

    /**
     * Rebuilds the substitution map each time, so values from a previous character don't carry
     * over. Without a Race component the whole document is just "Unknown"; a missing Name becomes
     * "Unknown" inside the template. For example, "${name} is a ${raceType.name}" with name
     * Kestrel and race name Dwarf becomes "Kestrel is a Dwarf".
     */
    protected void refreshView() {
        characterAttributes.clear();

        Name name = getComponent(Name.class);
        characterAttributes.put("name", name != null ? name.getName() : "Unknown");

        String doc;
        Race race = getComponent(Race.class);
        if( race != null ) {
            // The race type name is resolved through EntityData, then looked up in the race index.
            RaceType raceType = races.getRace(race.getTypeName(ed));
            characterAttributes.put("raceType.name", raceType.getName());
            characterAttributes.put("raceType.subtype", raceType.getSubtype());
            doc = raceType.getSummary();
        } else {
            doc = "Unknown";
        }

        // A quick and dirty replacement loop
        for( Map.Entry<String,String> e : characterAttributes.entrySet() ) {
            doc = doc.replace("${" + e.getKey() + "}", e.getValue());
        }

        log.info("Summary:\n" + doc);

        MarkdownUtil.populateContainer(this, maxTextWidth, doc);
    }

    @Override
    public Panel getView() {
        return view;
    }

    protected void play() {
        getCharacterEditor().doneEdit();
    }
}
