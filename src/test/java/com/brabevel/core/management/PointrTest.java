package com.brabevel.core.management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PointrTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized: states arrive asynchronously while the test thread polls the list.
     */
    private final List<Pointr.State> states = Collections.synchronizedList(new ArrayList<>());

    /**
     * Cleared before and after each test, so no instance leaks into the next one.
     */
    @Before
    @After
    public void noInstance() {
        Pointr.instance = null;
    }

    private static LicenseKeyMap keys(PointrEnvironment environment, String key) {
        return new LicenseKeyMap(Collections.singletonMap(environment, key));
    }

    /**
     * Polls for up to 5 s, then waits 100 ms more so that a late extra state makes the count check
     * fail.
     */
    private void awaitStates(int count) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 5000;
        while (states.size() < count && SystemClock.uptimeMillis() < end) Thread.sleep(10);
        Thread.sleep(100);
        assertEquals(count, states.size());
    }

    private static List<Object> managers(Pointr p) {
        return Arrays.asList(p.getMapManager(), p.getLocationSharingManager(), p.getPoiManager(), p.getGeofenceManager(),
                p.getUserManager(), p.getDataManager(), p.getPathManager(), p.getPositionManager(), p.getVenueFacilityManager(),
                p.getConfigurationManager(), p.getFeatureAvailabilityCoordinator(), p.getWallManager(), p.getGraphManager(),
                p.getInteractionManager(), p.getArController());
    }

    @Test
    public void anAppBuildsPointrOnceStartsItIsRefusedTheLicenceAndStopsIt() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/PointrContent.zip")) {
            // The content is placed in the files directory before the first start.
            Files.copy(in, new File(app.getFilesDir(), "PointrContent.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Pointr.with(app, keys(PointrEnvironment.PROD, "key"), PointrEnvironment.PROD, Plog.LogLevel.ERROR);
        Pointr pointr = Pointr.getPointr();
        // A second with() keeps the first instance; the other key is ignored.
        Pointr.with(app, keys(PointrEnvironment.PROD, "other"), PointrEnvironment.PROD, Plog.LogLevel.ERROR);
        assertSame(pointr, Pointr.getPointr());

        assertEquals(Pointr.State.OFF, pointr.getState());
        // Before start no manager exists, but the key-value store does.
        for (Object manager : managers(pointr)) assertNull(manager);
        assertNotNull(pointr.getKeyValueStore());

        pointr.addListener(states::add);
        pointr.start();
        awaitStates(3);
        // The licence is refused, so start ends in FAILED_VALIDATION, whose value -1 is persisted.
        assertTrue(states.contains(Pointr.State.FAILED_VALIDATION));
        assertEquals(Pointr.State.FAILED_VALIDATION, pointr.getState());
        assertEquals(-1L, pointr.getKeyValueStore().getLong("POINTR_STATE"));
        // Managers are built even though validation failed.
        for (Object manager : managers(pointr)) assertNotNull(manager);
        assertTrue(pointr.waitUntil(Collections.emptySet(), EnumSet.of(DataType.Maps), 1));

        pointr.stop();
        // stop() sends the service its stop action and clears the started-as-service flag, leaving
        // the state as it was.
        assertEquals("ACTION_POINTR_SERVICE_STOP", shadowOf(app).getNextStartedService().getAction());
        assertFalse(pointr.getKeyValueStore().getBoolean("POINTR_STARTED_AS_SERVICE"));
        assertEquals(Pointr.State.FAILED_VALIDATION, pointr.getState());
    }

    @Test
    public void statesMapToTheirValuesAndBackAndUnknownValuesGiveNull() {
        int[] values = new int[Pointr.State.values().length];
        for (Pointr.State state : Pointr.State.values()) {
            values[state.ordinal()] = state.getVal();
            assertSame(state, Pointr.State.valueOf(state.getVal()));
        }
        // Values in ordinal order; the last two are negative.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, -1, -2}, values);
        // Values outside the mapping give null.
        assertNull(Pointr.State.valueOf(7));
        assertNull(Pointr.State.valueOf(-3));
    }

    @Test
    public void everyStartIsRefusedAgainAndAnUnchangedStateNotifiesNobody() throws Exception {
        Pointr.with(app, keys(PointrEnvironment.DEV, "any-key"), PointrEnvironment.DEV, Plog.LogLevel.ERROR);
        Pointr pointr = Pointr.getPointr();
        pointr.addListener(states::add);
        pointr.start();
        awaitStates(3);
        // A second start runs validation again and reports three more states.
        pointr.start();
        awaitStates(6);
        assertFalse(states.contains(Pointr.State.RUNNING));
        assertEquals(Pointr.State.FAILED_VALIDATION, pointr.getState());

        // -1 is FAILED_VALIDATION's value, the current state, so setting it notifies no listener
        // and the count stays 6.
        ReflectionHelpers.callInstanceMethod(pointr, "setState", ReflectionHelpers.ClassParameter.from(int.class, -1));
        awaitStates(6);
    }
}
