// Stand-in: com.simsilica.fsm.StateMachine (the engine's fsm library is not served). A plain
// table of transitions with an action on entering each state.
package com.simsilica.fsm;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A finite state machine: trigger(event, args) moves from the current
 *  state along the transition for that event and runs the new state's
 *  enter action with the args.  An event without a transition from the
 *  current state is logged and ignored.
 */
public class StateMachine<S, E> {

    static Logger log = LoggerFactory.getLogger(StateMachine.class);

    private S state;
    private final Map<S, Map<E, S>> transitions = new HashMap<>();
    private final Map<S, Consumer<Object[]>> enterActions = new HashMap<>();

    public StateMachine( S initial ) {
        this.state = initial;
    }

    public StateMachine<S, E> addTransition( S from, E event, S to ) {
        transitions.computeIfAbsent(from, k -> new HashMap<>()).put(event, to);
        return this;
    }

    public StateMachine<S, E> onEnter( S state, Consumer<Object[]> action ) {
        enterActions.put(state, action);
        return this;
    }

    public synchronized S getState() {
        return state;
    }

    /**
     *  Returns true if the event moved the machine.
     */
    public boolean trigger( E event, Object... args ) {
        S to;
        Consumer<Object[]> action;
        synchronized( this ) {
            to = transitions.getOrDefault(state, Map.of()).get(event);
            if( to == null ) {
                log.warn("No transition from:" + state + " on:" + event);
                return false;
            }
            log.info("trigger(" + event + "): " + state + " -> " + to);
            state = to;
            action = enterActions.get(to);
        }
        if( action != null ) {
            action.accept(args);
        }
        return true;
    }
}
