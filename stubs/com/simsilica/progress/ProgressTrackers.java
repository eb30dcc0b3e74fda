// Stand-in: the engine's progress library (com.simsilica.progress), which is not served.
// Keeps the ProgressTrackers each thread has started until it ends them.
package com.simsilica.progress;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgressTrackers {

    private static final Map<Thread, ThreadTrackers> threads = new ConcurrentHashMap<>();

    /**
     *  Never null: a thread without trackers gives an empty one.
     */
    public static ThreadTrackers getThreadTrackers( Thread thread ) {
        ThreadTrackers result = threads.get(thread);
        return result != null ? result : new ThreadTrackers();
    }

    public static Set<Thread> getTrackedThreads() {
        return threads.keySet();
    }

    /**
     *  Starts a tracker on the current thread; end it with endTracker on the
     *  same thread.
     */
    public static ProgressTracker startTracker( String name ) {
        ProgressTracker tracker = new ProgressTracker(name);
        threads.computeIfAbsent(Thread.currentThread(), t -> new ThreadTrackers()).trackers.add(tracker);
        return tracker;
    }

    public static void endTracker( ProgressTracker tracker ) {
        threads.computeIfPresent(Thread.currentThread(), (t, list) -> {
            list.trackers.remove(tracker);
            return list.trackers.isEmpty() ? null : list;
        });
    }

    public static class ThreadTrackers implements Iterable<ProgressTracker> {
        private final List<ProgressTracker> trackers = new CopyOnWriteArrayList<>();

        @Override
        public Iterator<ProgressTracker> iterator() {
            return trackers.iterator();
        }

        @Override
        public String toString() {
            return "ThreadTrackers" + trackers;
        }
    }
}
