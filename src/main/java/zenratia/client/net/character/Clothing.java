/*
 * Holds the four names that describe one clothing design, built from a design entity's ObjectName,
 * ClothingInfo and ShapeInfo components in EntityData. Designs whose object name is "!private!"
 * produce no instance, so create can return null. Instances are immutable, compare equal and hash
 * alike when all four names match (nulls allowed), and print only the design name through
 * toString, with fullToString giving every field.
 */
package zenratia.client.net.character;

import com.google.common.base.MoreObjects;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.ext.mphys.ShapeInfo;

import java.util.Objects;

import zenratia.es.ClothingInfo;
import zenratia.es.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Combines a clothing design with its item and shape info.
 */
public class Clothing  {

    static Logger log = LoggerFactory.getLogger(Clothing.class);

    private final String designName;
    private final String name;
    private final String itemName;
    private final String shapeName;

    public Clothing( String designName, String name, String itemName, String shapeName ) {
        this.designName = designName;
        this.name = name;
        this.itemName = itemName;
        this.shapeName = shapeName;
    }

    public String getName() {
        return name;
    }

    public String getItemName() {
        return itemName;
    }

    public String getShapeName() {
        return shapeName;
    }

    /**
     * Reads the object name first and stops at the private marker before the other components are
     * looked up. ObjectName, ClothingInfo and ShapeInfo must all exist on the entity, since none
     * is checked for null.
     */
    public static Clothing create( EntityData ed, EntityId entity ) {
        ObjectName objectName = ed.getComponent(entity, ObjectName.class);
        String itemName = objectName.getName(ed);
        if( Objects.equals("!private!", itemName) ) {
            log.info("   skipping !private! clothing design");
            return null;
        }
        ClothingInfo info = ed.getComponent(entity, ClothingInfo.class);

        String name = objectName.getName(ed);
        ShapeInfo shapeInfo = ed.getComponent(entity, ShapeInfo.class);
        String shapeName = shapeInfo.getShapeName(ed);

        // The design name comes from ClothingInfo, while name and itemName both come from the
        // entity's ObjectName.
        return new Clothing(info.getName(), name, itemName, shapeName);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( o == null || getClass() != o.getClass() ) {
            return false;
        }
        Clothing other = (Clothing)o;
        if( !Objects.equals(designName, other.designName) ) {
            return false;
        }
        if( !Objects.equals(name, other.name) ) {
            return false;
        }
        if( !Objects.equals(itemName, other.itemName) ) {
            return false;
        }
        if( !Objects.equals(shapeName, other.shapeName) ) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances hash alike.
        return Objects.hash(designName, name, itemName, shapeName);
    }

    public String fullToString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("designName", designName)
                .add("name", name)
                .add("itemName", itemName)
                .add("shapeName", shapeName)
                .toString();
    }

    @Override
    public String toString() {
        // Only the design name, keeping the text short wherever a Clothing is printed;
        // fullToString gives all fields.
        return designName;
    }
}
