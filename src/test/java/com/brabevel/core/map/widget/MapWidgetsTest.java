package com.brabevel.core.map.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.brabevel.GraphManager;
import com.brabevel.WallAccessor;
import com.brabevel.core.R;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.DataManager;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.widget.mapview.PTRMapCanvas;
import com.brabevel.core.map.widget.mapview.PTRMapFragment;
import com.brabevel.core.map.widget.search.DefaultSearchFragmentHandler;
import com.brabevel.core.map.widget.search.PTRSearchFragment;
import com.brabevel.core.map.widget.search.PTRSearchFragmentListener;
import com.brabevel.core.map.widget.search.PoiSearchResultAdapter;
import com.brabevel.core.map.widget.search.SearchResultRowEvent;
import com.brabevel.core.map.widget.selection.FacilityLevelSelectionController;
import com.brabevel.core.map.widget.selection.FacilityLevelSelectionView;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.core.venue.VenueFacilityManager;
import com.dorbeno.comfy.CordovaHost;
import com.dorbeno.comfy.MapExampleActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Search, facility/level selection, data-load check and debug tools of the map, on the sample content. */
@RunWith(RobolectricTestRunner.class)
public class MapWidgetsTest {
    private CordovaHost host;
    private Pointr pointr;
    private Venue venue;
    private Facility facility;
    /**
     * Copy-on-write: listeners may append from background threads while the test reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void running() throws Exception {
        host = new CordovaHost();
        start("src/test/resources/PointrContent.zip");
    }

    /** Pointr on that content, RUNNING behind the licence; venue 1 and its first facility. */
    private void start(String content) throws Exception {
        // Cleared so a test can call start again on other content and get a new instance.
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
        host.content(content);
        Pointr.with(host.activity.getApplicationContext(), new LicenseKeyMap(Collections.singletonMap(PointrEnvironment.PROD, "key")),
                PointrEnvironment.PROD, Plog.LogLevel.ERROR);
        pointr = Pointr.getPointr();
        pointr.start();
        host.runBehindTheLicence(pointr);
        // Venue 1 and its first facility; a second start replaces both.
        venue = pointr.getVenueFacilityManager().getVenue(1);
        facility = venue.getFacilities().get(0);
    }

    // ---- search

    private PTRSearchFragment search(Venue selected, String query) {
        PTRSearchFragment fragment = new PTRSearchFragment();
        fragment.setSelectedVenue(selected);
        fragment.addListener(new PTRSearchFragmentListener() {
            public void onSearchRowEvent(PTRSearchFragment f, PoiContainer poiContainer, SearchResultRowEvent event) {
                events.add(event + " " + poiContainer.getPoiList().get(0).getName());
            }

            public void onSearchInput(String searchQuery) { events.add("input " + searchQuery); }
        });
        fragment.show(host.activity.getSupportFragmentManager(), "search");
        // The view exists only after the fragment transaction has run.
        host.waitFor(100);
        ((EditText) fragment.requireView().findViewById(R.id.searchQueryEditText)).setText(query);
        // Gives the search time to run before the fragment is inspected.
        host.waitFor(300);
        return fragment;
    }

