package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 *  A character's race, the id of a RaceType kept as an id in the EntityData's strings.
 */
public class Race implements EntityComponent {
    private int typeId;

    public Race() {
    }

    public Race( int typeId ) {
        this.typeId = typeId;
    }

    /**
     *  Looks the race id up without adding it: clients cannot add strings, so the server
     *  adds every race id when it starts.
     */
    public static Race create( String typeName, EntityData ed ) {
        int id = ed.getStrings().getStringId(typeName, false);
        if( id < 0 ) {
            throw new IllegalArgumentException("Unknown race:" + typeName);
        }
        return new Race(id);
    }

    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof Race && ((Race)o).typeId == typeId;
    }

    @Override
    public int hashCode() {
        return typeId;
    }

    @Override
    public String toString() {
        return "Race[typeId=" + typeId + "]";
    }
}
