package com.brabevel.core.service;

import static com.brabevel.core.service.PointrServiceParamsTest.PARAMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.brabevel.KeyValueStore;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.receiver.StartupBroadcastReceiver;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PointrServiceTest {
    private static final String RESTART_ACTION = "com.brabevel.core.receiver.RESTART_ACTION";
    private final Application app = RuntimeEnvironment.getApplication();
    private Pointr pointr;
    private ServiceController<PointrService> controller;

    /** A fresh Pointr, and a service that binding connects to, as the system would. */
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
        Pointr.with(app, new LicenseKeyMap(Collections.singletonMap(PointrEnvironment.PROD, "key")), PointrEnvironment.PROD, Plog.LogLevel.ERROR);
        pointr = Pointr.getPointr();
        controller = Robolectric.buildService(PointrService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PointrService.class), controller.get().onBind(null));
    }

    private static Intent startIntent(boolean withParams) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointrService.class).setAction("ACTION_POINTR_SERVICE_START");
        return withParams ? intent.putExtra("POINTR_SERVICE_PARAMS", PARAMS) : intent;
    }

    private String savedParams() {
        return app.getSharedPreferences("PointrSDK", Context.MODE_PRIVATE).getString("POINTR_SERVICE_PARAMS", null);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private boolean restartBroadcastSent() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> RESTART_ACTION.equals(i.getAction()));
    }

    @Test
    public void startAsForegroundServiceShowsTheNotificationAndStoppingReleasesEverything() {
        PointrService service = controller.get();
        pointr.startAsForegroundService(PARAMS, true);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_POINTR_SERVICE_START", start.getAction());
        controller.withIntent(start).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isForegroundService());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        KeyValueStore store = pointr.getKeyValueStore();
        assertTrue(store.getBoolean("POINTR_STARTED_AS_SERVICE"));
        assertTrue(store.getBoolean("POINTR_KEEP_CPU_ON"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        pointr.stopForegroundService();
        assertFalse(lock.isHeld());
        assertFalse(store.getBoolean("POINTR_STARTED_AS_SERVICE"));
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        Intent stop = shadowOf(app).getNextStartedService();
        while (!"ACTION_POINTR_SERVICE_STOP".equals(stop.getAction())) stop = shadowOf(app).getNextStartedService();
        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertNull(savedParams());
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(restartBroadcastSent());
    }

    @Test
    public void anAcceptedStartSavesTheParamsAndArmsTheWakeUpAlarmNineMinutesAhead() {
        controller.withIntent(startIntent(true)).startCommand(0, 1);
        assertEquals(PARAMS, PointrServiceParams.deserialize(savedParams()));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 9 * 60 * 1000, alarm.getTriggerAtMs(), 1000);
        assertEquals(StartupBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aStartWithoutParamsStopsTheService() {
        controller.withIntent(startIntent(false)).startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void aStickyRestartRebuildsTheSavedParams() {
        controller.withIntent(startIntent(true)).startCommand(0, 1);
        PointrService restarted = Robolectric.buildService(PointrService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertEquals(PARAMS, restarted.getPointrServiceParams());
        assertFalse(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void aStickyRestartWithoutSavedParamsStops() {
        PointrService restarted = Robolectric.buildService(PointrService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void aKillThatWasNotAskedForRestartsTheForegroundServiceWithTheSameParams() {
        controller.withIntent(startIntent(true)).startCommand(0, 1);
        controller.destroy();
        assertTrue(restartBroadcastSent());
        shadowOf(Looper.getMainLooper()).idle();

        Intent restart = shadowOf(app).getNextStartedService();
        assertNotNull("the restart receiver started no service", restart);
        assertEquals(PARAMS, restart.getParcelableExtra("POINTR_SERVICE_PARAMS"));
        assertTrue(pointr.getKeyValueStore().getBoolean("POINTR_STARTED_AS_SERVICE"));
    }

    @Test
    public void keepCpuOnTakesOneWakeLockAndWithoutItNoneIsTaken() {
        pointr.startAsForegroundService(PARAMS, false);
        assertNull(ShadowPowerManager.getLatestWakeLock());

        pointr.startAsForegroundService(PARAMS, true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        pointr.startAsForegroundService(PARAMS, true);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        pointr.stopForegroundService();
        assertFalse(lock.isHeld());
    }
}
