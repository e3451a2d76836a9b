/*
 * Checks SynchronizedLazyImpl's once-only initialization. The value is cached after the first
 * getValue, and a null result also counts as done. An initializer that throws leaves the lazy
 * uninitialized, so the next getValue runs it again.
 */
package com.beltador.gamelib.function.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class SynchronizedLazyImplTest {

    @Test
    public void initializerRunsOnceAndValueIsCached() {
        AtomicInteger calls = new AtomicInteger();
        // Each run yields a new value, v1 and then v2, so reading v1 twice proves there was only
        // one run.
        SynchronizedLazyImpl<String> lazy = new SynchronizedLazyImpl<>(() -> "v" + calls.incrementAndGet());
        assertFalse(lazy.isInitialized());
        assertEquals("v1", lazy.getValue());
        assertEquals("v1", lazy.getValue());
        assertTrue(lazy.isInitialized());
        assertEquals(1, calls.get());
    }

    @Test
    public void nullResultCountsAsInitialized() {
        AtomicInteger calls = new AtomicInteger();
        SynchronizedLazyImpl<Object> lazy = new SynchronizedLazyImpl<>(() -> {
            calls.incrementAndGet();
            return null;
        });
        assertNull(lazy.getValue());
        // A second null read with calls still at 1 shows that null is not treated as unset.
        assertNull(lazy.getValue());
        assertTrue(lazy.isInitialized());
        assertEquals(1, calls.get());
    }

    @Test
    public void failedInitializerIsRetried() {
        AtomicInteger calls = new AtomicInteger();
        SynchronizedLazyImpl<Integer> lazy = new SynchronizedLazyImpl<>(() -> {
            // Only the first run throws; the second run returns 7.
            if (calls.incrementAndGet() == 1) throw new IllegalStateException("first");
            return 7;
        });
        try {
            lazy.getValue();
            fail();
        } catch (IllegalStateException expected) {
            // The exception reaches the caller, and the failed run is not recorded.
            assertFalse(lazy.isInitialized());
        }
        assertEquals(Integer.valueOf(7), lazy.getValue());
    }
}
