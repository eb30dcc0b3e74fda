// Replacement for sio2 1.8.0's com.simsilica.state.BlackboardState, which lacks watch/unwatch
// and a constructor taking the state id. Storage and listeners are the served
// com.simsilica.sim.Blackboard's.
package com.simsilica.state;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.simsilica.sim.Blackboard;
import com.simsilica.sim.BlackboardListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class BlackboardState extends BaseAppState {

    private final Blackboard blackboard = new Blackboard();
    private final Map<String, List<Consumer>> watchers = new ConcurrentHashMap<>();

    public BlackboardState() {
        this(null);
    }

    public BlackboardState( String id ) {
        super(id);
        blackboard.addBlackboardListener(new WatchDispatcher());
    }

    public Blackboard getBlackboard() {
        return blackboard;
    }

    public Object get( String id ) {
        return blackboard.get(id);
    }

    public <T> T get( String id, Callable<T> initialValue ) {
        return blackboard.get(id, initialValue);
    }

    public void set( String id, Object value ) {
        blackboard.set(id, value);
    }

    public void update( String id, Object value ) {
        blackboard.update(id, value);
    }

    public void addBlackboardListener( BlackboardListener l ) {
        blackboard.addBlackboardListener(l);
    }

    public void removeBlackboardListener( BlackboardListener l ) {
        blackboard.removeBlackboardListener(l);
    }

    /**
     *  Calls the consumer with the current value, if there is one, and
     *  then with every value later set for that id.
     */
    @SuppressWarnings("unchecked")
    public void watch( String id, Consumer consumer ) {
        watchers.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(consumer);
        Object current;
        try {
            current = blackboard.get(id);
        } catch( IllegalArgumentException e ) {
            return; // no value yet
        }
        consumer.accept(current);
    }

    public void unwatch( String id, Consumer consumer ) {
        List<Consumer> list = watchers.get(id);
        if( list != null ) {
            list.remove(consumer);
        }
    }

    @Override
    protected void initialize( Application app ) {
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    private class WatchDispatcher implements BlackboardListener {
        @SuppressWarnings("unchecked")
        public void valueSet( String id, Class type, Object value ) {
            List<Consumer> list = id == null ? null : watchers.get(id);
            if( list != null ) {
                for( Consumer c : list ) {
                    c.accept(value);
                }
            }
        }
    }
}
