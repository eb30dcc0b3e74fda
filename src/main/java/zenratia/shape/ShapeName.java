package zenratia.shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 *  A shape's type and name plus add-ons (shape names that modify it, like
 *  a skin colour).  Text form: "type:name" followed by "+type:name" for each
 *  add-on, e.g. "model:Models/races/human/body+sc:a17948+fab:3".  A part
 *  without ':' has a null type.
 */
public class ShapeName {

    private final String type;
    private final String name;
    private final List<ShapeName> addOns = new ArrayList<>();

    public ShapeName( String type, String name ) {
        this.type = type;
        this.name = name;
    }

    public static ShapeName parse( String text ) {
        String[] parts = text.split("\\+");
        ShapeName result = parsePart(parts[0]);
        for( int i = 1; i < parts.length; i++ ) {
            result.addOns.add(parsePart(parts[i]));
        }
        return result;
    }

    private static ShapeName parsePart( String part ) {
        int split = part.indexOf(':');
        if( split < 0 ) {
            return new ShapeName(null, part);
        }
        return new ShapeName(part.substring(0, split), part.substring(split + 1));
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     *  The add-ons in order; callers may add and remove.
     */
    public List<ShapeName> getAddOns() {
        return addOns;
    }

    /**
     *  Returns the first add-on of the given type or null.
     */
    public ShapeName findAddOnType( String type ) {
        for( ShapeName addOn : addOns ) {
            if( Objects.equals(type, addOn.type) ) {
                return addOn;
            }
        }
        return null;
    }

    /**
     *  The text form, add-ons included.
     */
    public String getFullName() {
        StringBuilder sb = new StringBuilder(type == null ? name : type + ":" + name);
        for( ShapeName addOn : addOns ) {
            sb.append('+').append(addOn.getFullName());
        }
        return sb.toString();
    }

    @Override
    public boolean equals( Object o ) {
        if( !(o instanceof ShapeName) ) {
            return false;
        }
        ShapeName other = (ShapeName)o;
        return Objects.equals(type, other.type) && Objects.equals(name, other.name)
                && addOns.equals(other.addOns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name, addOns);
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
