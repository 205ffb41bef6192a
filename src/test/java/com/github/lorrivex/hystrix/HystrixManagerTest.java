/*
 * Drives HystrixManager end to end: each test loads a text config, then runs this class's own
 * no-argument methods by reflection through execute and checks the value or fallback returned.
 * Other checks cover which per-method setters a load keeps, the Hystrix properties registered for
 * a command, and which entries loadConfig refuses.
 */
package com.github.lorrivex.hystrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.github.autoconf.api.TextConfig;
import com.google.common.collect.ImmutableSet;
import com.netflix.hystrix.HystrixCommandKey;
import com.netflix.hystrix.HystrixCommandMetrics;
import com.netflix.hystrix.HystrixCommandProperties;
import com.netflix.hystrix.HystrixCommandProperties.ExecutionIsolationStrategy;

import java.util.concurrent.Callable;

import org.junit.Test;

// Hystrix caches a command's properties by its key, the method's name: each setting has a method of its own.
public class HystrixManagerTest {
    /**
     * JUnit 4 builds a new test instance for every test method, so each test starts with a fresh
     * manager.
     */
    private final HystrixManager manager = new HystrixManager();

    public String quick() {
        return "result";
    }

    public String slow() throws InterruptedException {
        // A 1500 ms sleep outlasts the 100 ms that the timeout test sets for slow, but it stays
        // under that test's common 3000 ms.
        Thread.sleep(1500);
        return "late";
    }

    public String fails() {
        throw new IllegalStateException("broken");
    }

    public String common() {
        return "common";
    }

    private void load(String text) {
        // Every config is prefixed with enable true, so load("") gives an enabled config with no
        // common or method entries.
        manager.loadConfig(new TextConfig("test", "hystrix.enable = true\n" + text));
    }

    private Object run(String token, String method, Callable<?> fallback) throws Exception {
        // The token is passed apart from the Method, so one method can run under another token's
        // settings, as with unlisted and common.
        return manager.execute(token, this, getClass().getMethod(method), new Object[0], fallback);
    }

    @Test
    public void loadConfigKeepsTheMethodEntriesOfTheLatestConfig() {
        load("hystrix.common = threadCoreSize=4\nhystrix.method.a = timeoutInMilliseconds=100\n"
                + "hystrix.method.b = strategy=SEMAPHORE");
        assertTrue(manager.isEnable());
        assertEquals(ImmutableSet.of("a", "b"), manager.getSetters().keySet());

        // Reloading with only a drops b, so the setters are replaced by each load rather than
        // merged.
        load("hystrix.method.a = timeoutInMilliseconds=100");
        assertEquals(ImmutableSet.of("a"), manager.getSetters().keySet());

        // With enable false, the entry for a is not kept, and the test expects an empty map.
        manager.loadConfig(new TextConfig("test", "hystrix.enable = false\nhystrix.method.a = strategy=THREAD"));
        assertFalse(manager.isEnable());
        assertTrue(manager.getSetters().isEmpty());
    }

    @Test
    public void executeGivesTheResultOrTheFallbackAfterTheTokensTimeout() throws Exception {
        load("hystrix.common = timeoutInMilliseconds=3000\nhystrix.method.slow = timeoutInMilliseconds=100");
        assertEquals("result", run("quick", "quick", () -> "fallback"));
        // Token slow gets 100 ms, below the method's 1500 ms sleep, so the fallback is expected;
        // the common 3000 ms would have let it finish.
        assertEquals("fallback", run("slow", "slow", () -> "fallback"));
    }

    @Test
    public void aFailingMethodGivesTheFallbackAndAFailingOrMissingFallbackGivesNull() throws Exception {
        load("");
        assertEquals("fallback", run("fails", "fails", () -> "fallback"));
        // A fallback that throws, like the null fallback below, is expected to give null, with no
        // exception reaching the caller.
        assertNull(run("fails", "fails", () -> {
            throw new IllegalStateException("fallback broken");
        }));
        assertNull(run("fails", "fails", null));
    }

    @Test
    public void aTokenWithoutEntryUsesTheCommonSettingsWithDefaultsForMissingOrNonNumericOnes() throws Exception {
        load("hystrix.common = strategy=SEMAPHORE, maxConcurrentRequests=many\n"
                + "hystrix.method.other = timeoutInMilliseconds=100");
        // The token unlisted has no hystrix.method entry, so the common settings apply; the
        // properties are then read under the command key common, the method's name.
        assertEquals("common", run("unlisted", "common", null));
        HystrixCommandProperties properties =
                HystrixCommandMetrics.getInstance(HystrixCommandKey.Factory.asKey("common")).getProperties();
        assertEquals(ExecutionIsolationStrategy.SEMAPHORE, properties.executionIsolationStrategy().get());
        // Common sets no timeout and gives maxConcurrentRequests the non-numeric value many, so
        // the test expects the values 5000 and 100 in their place.
        assertEquals(5000, (int) properties.executionTimeoutInMilliseconds().get());
        assertEquals(100, (int) properties.executionIsolationSemaphoreMaxConcurrentRequests().get());
    }

    @Test
    public void anUnknownStrategyOrAnEntryWithoutValueIsRefused() {
        // Lower-case thread is refused, although SEMAPHORE is accepted in the other tests.
        assertThrows(IllegalArgumentException.class, () -> load("hystrix.common = strategy=thread"));
        // A setting name without =value is refused rather than skipped.
        assertThrows(IllegalArgumentException.class, () -> load("hystrix.method.a = timeoutInMilliseconds"));
    }
}
