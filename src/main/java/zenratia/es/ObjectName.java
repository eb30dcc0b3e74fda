package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;

/**
 *  An object's display name, kept as an id in the EntityData's strings.
 */
public class ObjectName implements EntityComponent {
    private int nameId;

    public ObjectName() {
    }

    public ObjectName( int nameId ) {
        this.nameId = nameId;
    }

    /**
     *  Adds the name to the strings if needed, so only the server can create new names.
     */
    public static ObjectName create( String name, EntityData ed ) {
        return new ObjectName(ed.getStrings().getStringId(name, true));
    }

    public String getName( EntityData ed ) {
        return ed.getStrings().getString(nameId);
    }

    @Override
    public String toString() {
        return "ObjectName[nameId=" + nameId + "]";
    }
}
