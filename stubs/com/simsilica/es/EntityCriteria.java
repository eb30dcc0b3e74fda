// New library type: zay-es 1.4.0 has no com.simsilica.es.EntityCriteria. Written from what
// LobbyState and the EntityContainer replacement use.
package com.simsilica.es;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 *  The component types an entity must have plus filters on some of them; an entity matches
 *  when it has every type and passes every filter.
 */
public class EntityCriteria {

    private final List<ComponentFilter> filters = new ArrayList<>();
    private final Set<Class<? extends EntityComponent>> types = new LinkedHashSet<>();

    public EntityCriteria() {
    }

    /**
     *  Adds the filter and requires its component type.
     */
    public EntityCriteria add( ComponentFilter filter ) {
        filters.add(filter);
        types.add(filter.getComponentType());
        return this;
    }

    public EntityCriteria add( Class<? extends EntityComponent> type ) {
        types.add(type);
        return this;
    }

    public List<ComponentFilter> getFilters() {
        return filters;
    }

    @SuppressWarnings("unchecked")
    public Class<? extends EntityComponent>[] getComponentTypes() {
        return types.toArray(new Class[0]);
    }

    public boolean matches( Entity e ) {
        for( Class<? extends EntityComponent> type : types ) {
            if( e.get(type) == null ) {
                return false;
            }
        }
        for( ComponentFilter filter : filters ) {
            if( !filter.evaluate(e.get(filter.getComponentType())) ) {
                return false;
            }
        }
        return true;
    }
}
