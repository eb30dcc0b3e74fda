package zenratia.es;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.Filters;

/**
 *  What kind of object an entity is, such as "PlayerCharacter", kept as an id in the
 *  EntityData's strings.
 */
public class ObjectTypeInfo implements EntityComponent {
    private int typeId;

    public ObjectTypeInfo() {
    }

    public ObjectTypeInfo( int typeId ) {
        this.typeId = typeId;
    }

    /**
     *  Adds the type name to the strings if needed, so only the server can create new types.
     */
    public static ObjectTypeInfo create( String typeName, EntityData ed ) {
        return new ObjectTypeInfo(ed.getStrings().getStringId(typeName, true));
    }

    /**
     *  Matches the entities of the named type.  A name the strings do not know yet matches
     *  nothing.
     */
    public static ComponentFilter<ObjectTypeInfo> typeFilter( String typeName, EntityData ed ) {
        return Filters.fieldEquals(ObjectTypeInfo.class, "typeId", ed.getStrings().getStringId(typeName, false));
    }

    public String getTypeName( EntityData ed ) {
        return ed.getStrings().getString(typeId);
    }

    @Override
    public String toString() {
        return "ObjectTypeInfo[typeId=" + typeId + "]";
    }
}
