package zenratia.character;

/**
 *  A playable race.  The summary is a markdown document in which ${name},
 *  ${raceType.name} and ${raceType.subtype} stand for the character's values.
 */
public class RaceType {

    private final String id;
    private final String name;
    private final String subtype;
    private final String summary;

    public RaceType( String id, String name, String subtype, String summary ) {
        this.id = id;
        this.name = name;
        this.subtype = subtype;
        this.summary = summary;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return name + " (" + subtype + ")";
    }
}
