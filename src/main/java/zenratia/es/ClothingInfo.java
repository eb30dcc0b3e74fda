package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Marks a piece of clothing: its design name and the entity that holds it
 *  (the world for the standard designs, a character for its own items).
 */
public class ClothingInfo implements EntityComponent {
    private EntityId parent;
    private String name;

    public ClothingInfo() {
    }

    public ClothingInfo( EntityId parent, String name ) {
        this.parent = parent;
        this.name = name;
    }

    public EntityId getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "ClothingInfo[parent=" + parent + ", name=" + name + "]";
    }
}
