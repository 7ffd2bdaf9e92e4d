/*
 * Builds a core Thread whose listener lets quit() end it and reports the end through a latch. It
 * then checks one one-shot timer and one repeating timer, both with a delay of 10, on that thread.
 * The repeating timer is reset from the test thread. After that it may fire at most once more, and
 * the one-shot timer must have fired exactly once.
 */
package com.normetro.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TimerTest {

    @Test
    void timersFireOnTheThreadUntilResetAndQuitEndsIt() throws Exception {
        CountDownLatch ended = new CountDownLatch(1);
        Thread thread = Thread.create(new ThreadListener() {
            public void threadBegin(Thread t) { }
            public void threadEnd(Thread t) { ended.countDown(); }
            // Returning true lets quit() end the thread, so threadEnd runs and releases the latch.
            public boolean threadQuit(Thread t) { return true; }
        }, "timer-test");

        AtomicInteger once = new AtomicInteger();
        AtomicInteger repeated = new AtomicInteger();
        CountDownLatch thrice = new CountDownLatch(3);
        new Timer(thread, t -> once.incrementAndGet(), false, 10);
        Timer repeating = new Timer(thread, t -> { repeated.incrementAndGet(); thrice.countDown(); }, true, 10);

        assertTrue(thrice.await(5, TimeUnit.SECONDS));
        // Cancelled from this thread, not the timer's
        repeating.reset();
        int fired = repeated.get();
        java.lang.Thread.sleep(100);
        // One extra firing is allowed, for a callback already under way when reset() was called.
        assertTrue(repeated.get() <= fired + 1, "repeating timer fired after reset");
        assertEquals(1, once.get());

        thread.quit();
        assertTrue(ended.await(5, TimeUnit.SECONDS));
    }
}