    /**
     * Hidden fields read as empty, so a joined string shows which fields are shown.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void typingSearchesTheSelectedVenueAndATappedRowGoesToTheListeners() {
        // One POI matches "rec".
        PTRSearchFragment fragment = search(venue, "rec");
        assertEquals(View.GONE, fragment.getLoadingIndicatorProgressBar().getVisibility());
        PoiSearchResultAdapter adapter = fragment.getPoiSearchResultAdapter();
        assertEquals(1, adapter.getItemCount());
        PoiSearchResultAdapter.PoiSummaryViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(host.activity), 0);
        adapter.onBindViewHolder(holder, 0);
        // Row text: name, then facility-level, then description.
        assertEquals("Reception|Main Building-Ground Floor|Front desk", text(holder.itemView, R.id.poiNameTextView) + "|"
                + text(holder.itemView, R.id.poiLocationTextView) + "|" + text(holder.itemView, R.id.poiDescriptionTextView));
        holder.itemView.performClick();
        // Typing is reported before the row tap, which arrives as SHOW_POI.
        assertEquals(Arrays.asList("input rec", "SHOW_POI Reception"), events);
    }

    @Test
    public void aTappedRowClosesTheSearchAndHighlightsThePoiOnItsLevel() {
        // The example activity opens the map on Ground Floor; the cafe is on First Floor, so the
        // tap must switch level.
        MapExampleActivity activity = Robolectric.buildActivity(MapExampleActivity.class).setup().get();
        host.waitFor(500);
        PTRMapFragment map = activity.mapFragment;
        assertEquals("Ground Floor", map.getCurrentLevel().getTitle());
        PTRSearchFragment search = new PTRSearchFragment();
        search.setSelectedVenue(venue);
        search.addListener(new DefaultSearchFragmentHandler(map));
        search.show(activity.getSupportFragmentManager(), "search");
        host.waitFor(100);
        ((EditText) search.requireView().findViewById(R.id.searchQueryEditText)).setText("cafe");
        host.waitFor(300);
        PoiSearchResultAdapter adapter = search.getPoiSearchResultAdapter();
        PoiSearchResultAdapter.PoiSummaryViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        holder.itemView.performClick();
        host.waitFor(1000);
        // The tapped row dismisses the search dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("search"));
        assertEquals("First Floor", map.getCurrentLevel().getTitle());
        assertEquals("cafe", ((Poi) map.getSelectedMapDrawable()).getIdentifier());
        assertEquals(View.VISIBLE, map.getPoiDetailView().getVisibility());
    }

    @Test
    public void withoutAVenueNothingIsSearchedAndTheSpinnerHides() {
        // With no venue the input is still reported, but nothing is searched.
        PTRSearchFragment fragment = search(null, "cafe");
        assertNull(fragment.getSelectedVenue());
        assertEquals(0, fragment.getPoiSearchResultAdapter().getItemCount());
        assertEquals(View.GONE, fragment.getLoadingIndicatorProgressBar().getVisibility());
        assertEquals(Collections.singletonList("input cafe"), events);
    }

    // ---- facility and level selection

    @Test
    public void selectionSetsTheLabelsAndTellsTheListenersAndTheLevelDialogChangesIt() {
        FacilityLevelSelectionView view = new FacilityLevelSelectionView(host.activity);
        FacilityLevelSelectionController controller = new FacilityLevelSelectionController(view, pointr.getVenueFacilityManager());
        controller.addListener((v, f, l) -> events.add(v.getInternalIdentifier() + " " + f.getTitle() + " " + l.getTitle()));
        // Selecting a level labels its facility and level and tells the listener once.
        controller.setSelection(facility.getLevels().get(0));
        host.waitFor(200);
        assertEquals("Facility: Main Building|Level: Ground Floor", labels(view));
        // The level dialog lists the facility's two levels; row 1 picks First Floor and tells the
        // listener again.
        assertEquals(2, pick(view, R.id.selectedLevelTextView, 1));
        assertEquals("Facility: Main Building|Level: First Floor", labels(view));
        assertEquals(Arrays.asList("1 Main Building Ground Floor", "1 Main Building First Floor"), events);
    }

    @Test
    public void backOnTheEarlierFacilityItsEarlierLevelCanBePickedAgain() throws Exception {
        // Replaces the @Before instance with content that has two facilities.
        start("src/test/resources/TwoFacilitiesContent.zip");
        FacilityLevelSelectionView view = new FacilityLevelSelectionView(host.activity);
        FacilityLevelSelectionController controller = new FacilityLevelSelectionController(view, pointr.getVenueFacilityManager());
        controller.addListener((v, f, l) -> events.add(f.getTitle() + " " + l.getTitle()));
        controller.setSelection(facility.getLevels().get(0));
        host.waitFor(200);
        // Picking another facility clears the level and tells no listener until a level is picked.
        pick(view, R.id.selectedFacilityTextView, 1);
        assertEquals("Facility: Annex|Select level", labels(view));
        // Back on the first facility, its first level is picked again, and the repeated selection
        // is reported again.
        pick(view, R.id.selectedFacilityTextView, 0);
        pick(view, R.id.selectedLevelTextView, 0);
        assertEquals("Facility: Main Building|Level: Ground Floor", labels(view));
        assertEquals(Arrays.asList("Main Building Ground Floor", "Main Building Ground Floor"), events);
    }

    /** Taps a label and picks that row of the dialog it opens; returns the dialog's row count. */
    private int pick(View view, int label, int row) {
        view.findViewById(label).performClick();
        host.waitFor(100);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row, position and id are all the row index.
        list.performItemClick(list.getChildAt(row), row, row);
        host.waitFor(200);
        return list.getCount();
    }

