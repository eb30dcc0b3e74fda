/*
 * Checks that LagSimulator, built with 200, holds submitted tasks for at least 200 ms and then
 * runs all 50 in the order they were given. close() sits in the finally block, so the simulator is
 * shut down even when an assertion fails.
 */
package zenratia.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import static org.junit.Assert.*;

public class LagSimulatorTest {

    @Test
    public void runsTasksInOrderAfterTheDelay() throws Exception {
        LagSimulator lag = new LagSimulator("test", 200);
        try {
            // Tasks may run on a thread other than the test's, so the list has to allow concurrent
            // writes and reads.
            List<Integer> ran = new CopyOnWriteArrayList<>();
            CountDownLatch done = new CountDownLatch(50);
            long start = System.nanoTime();
            for( int i = 0; i < 50; i++ ) {
                // A lambda can capture only effectively final locals, so the loop counter is
                // copied.
                int n = i;
                lag.run(() -> {
                    ran.add(n);
                    done.countDown();
                });
            }
            // This is half the 200 ms, so any task that has already run skipped the delay.
            Thread.sleep(100);
            assertTrue("Ran before the delay:" + ran, ran.isEmpty());
            assertTrue(done.await(5, TimeUnit.SECONDS));
            // The clock started before the first submit, so this fails if all 50 tasks finish in
            // under 200 ms.
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
            for( int i = 0; i < 50; i++ ) {
                assertEquals(i, (int)ran.get(i));
            }
        } finally {
            lag.close();
        }
    }
}
