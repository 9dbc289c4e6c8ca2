package com.brabevel.core.receiver;

import static com.brabevel.core.service.PointrServiceParamsTest.PARAMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.service.PointrService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PointrBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Pointr pointr;

    /** Counts the broadcasts it acts on. */
    static class Probe extends PointrBroadcastReceiver<PointrBroadcastReceiver.Listener> {
        int handled;

        @Override
        protected void handleBroadcast(Context context, Intent intent) {
            handled++;
        }
    }

    @Before
    public void freshPointr() {
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
        Pointr.with(app, new LicenseKeyMap(Collections.singletonMap(PointrEnvironment.PROD, "key")), PointrEnvironment.PROD, Plog.LogLevel.ERROR);
        pointr = Pointr.getPointr();
    }

    private void awaitStateOtherThanOff() throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 5000;
        while (pointr.getState() == Pointr.State.OFF && SystemClock.uptimeMillis() < end) Thread.sleep(10);
    }

    @Test
    public void aBroadcastWhileOffRestartsTheForegroundServiceWithTheSavedParams() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PointrService.class),
                Robolectric.buildService(PointrService.class).create().get().onBind(null));
        pointr.getKeyValueStore().put("POINTR_STARTED_AS_SERVICE", true);
        app.getSharedPreferences("PointrSDK", Context.MODE_PRIVATE).edit().putString("POINTR_SERVICE_PARAMS", PARAMS.serialize()).commit();

        new Probe().onReceive(app, new Intent());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_POINTR_SERVICE_START", started.getAction());
        assertEquals(PARAMS, started.getParcelableExtra("POINTR_SERVICE_PARAMS"));
    }

    @Test
    public void aBroadcastWhileOffStartsPointrWhenTheStoredStateIsNotOff() throws Exception {
        pointr.getKeyValueStore().put("POINTR_STATE", Pointr.State.RUNNING.getVal());
        Probe probe = new Probe();
        probe.onReceive(app, new Intent());
        awaitStateOtherThanOff();
        assertTrue(pointr.getState() != Pointr.State.OFF);
        assertNull(shadowOf(app).getNextStartedService());

        probe.handled = 0;
        probe.onReceive(app, new Intent());
        assertEquals(1, probe.handled);
    }

    @Test
    public void nothingStoredOrAnUnknownStateStartsNothingAndTheBroadcastIsNotHandled() throws Exception {
        Probe probe = new Probe();
        probe.onReceive(app, new Intent());
        pointr.getKeyValueStore().put("POINTR_STATE", 7);
        probe.onReceive(app, new Intent());
        Thread.sleep(200);
        assertEquals(Pointr.State.OFF, pointr.getState());
        assertEquals(0, probe.handled);
    }
}
