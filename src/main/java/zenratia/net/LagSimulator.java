/*
 * Delays tasks by a fixed time. run() stamps each task with an absolute due time and a sequence
 * number and queues it in a DelayQueue, and a single daemon thread takes due tasks and runs them
 * one at a time until close().
 */
package zenratia.net;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs each task on its own thread once the delay (in milliseconds) has
 *  passed since it was given, in the order given.
 */
public class LagSimulator {

    static Logger log = LoggerFactory.getLogger(LagSimulator.class);

    private final long delayNanos;
    private final AtomicLong sequence = new AtomicLong();
    private final DelayQueue<Task> queue = new DelayQueue<>();
    private final Thread thread;
    private volatile boolean running = true;

    public LagSimulator( String name, long delayMs ) {
        this.delayNanos = TimeUnit.MILLISECONDS.toNanos(delayMs);
        this.thread = new Thread(this::runTasks, "LagSimulator:" + name);
        thread.setDaemon(true);
        thread.start();
    }

    public void run( Runnable task ) {
        // For example, a 100 ms delay adds 100,000,000 ns to the current nanoTime.
        queue.add(new Task(task, System.nanoTime() + delayNanos, sequence.getAndIncrement()));
    }

    /**
     *  Stops the thread; tasks still waiting are dropped.
     */
    public void close() {
        running = false;
        thread.interrupt();
    }

    private void runTasks() {
        while( running ) {
            try {
                // take() blocks until the earliest task is due; a task's RuntimeException is
                // logged below so the loop keeps running.
                queue.take().task.run();
            } catch( InterruptedException e ) {
                // close() was called
            } catch( RuntimeException e ) {
                log.error("Error running delayed task", e);
            }
        }
    }

    private static class Task implements Delayed {
        final Runnable task;
        final long time;
        final long seq;

        Task( Runnable task, long time, long seq ) {
            this.task = task;
            this.time = time;
            this.seq = seq;
        }

        @Override
        public long getDelay( TimeUnit unit ) {
            // This is zero or negative once the due time has passed, which is when take() hands
            // the task out.
            return unit.convert(time - System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        @Override
        public int compareTo( Delayed o ) {
            Task other = (Task)o;
            int c = Long.compare(time, other.time);
            // Equal due times fall back to seq, so those tasks run in the order run() received
            // them.
            return c != 0 ? c : Long.compare(seq, other.seq);
        }
    }
}
