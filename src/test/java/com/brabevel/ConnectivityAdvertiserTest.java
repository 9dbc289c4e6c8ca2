package com.brabevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;

import com.brabevel.core.management.PTRListener;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.util.CppSharedPtr;
import com.brabevel.core.util.PTRAdvertiserImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityAdvertiserTest {
    /**
     * Robolectric's application; its shadow ConnectivityManager records the registered network
     * callbacks.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private Set<NetworkCallback> callbacks() {
        return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks();
    }

    @Test
    public void theFirstListenerRegistersTheCallbackChangesReachAllAndTheLastOneLeavingUnregisters() {
        ConnectivityAdvertiser advertiser = new ConnectivityAdvertiser(app);
        // Synchronized in case listeners are called off the test thread.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        ConnectivityAdvertiser.ConnectivityListener a = connected -> seen.add("a " + connected);
        ConnectivityAdvertiser.ConnectivityListener b = connected -> seen.add("b " + connected);
        advertiser.registerListener(a);
        advertiser.registerListener(b);
        // Two listeners share a single system callback.
        assertEquals(1, callbacks().size());

        NetworkCallback callback = callbacks().iterator().next();
        callback.onLost(ShadowNetwork.newInstance(1));
        callback.onAvailable(ShadowNetwork.newInstance(1));
        // Sorted because the order in which listeners are told is not fixed. Each change must
        // reach both listeners exactly once.
        Collections.sort(seen);
        assertEquals(List.of("a false", "a true", "b false", "b true"), seen);

        advertiser.unregisterListener(a);
        // Removing one of two listeners keeps the callback. Only the last removal unregisters it.
        assertEquals(1, callbacks().size());
        advertiser.unregisterListener(b);
        assertTrue(callbacks().isEmpty());
    }

    @Test
    public void pointrStartRegistersItsConnectivityCoordinatorAndStopReleasesIt() {
        // Pointr keeps a static instance. Clearing it lets with() build a fresh one for this test.
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
        Pointr.with(app, new LicenseKeyMap(Collections.singletonMap(PointrEnvironment.PROD, "key")), PointrEnvironment.PROD, Plog.LogLevel.ERROR);
        Pointr pointr = Pointr.getPointr();
        pointr.start();
        // start registers exactly one callback, and stop must leave none.
        assertEquals(1, callbacks().size());
        callbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(1));
        pointr.stop();
        assertTrue(callbacks().isEmpty());
    }

    @Test
    public void aListenerAddedTwiceIsToldOnceAndARemovedOneIsNotTold() {
        PTRAdvertiserImpl<int[]> advertiser = new PTRAdvertiserImpl<>();
        int[] a = new int[1];
        int[] b = new int[1];
        advertiser.addListener(a);
        // Adding the same listener twice keeps one entry, so dispatch counts 1, not 2.
        advertiser.addListener(a);
        advertiser.addListener(b);
        advertiser.removeListener(b);
        // The Kotlin function type returns Unit, so the Java lambda must return Unit.INSTANCE.
        AdvertiserDispatch.INSTANCE.dispatch(advertiser, l -> {
            l[0]++;
            return Unit.INSTANCE;
        });
        assertEquals(1, a[0]);
        assertEquals(0, b[0]);
    }

    /** Records the native calls a NativeAdvertiser makes. */
    static class RecordingAdvertiser extends NativeAdvertiser<PTRListener> {
        final List<String> calls = new ArrayList<>();

        RecordingAdvertiser() {
            // Both native hooks are overridden to record calls, so no native code runs.
            super(new CppSharedPtr(1));
        }

        @Override
        protected CppSharedPtr createListenerWrapper(CppSharedPtr nativeRef, PTRListener listener) {
            calls.add("create");
            // Handles count up from 101, so the test can see which wrapper is released.
            return new CppSharedPtr(100 + calls.size());
        }

        @Override
        protected void removeListener0(CppSharedPtr nativeRef, CppSharedPtr listenerWrapper) {
            calls.add("remove " + listenerWrapper.pointer);
        }
    }

    @Test
    public void aNativeListenerGetsOneWrapperWhichItsRemovalReleasesOnce() {
        RecordingAdvertiser advertiser = new RecordingAdvertiser();
        PTRListener listener = new PTRListener() { };
        advertiser.addListener(listener);
        // A second add of the same listener creates no second wrapper.
        advertiser.addListener(listener);
        advertiser.removeListener(listener);
        // Removing a listener that is already gone makes no native call.
        advertiser.removeListener(listener);
        assertEquals(List.of("create", "remove 101"), advertiser.calls);
    }

    @Test
    public void fallbacksAnswerOnlyForNull() {
        // A non-null value comes back untouched. The throwing fallback proves it is never called.
        assertEquals("value", FallbackRunnerKt.orFallback("value", () -> {
            throw new AssertionError("fallback used for a value");
        }));
        assertEquals("fallback", FallbackRunnerKt.orFallback(null, () -> "fallback"));
        List<String> ran = new ArrayList<>();
        // runIfNull returns its argument either way but runs the block only for null.
        assertEquals("value", FallbackRunner.INSTANCE.runIfNull("value", () -> {
            ran.add("value");
            return Unit.INSTANCE;
        }));
        assertNull(FallbackRunner.INSTANCE.runIfNull(null, () -> {
            ran.add("null");
            return Unit.INSTANCE;
        }));
        assertEquals(List.of("null"), ran);
    }
}
