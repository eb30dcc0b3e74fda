package zenratia.client.view;

import zenratia.sim.BlockHit;
import zenratia.sim.ObjectHit;

/**
 *  What a pick found: the block and the object, each null when none was hit.
 */
public class WorldHit {
    public BlockHit block;
    public ObjectHit object;

    @Override
    public String toString() {
        return "WorldHit[block=" + block + ", object=" + object + "]";
    }
}
