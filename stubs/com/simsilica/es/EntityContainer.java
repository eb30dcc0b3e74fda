// Replacement for sio2 1.8.0's com.simsilica.es.EntityContainer, which lacks the
// (EntityData, EntityCriteria) constructor LobbyState calls. Keeps the (EntityData, Class...)
// constructor and getArray() that sio2's DecaySystem uses.
package com.simsilica.es;

import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  Keeps one object of type T for each entity that matches the criteria, following the
 *  EntityData as update() is called.  The EntitySet is fetched with the first filter of the
 *  criteria; the other filters are checked here, so an entity whose components stop matching
 *  is removed and one that starts matching is added.
 */
public abstract class EntityContainer<T> {

    private final EntityData ed;
    private final EntityCriteria criteria;
    private EntitySet entities;
    private final Map<EntityId, T> objects = new LinkedHashMap<>();
    private T[] array;

    @SafeVarargs
    protected EntityContainer( EntityData ed, Class<? extends EntityComponent>... types ) {
        this(ed, new EntityCriteria());
        for( Class<? extends EntityComponent> type : types ) {
            criteria.add(type);
        }
    }

    protected EntityContainer( EntityData ed, EntityCriteria criteria ) {
        this.ed = ed;
        this.criteria = criteria;
    }

    /**
     *  Also requires the filter to pass; call before start().
     */
    protected void setFilter( ComponentFilter filter ) {
        criteria.add(filter);
    }

    @SuppressWarnings("unchecked")
    protected T[] getArray() {
        if( array == null ) {
            array = objects.values().toArray((T[])Array.newInstance(elementType(), objects.size()));
        }
        return array;
    }

    protected abstract T addObject( Entity e );

    protected abstract void updateObject( T object, Entity e );

    protected abstract void removeObject( T object, Entity e );

    public void start() {
        List<ComponentFilter> filters = criteria.getFilters();
        entities = ed.getEntities(filters.isEmpty() ? null : filters.get(0), criteria.getComponentTypes());
        entities.applyChanges();
        for( Entity e : entities ) {
            sync(e);
        }
    }

    /**
     *  Applies the EntityData's changes; returns true if there were any.
     */
    public boolean update() {
        if( !entities.applyChanges() ) {
            return false;
        }
        for( Entity e : entities.getRemovedEntities() ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                array = null;
                removeObject(object, e);
            }
        }
        for( Entity e : entities.getAddedEntities() ) {
            sync(e);
        }
        for( Entity e : entities.getChangedEntities() ) {
            sync(e);
        }
        return true;
    }

    public void stop() {
        for( Entity e : entities ) {
            T object = objects.remove(e.getId());
            if( object != null ) {
                removeObject(object, e);
            }
        }
        objects.clear();
        array = null;
        entities.release();
    }

    private void sync( Entity e ) {
        T object = objects.get(e.getId());
        boolean matches = criteria.matches(e);
        if( object == null && matches ) {
            objects.put(e.getId(), addObject(e));
        } else if( object != null && matches ) {
            updateObject(object, e);
            return;
        } else if( object != null ) {
            objects.remove(e.getId());
            removeObject(object, e);
        } else {
            return;
        }
        array = null;
    }

    private Class<?> elementType() {
        for( Class<?> c = getClass(); c != EntityContainer.class; c = c.getSuperclass() ) {
            Type t = c.getGenericSuperclass();
            if( t instanceof ParameterizedType && ((ParameterizedType)t).getRawType() == EntityContainer.class ) {
                Type arg = ((ParameterizedType)t).getActualTypeArguments()[0];
                if( arg instanceof ParameterizedType ) {
                    arg = ((ParameterizedType)arg).getRawType();
                }
                return arg instanceof Class ? (Class<?>)arg : Object.class;
            }
        }
        return Object.class;
    }
}