    @Test
    public void aFacilityTheManagerLacksDropsTheSelection() {
        VenueFacilityManager real = pointr.getVenueFacilityManager();
        // Every method but getFacility goes to the real manager; getFacility answers null.
        VenueFacilityManager lacking = (VenueFacilityManager) Proxy.newProxyInstance(VenueFacilityManager.class.getClassLoader(),
                new Class<?>[]{VenueFacilityManager.class}, (proxy, method, args) ->
                        method.getName().equals("getFacility") ? null : method.invoke(real, args));
        FacilityLevelSelectionView view = new FacilityLevelSelectionView(host.activity);
        FacilityLevelSelectionController controller = new FacilityLevelSelectionController(view, lacking);
        controller.addListener((v, f, l) -> events.add(l.getTitle()));
        controller.setSelection(facility.getLevels().get(0));
        host.waitFor(200);
        // A facility the manager does not return resets both labels and tells no listener.
        assertEquals("Select facility|Select level", labels(view));
        assertTrue(events.isEmpty());
    }

    private static String labels(View view) {
        return ((TextView) view.findViewById(R.id.selectedFacilityTextView)).getText() + "|"
                + ((TextView) view.findViewById(R.id.selectedLevelTextView)).getText();
    }

    // ---- data-load check

    private final List<DataManager.Listener> dataListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the fake's interface simple name: whether its has… checks answer true; missing
     * names count as true.
     */
    private final Map<String, Boolean> has = new HashMap<>();

    @SuppressWarnings("unchecked")
    private <T> T fake(Class<T> type) {
        // Fake of a manager interface: tracks listeners, answers the has… checks from has, and
        // gives false or null for everything else.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "addListener": dataListeners.add((DataManager.Listener) args[0]); return null;
                case "removeListener": dataListeners.remove(args[0]); return null;
                case "hasTiles": case "hasContentForVenue": case "hasDataForVenue":
                    return has.getOrDefault(type.getSimpleName(), true);
                // Identity equality and hash, so the fake can sit in collections and be removed
                // again.
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                // A boolean result must not be null, since unboxing it would throw.
                default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
    }

    private MapWidgetDataLoadHandler dataLoadHandler() {
        return listened(new MapWidgetDataLoadHandler(fake(DataManager.class), fake(MapManager.class),
                fake(PoiManager.class), fake(GraphManager.class), fake(WallAccessor.class), 1L));
    }

    private MapWidgetDataLoadHandler listened(MapWidgetDataLoadHandler handler) {
        handler.addListener(new MapWidgetDataLoadHandler.Listener() {
            public void onError(DataStateSelection selection, Level level, List<? extends DataType> failedDataTypes) {
                events.add("error " + level.getTitle() + " " + failedDataTypes);
            }

            public void onSuccess(Level level) { events.add("success " + level.getTitle()); }

            public void onTimeOut(Level level) { events.add("timeout " + level.getTitle()); }
        });
        return handler;
    }

