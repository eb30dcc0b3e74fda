// Replacement for zay-es 1.4.0's com.simsilica.es.CreatedBy, which lacks the static
// filter(EntityId) that LobbyState calls.
package com.simsilica.es;

/**
 *  The entity (a player) that created this one.
 */
public class CreatedBy implements EntityComponent, PersistentComponent {
    private EntityId creatorId;

    public CreatedBy() {
    }

    public CreatedBy( EntityId creatorId ) {
        this.creatorId = creatorId;
    }

    /**
     *  Matches the entities created by the creator.
     */
    public static ComponentFilter<CreatedBy> filter( EntityId creator ) {
        return Filters.fieldEquals(CreatedBy.class, "creatorId", creator);
    }

    public EntityId getCreatorId() {
        return creatorId;
    }

    @Override
    public String toString() {
        return "CreatedBy[creatorId=" + creatorId + "]";
    }
}
