package com.brabevel.core.map.widget.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabevel.core.bluetooth.models.RawBeaconData;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.internal.PositionManagerImpl;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.ui.PoiView;
import com.brabevel.core.map.ui.SimpleDrawable;
import com.brabevel.core.map.widget.maptrackingmode.MapTrackingMode;
import com.brabevel.core.map.widget.poi.PoiDetailViewEvent;
import com.brabevel.core.map.widget.route.RouteHeaderView;
import com.brabevel.core.pathfinding.session.PathSession;
import com.brabevel.core.pathfinding.session.PathSessionState;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.internal.LocationDataSupplierImpl;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.dorbeno.comfy.MapExampleActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The map screen in the example activity (sample content: POI "reception" on level 0, "cafe" on level 1). */
@RunWith(RobolectricTestRunner.class)
public class PTRMapFragmentTest {
    /**
     * open() reassigns these; the controller drives recreation and lifecycle steps.
     */
    private ActivityController<MapExampleActivity> controller;
    private PTRMapFragment map;
    private Pointr pointr;
    /**
     * Listener calls recorded as "level N" and "PREVIOUS -> MODE".
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void openMap() throws Exception {
        open("src/test/resources/PointrContent.zip");
        map.addListener(new PTRMapFragmentListener() {
            @Override
            public void onMapChanged(PTRMapFragment mapFragment, Level level) {
                events.add("level " + level.getIndex());
            }

            @Override
            public void onMapTrackingModeChangedTo(PTRMapFragment mapFragment, MapTrackingMode previous, MapTrackingMode mode) {
                events.add(previous + " -> " + mode);
            }

            @Override
            public void onMapSingleTapped(PTRMapFragment mapFragment, MotionEvent event) {
            }

            @Override
            public void onPoiDetailViewEvent(PTRMapFragment mapFragment, PoiDetailViewEvent event, PoiContainer poiContainer) {
            }

            @Override
            public void onRouteHeaderViewEvent(PTRMapFragment mapFragment, RouteHeaderView.Event event, RouteHeaderView view) {
            }
        });
    }

    /** A new Pointr on that content and the map example on it. */
    private void open(String content) throws Exception {
        // Clears the static instance field so the activity built next starts without a Pointr. A
        // second open() within a test relies on this to switch content.
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
        // The app always loads the file under this fixed name. openMap has already copied one
        // archive there, so REPLACE_EXISTING is needed for a second open(); without it Files.copy
        // throws FileAlreadyExistsException.
        Files.copy(Paths.get(content), new File(RuntimeEnvironment.getApplication().getFilesDir(), "PointrContent.zip").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        controller = Robolectric.buildActivity(MapExampleActivity.class).setup();
        settle();
        map = controller.get().mapFragment;
        pointr = Pointr.getPointr();
    }

    /** Lets the fragment's executors, the core and the main looper run. */
    private static void settle() throws InterruptedException {
        // Forty rounds of 10 ms give at least 400 ms per call. The sleep gives background
        // executors real time, and idle() runs whatever they posted to the main looper.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void running() throws Exception {
        // Calls the private setState with 4 by reflection. Tests that feed beacons call this
        // first.
        ReflectionHelpers.callInstanceMethod(pointr, "setState", ClassParameter.from(int.class, 4));
    }

    /** Beacon 100/1 of the sample stands on level 0. */
    private void beacon() throws Exception {
        // The field is private and read by reflection. The cast fails if it holds another supplier
        // type.
        Field f = Pointr.class.getDeclaredField("locationDataSupplier");
        f.setAccessible(true);
        ((LocationDataSupplierImpl) f.get(pointr)).feedBeaconData(new RawBeaconData((short) 100, (short) 1,
                "F7826DA6-4FA2-4E98-8024-BC5B71E0893E", -60, new ArrayMap<>(), System.currentTimeMillis()));
        // The reading reaches the position manager and the pin only after settling.
        settle();
    }

    private Level level(int index) {
        // Uses the first venue and its first facility. The index is a list position, and the
        // sample's levels are listed so that it matches getIndex().
        Venue venue = pointr.getVenueFacilityManager().getVenues().iterator().next();
        return venue.getFacilities().get(0).getLevels().get(index);
    }

    private static boolean shows(View view, String text) {
        // A hidden view hides its whole subtree, even if a child holds the text. Text must match
        // in full.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void click(ViewGroup view, int child) throws InterruptedException {
        // Children are addressed by position. In these layouts, 2 and 3 on the POI card are
        // navigate and close, and 1 on the route header is cancel.
        view.getChildAt(child).performClick();
        settle();
    }

    @Test
    public void showsTheSelectedLevelAndKeepsItAcrossRecreation() throws Exception {
        assertEquals(0, map.getCurrentLevel().getIndex());
        assertEquals(8, map.getMapCanvas().getBaseWidth());
        assertTrue(map.getMapCanvas().getTileCanvasViewGroup().getBackground() instanceof BitmapDrawable);
        assertEquals(1, map.getMapCanvas().getTileCanvasViewGroup().getTiles().size());

        map.getMapDataHandler().set(level(1));
        settle();
        assertEquals(1, map.getCurrentLevel().getIndex());
        assertTrue(events.contains("level 1"));

        // recreate() builds a new activity and fragment, so the fragment is read from
        // controller.get() again; map still points to the old one.
        controller.recreate();
        settle();
        assertEquals(1, controller.get().mapFragment.getCurrentLevel().getIndex());
    }

    @Test
    public void aLevelWithoutTilesAndBackKeepsTheShownLevelAcrossRecreation() throws Exception {
        // The second archive has a facility with identifier 11. Its first level has no tiles.
        open("src/test/resources/TwoFacilitiesContent.zip");
        map.getMapDataHandler().set(pointr.getVenueFacilityManager().getFacility(11).getLevels().get(0));
        settle();
        map.getMapDataHandler().set(level(0));
        settle();
        controller.recreate();
        settle();
        // level(0) now comes from the second content.
        assertEquals(level(0), controller.get().mapFragment.getCurrentLevel());
    }

    @Test
    public void mapUpdatesOfOtherLevelsAreIgnored() throws Exception {
        MapDataHandler handler = map.getMapDataHandler();
        // Only the events of this update may count.
        events.clear();
        // An update for level 1 while level 0 is shown changes nothing and fires no event.
        handler.onMapManagerChangedMap(map.getCurrentVenue(), level(1).getFacility(), level(1), DataType.Maps, false);
        settle();
        assertEquals(0, map.getCurrentLevel().getIndex());
        assertTrue(events.isEmpty());
        handler.onMapManagerChangedMap(map.getCurrentVenue(), level(0).getFacility(), level(0), DataType.Maps, false);
        settle();
        assertTrue(events.contains("level 0"));
    }

    @Test
    public void restoringAMissingLevelFallsBackToTheFirst() throws Exception {
        map.getMapDataHandler().set(level(1));
        settle();
        Bundle state = new Bundle();
        state.putInt("BUNDLE_FACILITY_ID", level(0).getFacility().getInternalIdentifier());
        // There is no level 7 in the sample, so restoring falls back to index 0, even though level
        // 1 was shown.
        state.putInt("BUNDLE_CURRENT_LEVEL", 7);
        map.getMapDataHandler().restoreState(state);
        settle();
        assertEquals(0, map.getCurrentLevel().getIndex());
    }

    @Test
    public void drawsTheLevelPoisAndHighlightsOne() throws Exception {
        MapDrawableHandler drawables = map.getMapDrawableHandler();
        // Views are keyed by the drawable identifier.
        PoiView reception = (PoiView) drawables.getMapDrawableMap().get("reception");
        assertNotNull(reception.getParent());

        map.highlightMapDrawable(reception.getPoi(), true);
        settle();
        assertTrue(reception.isHighlighted());
        assertSame(reception.getPoi(), map.getSelectedMapDrawable());
        assertSame(reception.getPoi(), map.getPoiViewClashResolver().getSelectedPoi());
        assertTrue(shows(map.getPoiDetailView(), "Reception"));

        map.unhighlightMapDrawable(reception.getPoi());
        settle();
        assertFalse(((PoiView) drawables.getMapDrawableMap().get("reception")).isHighlighted());
        assertNull(map.getSelectedMapDrawable());

        SimpleDrawable marker = new SimpleDrawable();
        marker.setIdentifier("marker");
        map.addMapDrawable(marker);
        settle();
        View markerView = drawables.getMapDrawableMap().get("marker");
        assertNotNull(markerView.getParent());
        map.removeMapDrawable(marker);
        settle();
        assertNull(markerView.getParent());

        map.getMapDataHandler().set(level(1));
        settle();
        assertTrue(drawables.getMapDrawableMap().containsKey("cafe"));
        assertFalse(drawables.getMapDrawableMap().containsKey("reception"));
    }

    @Test
    public void clashingPoiViewsGiveWayToTheSelectedOne() throws Exception {
        PoiView reception = (PoiView) map.getMapDrawableHandler().getMapDrawableMap().get("reception");
        // Only "twin" gets a custom view; every other identifier gets null.
        map.setMapDrawableViewSupplier((drawable, context) ->
                drawable.getIdentifier().equals("twin") ? new PoiView(context, reception.getPoi()) : null);
        SimpleDrawable twin = new SimpleDrawable();
        twin.setIdentifier("twin");
        // Placing twin on reception's coordinates makes the two views clash. The highlighted one
        // stays visible and the other goes GONE.
        twin.setX(reception.getPoi().getX());
        twin.setY(reception.getPoi().getY());
        map.addMapDrawable(twin);
        map.highlightMapDrawable(reception.getPoi(), false);
        settle();
        assertEquals(View.VISIBLE, map.getMapDrawableHandler().getMapDrawableMap().get("reception").getVisibility());
        assertEquals(View.GONE, map.getMapDrawableHandler().getMapDrawableMap().get("twin").getVisibility());
    }

    @Test
    public void userLocationShowsThePinAndTheButtonCyclesTheModes() throws Exception {
        // With no location yet, the button only shows a message.
        map.getMapTrackingModeButton().performClick();
        settle();
        assertTrue(shows(map.getRootCoordinatorLayout(), "Location not available"));

        running();
        beacon();
        View pin = map.getMapDrawableHandler().getUserPositionView();
        assertNotNull(pin.getParent());
        // The first fix sets state 2. From there, three clicks give 3, 1 and then 2 again.
        assertEquals(2, map.getMapTrackingModeButton().getState());
        int[] states = new int[3];
        for (int i = 0; i < 3; i++) {
            map.getMapTrackingModeButton().performClick();
            settle();
            states[i] = map.getMapTrackingModeButton().getState();
        }
        assertEquals("[3, 1, 2]", java.util.Arrays.toString(states));

        // A LOST location removes the pin and resets the button to state 0.
        Level level = level(0);
        ((PositionManagerImpl) pointr.getPositionManager()).onCalculatedLocation(new CalculatedLocation(0.25f, 0.5f, 0, 0,
                level.getFacility().getVenue(), level.getFacility(), level, CalculatedLocation.LocationType.INDOOR,
                CalculatedLocation.LocationState.LOST));
        settle();
        assertNull(pin.getParent());
        assertEquals(0, map.getMapTrackingModeButton().getState());
    }

    @Test
    public void disablingTheLocationHidesThePinAndEnablingAfterARestartShowsItAgain() throws Exception {
        running();
        beacon();
        View pin = map.getMapDrawableHandler().getUserPositionView();
        MapLocationUpdateHandler locations = map.getMapLocationUpdateHandler();
        locations.setEnabled$comfy(false);
        settle();
        assertNull(pin.getParent());
        // Runs a full stop and restart. Afterwards, re-enabling plus a new beacon must reattach
        // the same pin view as before.
        controller.pause().stop().restart().start().resume();
        settle();
        locations.setEnabled$comfy(true);
        beacon();
        assertNotNull(pin.getParent());
    }

    @Test
    public void draggingTheMapEndsTheTrackingMode() throws Exception {
        running();
        beacon();
        assertEquals(MapTrackingMode.LOCATION_TRACKING, map.getMapTrackingModeHandler().getCurrentMapTrackingMode());
        View canvas = map.getMapCanvas();
        long t = SystemClock.uptimeMillis();
        // A drag of 60 px on both axes over 100 ms. It ends tracking and sets the button state to
        // 1.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 160, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160, 160, 0));
        settle();
        assertEquals(MapTrackingMode.NO_TRACKING, map.getMapTrackingModeHandler().getCurrentMapTrackingMode());
        assertEquals(1, map.getMapTrackingModeButton().getState());
    }

    @Test
    public void trackingModeListenersHearOnlyRealChanges() throws Exception {
        events.clear();
        map.setMapTrackingMode(MapTrackingMode.LOCATION_TRACKING);
        settle();
        // Setting the current mode again must not notify listeners.
        map.setMapTrackingMode(MapTrackingMode.LOCATION_TRACKING);
        settle();
        assertEquals(List.of("NO_TRACKING -> LOCATION_TRACKING"), events);
    }

    @Test
    public void navigateToPoiShowsTheRouteUntilItIsCancelled() throws Exception {
        running();
        beacon();
        PoiView reception = (PoiView) map.getMapDrawableHandler().getMapDrawableMap().get("reception");
        map.highlightMapDrawable(reception.getPoi(), false);
        settle();
        // The click below must still work after a garbage collection.
        System.gc();
        click(map.getPoiDetailView(), 2);
        assertNotNull(map.getCurrentPathSession());
        assertTrue(map.getMapDrawableHandler().getMapDrawableMap().containsKey("destinationMarkerKey"));
        assertEquals(View.VISIBLE, map.getRouteHeaderView().getVisibility());
        assertEquals(View.GONE, map.getMapTrackingModeButton().getVisibility());
        // While routing, the button is hidden and holds state 4.
        assertEquals(4, map.getMapTrackingModeButton().getState());

        click(map.getRouteHeaderView(), 1);
        assertNull(map.getCurrentPathSession());
        // After cancelling, only reception remains. The destination marker is gone.
        assertEquals(List.of("reception"), new ArrayList<>(map.getMapDrawableHandler().getMapDrawableMap().keySet()));
        assertEquals(View.GONE, map.getRouteHeaderView().getVisibility());
        assertEquals(View.VISIBLE, map.getMapTrackingModeButton().getVisibility());
    }

    @Test
    public void navigateWithoutAPathShowsAToastAndCloseClosesTheCard() throws Exception {
        PoiView reception = (PoiView) map.getMapDrawableHandler().getMapDrawableMap().get("reception");
        map.highlightMapDrawable(reception.getPoi(), false);
        settle();
        click(map.getPoiDetailView(), 2);
        // Without running() and a beacon there is no user location, so no route is found.
        assertEquals("No route could be found", ShadowToast.getTextOfLatestToast());
        click(map.getPoiDetailView(), 3);
        assertEquals(View.GONE, map.getPoiDetailView().getVisibility());
    }

    @Test
    public void aNewSessionWaitsForTheRunningOneToEnd() throws Exception {
        running();
        beacon();
        PoiView reception = (PoiView) map.getMapDrawableHandler().getMapDrawableMap().get("reception");
        // Both sessions lead to the same POI. Showing the second must end the first.
        PathSession first = pointr.getPathManager().startPathSession(List.of(reception.getPoi()));
        PathSession second = pointr.getPathManager().startPathSession(List.of(reception.getPoi()));
        map.setCurrentPathSession(first);
        settle();
        map.setCurrentPathSession(second);
        settle();
        assertEquals(PathSessionState.Inactive, first.getState());
        assertSame(second, map.getCurrentPathSession());
        assertTrue(map.getMapDrawableHandler().getMapDrawableMap().containsKey("destinationMarkerKey"));

        // path finding disabled while a third session waits for the second to end
        map.setCurrentPathSession(pointr.getPathManager().startPathSession(List.of(reception.getPoi())));
        // The third session waits for the second to end, so this polls up to 100 × 10 ms for that.
        // It stops as soon as the second is Inactive and goes on anyway after about one second.
        for (int i = 0; i < 100 && second.getState() != PathSessionState.Inactive; i++) Thread.sleep(10);
        // Disabling path handling while the third session is queued must leave no session and no
        // destination marker.
        map.getMapPathHandler().setEnabled$comfy(false);
        settle();
        assertNull(map.getCurrentPathSession());
        assertFalse(map.getMapDrawableHandler().getMapDrawableMap().containsKey("destinationMarkerKey"));
    }
}