    @Test
    public void dataThatIsThereGivesSuccessWithTheSelectedOrFirstLevel() {
        MapWidgetDataLoadHandler handler = dataLoadHandler();
        // A venue check reports its first level; a level check reports that level.
        handler.check(venue);
        host.waitFor(200);
        handler.check(facility.getLevels().get(1));
        host.waitFor(200);
        assertEquals(Arrays.asList("success Ground Floor", "success First Floor"), events);
        // Listeners are removed once a check succeeds.
        assertTrue(dataListeners.isEmpty());
    }

    @Test
    public void aCheckOfTheContentSucceedsOnce() {
        // The same handler on the real managers and the sample content.
        MapWidgetDataLoadHandler handler = listened(new MapWidgetDataLoadHandler(pointr.getDataManager(), pointr.getMapManager(),
                pointr.getPoiManager(), pointr.getGraphManager(), pointr.getWallManager(), 1L));
        for (Level level : facility.getLevels()) {
            handler.check(level);
            host.waitFor(1500);
        }
        assertEquals(Arrays.asList("success Ground Floor", "success First Floor"), events);
    }

    @Test
    public void anOnlineFailureIsAnErrorAnOfflineOneWaitsForTheTimeout() {
        // Walls report no data, so the check waits on the data manager's listener.
        has.put("WallAccessor", false);
        MapWidgetDataLoadHandler handler = dataLoadHandler();
        handler.check(facility);
        host.waitFor(200);
        // Processing ends with the third argument false: no error, and only the timeout follows.
        dataListeners.get(0).onDataManagerEndProcessingDataForVenue(venue, DataType.Walls, false, false, null);
        host.waitFor(1200);
        assertEquals(Collections.singletonList("timeout Ground Floor"), events);
        handler.check(facility);
        host.waitFor(200);
        // A second check registers a new listener; with the third argument true, the failure is an
        // error naming Walls.
        dataListeners.get(dataListeners.size() - 1).onDataManagerEndProcessingDataForVenue(venue, DataType.Walls, true, false, null);
        host.waitFor(1200);
        assertEquals(Arrays.asList("timeout Ground Floor", "error Ground Floor [Walls]"), events);
    }

    @Test
    public void aCheckRightAfterAnotherReplacesIt() {
        has.put("WallAccessor", false);
        MapWidgetDataLoadHandler handler = dataLoadHandler();
        // Holds the handler's executor so that both checks are queued before either runs.
        CountDownLatch busy = new CountDownLatch(1);
        handler.getExecutor$comfy().execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        handler.check(facility);
        handler.check(facility);
        busy.countDown();
        host.waitFor(200);
        // Only one listener remains: the second check replaced the first.
        assertEquals(1, dataListeners.size());
    }

    // ---- debug tools

    private final List<CalculatedLocation> locations = new CopyOnWriteArrayList<>();

    /**
     * The latest location that has a level; those without one are skipped.
     */
    private String lastIndoor() {
        for (int i = locations.size() - 1; i >= 0; i--) {
            if (locations.get(i).getLevel() != null) return where(locations.get(i));
        }
        return "none";
    }

    /**
     * Level title and coordinates ×100, rounded; x 0.75, y 0.5 gives "Ground Floor 75,50".
     */
    private static String where(CalculatedLocation l) {
        return l.getLevel().getTitle() + " " + Math.round(l.getX() * 100) + "," + Math.round(l.getY() * 100);
    }

