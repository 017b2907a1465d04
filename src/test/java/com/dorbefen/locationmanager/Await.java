package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/** Waits for work on BackgroundGeolocation's thread pool to show its result. */
public final class Await {
    /**
     * Polls every 20 ms for up to 10 s. The final check is the assertion, so a condition met right
     * at the deadline still passes.
     */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
