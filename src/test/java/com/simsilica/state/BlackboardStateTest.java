/*
 * Checks that BlackboardState watchers get the current value of their key when they are added, and
 * every later update of that key until they are unwatched.
 */
package com.simsilica.state;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import static org.junit.Assert.*;

public class BlackboardStateTest {

    @Test
    public void watchSeesCurrentAndLaterValuesUntilUnwatched() {
        BlackboardState blackboard = new BlackboardState("global");
        List<Object> seen = new ArrayList<>();
        Consumer<Object> watcher = seen::add;

        blackboard.watch("a", watcher);
        // Watching a key that has no value yet delivers nothing.
        assertTrue(seen.isEmpty());
        blackboard.update("a", 1);
        blackboard.update("b", 2);

        List<Object> late = new ArrayList<>();
        // Added after "a" became 1, this watcher gets 1 at once, then 3.
        blackboard.watch("a", (Consumer<Object>)late::add);
        // Removed before the update to 3, so the first watcher keeps only 1; the update of "b"
        // reaches neither watcher.
        blackboard.unwatch("a", watcher);
        blackboard.update("a", 3);

        assertEquals(List.of(1), seen);
        assertEquals(List.of(1, 3), late);
        assertEquals("global", blackboard.getId());
    }
}
