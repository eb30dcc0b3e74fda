/*
 * An in-memory entity that keeps at most one component per concrete component class in a
 * concurrent map, so it can be filled from an existing entity and edited before anything is
 * written back. Its id can be assigned only once, and it never reports itself complete.
 */
package zenratia.client.net.character;

import com.google.common.base.MoreObjects;
import com.simsilica.es.Entity;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A quick Entity implementation for carrying around temporary
 *  Sets of components for editing purposes.
 */
public class MapEntity implements Entity {

    static Logger log = LoggerFactory.getLogger(MapEntity.class);

    private EntityId id;
    private Map<Class,EntityComponent> components = new ConcurrentHashMap<>();

    public MapEntity() {
    }

    /**
     * Copies the id and each component reference from the given entity into the map.
     */
    public MapEntity( Entity presets ) {
        this.id = presets.getId();
        for( EntityComponent c : presets.getComponents() ) {
            set(c);
        }
    }

    /**
     * An id may be set only once; a second call throws even when it passes the same id.
     */
    public void setId( EntityId id ) {
        if( this.id != null ) {
            throw new RuntimeException("Cannot reset an entity ID");
        }
        this.id = id;
    }

    public EntityId getId() {
        return id;
    }

    /**
     * Null when no component of exactly that class has been set.
     */
    public <T extends EntityComponent> T get( Class<T> type ) {
        return type.cast(components.get(type));
    }

    /**
     * Keyed by the runtime class, so setting another component of the same class replaces the
     * first; a null component fails on getClass.
     */
    public void set( EntityComponent c ) {
        components.put(c.getClass(), c);
    }

    public boolean isComplete() {
        return false;
    }

    @Override
    public EntityComponent[] getComponents() {
        // Returns a snapshot array; changes to it do not affect the map.
        List<EntityComponent> values = new ArrayList<>(components.values());
        return values.toArray(new EntityComponent[0]);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("id", id)
                .add("components", components.values())
                .toString();
    }
}