    /**
     * Rows of a dialog fragment's list, either plain text views or rows holding
     * android.R.id.text1; records them in events and returns the row with exactly that text.
     */
    private View dialogRow(FragmentActivity activity, String tag, String text) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ViewGroup list = (ViewGroup) dialog.requireView();
        List<String> rows = new ArrayList<>();
        View found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i) instanceof TextView ? (TextView) list.getChildAt(i) : list.getChildAt(i).findViewById(android.R.id.text1);
            rows.add(row.getText().toString());
            if (row.getText().toString().equals(text)) found = list.getChildAt(i);
        }
        events.add(tag + " " + rows);
        return found;
    }

    private void tap(FragmentActivity activity, String tag, String text) {
        View row = dialogRow(activity, tag, text);
        // List rows are picked through the list so its item listener fires; other rows take a
        // click.
        if (row.getParent() instanceof ListView) {
            ListView list = (ListView) row.getParent();
            list.performItemClick(row, list.indexOfChild(row), 0);
        } else {
            row.performClick();
        }
    }

    @Test
    public void debugToolsAddJoystickAndButtonsWhoseListsAndPinSimulatePositions() {
        pointr.getPositionManager().addListener(new PositionManager.Listener() {
            public void onPositionManagerCalculatedLocation(CalculatedLocation location) { locations.add(location); }
            public void onPositionManagerDetectedPositionLevelChange(Level level) { }
            public void onPositionManagerPositioningServiceStateChangedTo(PositioningTypes.PositioningServiceState state) { }
            public void onPositionManagerPositionIsFading() { }
            public void onPositionManagerPositionIsLost() { }
        });
        MapExampleActivity activity = Robolectric.buildActivity(MapExampleActivity.class).setup().get();
        host.waitFor(500);
        PTRMapCanvas canvas = activity.mapFragment.getMapCanvas();
        ViewGroup root = (ViewGroup) canvas.getParent();
        // Enabling the tools appends three views after the existing ones: pin, beacon button and
        // geofence button.
        int views = root.getChildCount();
        activity.mapFragment.enablePinJoystick(true);
        host.waitFor(100);
        assertEquals(views + 3, root.getChildCount());
        View pin = root.getChildAt(views);

        ((TextView) root.getChildAt(views + 1)).performClick();
        host.waitFor(300);
        tap(activity, "BeaconSelectionFragment", " • Hall");
        host.waitFor(600);
        // The simulator is stopped so no later location arrives before the last one is read.
        pointr.positionSimulator.stopAllTasks();
        assertEquals("Ground Floor 75,50", lastIndoor());

        ((TextView) root.getChildAt(views + 2)).performClick();
        host.waitFor(300);
        tap(activity, "GeofenceSelectionFragment", " • Geofence 7");
        host.waitFor(300);
        pointr.positionSimulator.stopAllTasks();
        assertEquals("Ground Floor 50,50", lastIndoor());

        long t = SystemClock.uptimeMillis();
        // Pressed at the pin's right edge, halfway down, and held 700 ms: the position moves right
        // and y stays the same.
        pin.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.getWidth(), pin.getHeight() / 2f, 0));
        host.waitFor(700);
        pin.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, pin.getWidth(), pin.getHeight() / 2f, 0));
        host.waitFor(300);
        CalculatedLocation moved = locations.get(locations.size() - 1);
        assertTrue(where(moved), moved.getX() > 0.5f && Math.round(moved.getY() * 100) == 50);

        activity.mapFragment.enablePinJoystick(false);
        // Disabling removes exactly the three added views.
        assertEquals(views, root.getChildCount());
        // The first dialog opened lists each level as a header followed by its beacons.
        assertEquals("BeaconSelectionFragment [Level: Ground Floor,  • Entrance,  • Hall, Level: First Floor,  • Landing]", events.get(0));
    }

    @Test
    public void theGeofenceButtonOnAMapWithoutContentOpensNothing() throws Exception {
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
        host.content("src/test/resources/BrokenPointrContent.zip");
        MapExampleActivity activity = Robolectric.buildActivity(MapExampleActivity.class).setup().get();
        host.waitFor(500);
        activity.mapFragment.enablePinJoystick(true);
        host.waitFor(100);
        ViewGroup root = (ViewGroup) activity.mapFragment.getMapCanvas().getParent();
        // The geofence button is the last child added.
        root.getChildAt(root.getChildCount() - 1).performClick();
        host.waitFor(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("GeofenceSelectionFragment"));
    }
}
