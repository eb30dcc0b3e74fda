package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  Marks clothing as worn by a character; items on higher layers are worn over lower ones.
 */
public class WornBy implements EntityComponent {
    private EntityId wearer;
    private int layer;

    public WornBy() {
    }

    public WornBy( EntityId wearer, int layer ) {
        this.wearer = wearer;
        this.layer = layer;
    }

    public int getLayer() {
        return layer;
    }

    @Override
    public String toString() {
        return "WornBy[wearer=" + wearer + ", layer=" + layer + "]";
    }
}
