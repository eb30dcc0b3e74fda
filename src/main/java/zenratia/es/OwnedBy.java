/*
 * Holds the owner's entity id, null after the no-argument constructor; ClaimViewState compares it
 * with the avatar's id to color claims.
 */
package zenratia.es;

import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

/**
 *  The entity (a character) that owns this one.
 */
public class OwnedBy implements EntityComponent {
    private EntityId owner;

    public OwnedBy() {
    }

    public OwnedBy( EntityId owner ) {
        this.owner = owner;
    }

    public EntityId getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return "OwnedBy[owner=" + owner + "]";
    }
}
