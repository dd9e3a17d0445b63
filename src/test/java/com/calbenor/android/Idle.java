/*
 * Polls a condition while pumping the main looper, so a test can wait on work that other threads
 * finish and post back to it.
 */
package com.calbenor.android;

import android.os.Looper;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the main looper run while the app's background work (HTTP calls to the server replacement,
 * thread pools) comes back to it.
 */
public final class Idle {
    private Idle() {
    }

    /** Runs the main looper until done holds or ten seconds pass; returns whether it holds. */
    public static boolean until(BooleanSupplier done) {
        // The deadline is wall-clock time, while each round also moves the looper's clock on by
        // 100 ms, so delayed main-thread tasks fall due faster than they would in real time.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked after each idle, so even one that is already true costs one
            // round.
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short real sleep gives background threads time to run between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports that the condition did not hold.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
