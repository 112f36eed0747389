/*
 * Tests four providers, each of which wraps one Context lookup. invoke must return the same object
 * the context hands out, or null when the context has no such service. The test also calls the
 * providers many times in a random order, and checks the static uid and thread id readers, which
 * cache their value behind a call counter.
 */
package com.zalmeza.android.fpjs_pro_internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Process;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachProviderGivesTheContextsServiceOrNullWithoutOne() {
        assertSame(context.getSystemService(Context.ACTIVITY_SERVICE), new ActivityManagerProvider(context).invoke());
        assertSame(context.getSystemService(Context.SENSOR_SERVICE), new SensorManagerProvider(context).invoke());
        assertSame(context.getSystemService(Context.INPUT_SERVICE), new InputManagerProvider(context).invoke());
        assertSame(context.getContentResolver(), new ContentResolverProvider(context).invoke());

        // This wrapper's getSystemService always gives null. getContentResolver is not overridden,
        // so the resolver provider is left out of the null checks.
        Context bare = new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        };
        assertNull(new ActivityManagerProvider(bare).invoke());
        assertNull(new SensorManagerProvider(bare).invoke());
        assertNull(new InputManagerProvider(bare).invoke());
    }

    @Test
    public void providersTakeManyCallsInAnyOrder() {
        // The fixed seed makes the 5000 calls the same on every run. The test passes as long as no
        // call throws.
        Random random = new Random(42);
        for (int i = 0; i < 5000; i++) {
            switch (random.nextInt(4)) {
                case 0: new ActivityManagerProvider(context).invoke(); break;
                case 1: new ContentResolverProvider(context).invoke(); break;
                case 2: new InputManagerProvider(context).invoke(); break;
                default: new SensorManagerProvider(context).invoke();
            }
        }
    }

    @Test
    public void processUidAndThreadIdServeTheCachedValueBetweenReads() {
        // With the counter reset to 0, the next read is expected to fetch Process.myUid().
        SensorManagerProvider.uidCalls = 0;
        assertEquals(Process.myUid(), SensorManagerProvider.processUid());
        // Overwriting the cached field shows that the following reads come from the cache, not
        // from Process.
        SensorManagerProvider.cachedUid = -7;
        assertEquals(-7, SensorManagerProvider.processUid());
        // At this counter value, the next read still gives the cached -7, and the read after it
        // fetches the real uid again.
        SensorManagerProvider.uidCalls = 9_678_266;
        assertEquals(-7, SensorManagerProvider.processUid());
        assertEquals(Process.myUid(), SensorManagerProvider.processUid());

        // The thread id reader is checked the same way, with its own counter and cache.
        InputManagerProvider.threadIdCalls = 0;
        assertEquals(Process.myTid(), InputManagerProvider.threadId());
        InputManagerProvider.cachedThreadId = -7;
        assertEquals(-7, InputManagerProvider.threadId());
        InputManagerProvider.threadIdCalls = 5_687_298;
        assertEquals(-7, InputManagerProvider.threadId());
        assertEquals(Process.myTid(), InputManagerProvider.threadId());
    }
}
