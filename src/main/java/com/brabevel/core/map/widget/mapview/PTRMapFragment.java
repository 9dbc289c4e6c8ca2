package com.brabevel.core.map.widget.mapview;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brabevel.AdvertiserFunction;
import com.brabevel.BackgroundExecutor;
import com.brabevel.core.R;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.ui.MapDrawable;
import com.brabevel.core.map.ui.PTRFragment;
import com.brabevel.core.map.widget.FragmentReadyTaskHandler;
import com.brabevel.core.map.widget.drawable.MapDrawableEventHandler;
import com.brabevel.core.map.widget.drawable.MapDrawableSupplier;
import com.brabevel.core.map.widget.drawable.MapDrawableViewSupplier;
import com.brabevel.core.map.widget.drawable.PoiMapDrawableSupplier;
import com.brabevel.core.map.widget.location.DefaultLocationSupplier;
import com.brabevel.core.map.widget.maptrackingmode.MapTrackingMode;
import com.brabevel.core.map.widget.maptrackingmode.PTRMapTrackingModeButton;
import com.brabevel.core.map.widget.maptrackingmode.PTRMapTrackingModeHandler;
import com.brabevel.core.map.widget.poi.PoiDetailView;
import com.brabevel.core.map.widget.route.RouteHeaderView;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.PathManager;
import com.brabevel.core.pathfinding.session.PathSession;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.util.PTRAdvertiserImpl;

import java.util.Collection;

import kotlin.Unit;

/**
 * The map screen: the level chosen through the MapDataHandler with its POIs, the user pin, routes, the
 * tracking-mode button, the POI card and the route header. Drawable and tracking calls made before the
 * fragment is started are queued until it is.
 */
public class PTRMapFragment extends PTRFragment {
    /**
     * zoomTo multiplies the current scale by this factor, so a scale of 1.5 becomes 3.0.
     */
    private static final float ZOOM_TO_FACTOR = 2f;

    /**
     * Runs the POI update that follows each level change, in place of the caller's thread. It is
     * also handed out through getExecutor.
     */
    private final BackgroundExecutor executor = new BackgroundExecutor(PTRMapFragment.class.toString());
    private final PTRAdvertiserImpl<PTRMapFragmentListener> advertiser = new PTRAdvertiserImpl<>();
    /**
     * Holds drawable and tracking tasks until the fragment is started. handleOnStart runs whatever
     * was queued.
     */
    private final FragmentReadyTaskHandler fragmentReadyTaskHandler = new FragmentReadyTaskHandler(this);

    private View rootCoordinatorLayout;
    private PTRMapCanvas mapCanvas;
    private PTRMapTrackingModeButton mapTrackingModeButton;
    private PoiDetailView poiDetailView;
    private RouteHeaderView routeHeaderView;

    private MapDrawableHandler mapDrawableHandler;
    private PoiViewClashResolver poiViewClashResolver;
    private MapTrackingModeCoordinator mapTrackingModeCoordinator;
    private MapDrawableSupplier mapDrawableSupplier;
    private MapDataHandler mapDataHandler;
    private MapLocationUpdateHandler mapLocationUpdateHandler;
    private MapPathHandler mapPathHandler;
    private PTRMapTrackingModeHandler mapTrackingModeHandler;
    private DebugTools debugTools;
    /**
     * Volatile so that a selection written on one thread is seen by reads on another.
     */
    private volatile MapDrawable selectedMapDrawable;

    public PTRMapFragment() {
        super(R.layout.fragment_ptr_map);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootCoordinatorLayout = view;
        mapCanvas = view.findViewById(R.id.ptrMapCanvas);
        mapTrackingModeButton = view.findViewById(R.id.ptrMapTrackingModeButton);
        poiDetailView = view.findViewById(R.id.ptrPoiDetailView);
        routeHeaderView = view.findViewById(R.id.ptrRouteHeaderView);

        // The listener is a Kotlin function type, so Java must return Unit.INSTANCE.
        mapCanvas.setOnSingleTapListener(event -> {
            advertise(listener -> listener.onMapSingleTapped(this, event));
            return Unit.INSTANCE;
        });
        poiDetailView.setListener((event, poiContainer) -> advertise(listener -> listener.onPoiDetailViewEvent(this, event, poiContainer)));
        routeHeaderView.setListener((event, header) -> advertise(listener -> listener.onRouteHeaderViewEvent(this, event, header)));

        // The handler is created before the clash resolver, which reads its drawable map.
        mapDrawableHandler = new MapDrawableHandler(mapCanvas);
        // A tapped drawable is highlighted (a POI also opens its card) until another handler is set.
        mapDrawableHandler.setMapDrawableEventHandler(mapDrawable -> highlightMapDrawable(mapDrawable, false));
        poiViewClashResolver = new PoiViewClashResolver(mapCanvas, mapDrawableHandler);
        // The level is read through a method reference at each call. It is null until
        // mapDataHandler exists.
        mapTrackingModeCoordinator = new MapTrackingModeCoordinator(mapCanvas, this::getCurrentLevel);
    }

    @Override
    protected void handleOnActivityCreated(@Nullable Bundle savedInstanceState) {
        Pointr pointr = Pointr.getPointr();
        MapManager mapManager = pointr.getMapManager();
        PoiManager poiManager = pointr.getPoiManager();
        PathManager pathManager = pointr.getPathManager();
        // If any manager is missing, every handler below stays null, and every later member checks
        // for that. For example, getCurrentLevel then returns null.
        if (mapManager == null || poiManager == null || pathManager == null || pointr.getVenueFacilityManager() == null) {
            Plog.w("Pointr is not started, the map stays empty");
            return;
        }
        mapDrawableSupplier = new PoiMapDrawableSupplier(poiManager);
        mapDataHandler = new MapDataHandler(mapManager, pointr.getVenueFacilityManager(), mapCanvas, getResources());
        // On each level change the listeners hear of it first, then the level's POIs are reloaded
        // on the executor.
        mapDataHandler.addFacilityAndLevelUpdatedListener(level -> {
            advertise(listener -> listener.onMapChanged(this, level));
            updateMapPois(level);
            return Unit.INSTANCE;
        });
        mapLocationUpdateHandler = new MapLocationUpdateHandler(new DefaultLocationSupplier(), this);
        mapPathHandler = new MapPathHandler(this, pathManager, poiManager);
        mapTrackingModeHandler = new PTRMapTrackingModeHandler(this);
        mapTrackingModeButton.setListener(mapTrackingModeHandler);
        // The user's pan ends a tracking mode
        mapCanvas.setOnPanListener(() -> {
            mapTrackingModeHandler.handleMapScroll();
            return Unit.INSTANCE;
        });
        debugTools = new DebugTools(mapCanvas, mapDataHandler);

        // The handler is started before the saved map state and the saved path are applied to it.
        mapDataHandler.start();
        mapDataHandler.restoreState(savedInstanceState);
        mapPathHandler.restoreState(savedInstanceState);
    }

    @Override
    protected void handleOnStart() {
        // Null when handleOnActivityCreated returned early, in which case nothing is started.
        if (mapLocationUpdateHandler != null) mapLocationUpdateHandler.start();
        // The queued drawable and tracking tasks run only now, after location updates have
        // started.
        fragmentReadyTaskHandler.runPendingOperations();
    }

    @Override
    protected void handleOnStop() {
        if (mapLocationUpdateHandler != null) mapLocationUpdateHandler.stop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when Pointr was not started and the handlers are null.
        if (mapDataHandler != null) mapDataHandler.saveState(outState);
        if (mapPathHandler != null) mapPathHandler.saveState(outState);
    }

    /** The MapDataHandler's executor ends with stop(), so it is stopped with the view, not with onStop. */
    @Override
    public void onDestroyView() {
        // Both are stopped before the view is torn down by super.
        if (mapDataHandler != null) mapDataHandler.stop();
        if (mapPathHandler != null) mapPathHandler.cancelExecutor();
        super.onDestroyView();
    }

    // Listeners

    public void addListener(PTRMapFragmentListener listener) {
        advertiser.addListener(listener);
    }

    public void removeListener(PTRMapFragmentListener listener) {
        advertiser.removeListener(listener);
    }

    public void advertise(AdvertiserFunction<PTRMapFragmentListener> advertiserFunction) {
        advertiser.advertise(advertiserFunction);
    }

    // Drawables

    public void addMapDrawable(MapDrawable mapDrawable) {
        fragmentReadyTaskHandler.handle(new AddMapDrawableTask(this, mapDrawable));
    }

    public void addMapDrawables(Collection<MapDrawable> mapDrawables) {
        fragmentReadyTaskHandler.handle(new AddMapDrawablesTask(this, mapDrawables));
    }

    public void realignMapDrawable(MapDrawable mapDrawable) {
        fragmentReadyTaskHandler.handle(new RealignMapDrawableTask(this, mapDrawable));
    }

    public void refreshAllMapDrawables() {
        fragmentReadyTaskHandler.handle(new RefreshAllMapDrawablesTask(this));
    }

    public void refreshMapDrawable(MapDrawable mapDrawable) {
        fragmentReadyTaskHandler.handle(new RefreshMapDrawableTask(this, mapDrawable));
    }

    public void refreshMapDrawables(Collection<MapDrawable> mapDrawables) {
        fragmentReadyTaskHandler.handle(new RefreshMapDrawablesTask(this, mapDrawables));
    }

    public void removeAllMapDrawables() {
        fragmentReadyTaskHandler.handle(new RemoveAllMapDrawablesTask(this));
    }

    public void removeMapDrawable(MapDrawable mapDrawable) {
        fragmentReadyTaskHandler.handle(new RemoveMapDrawableTask(this, mapDrawable));
    }

    public void removeMapDrawables(Collection<MapDrawable> mapDrawables) {
        fragmentReadyTaskHandler.handle(new RemoveMapDrawablesTask(this, mapDrawables));
    }

    public void setMapDrawableEventHandler(MapDrawableEventHandler mapDrawableEventHandler) {
        fragmentReadyTaskHandler.handle(new SetMapDrawableEventHandlerTask(this, mapDrawableEventHandler));
    }

    public void setMapDrawableViewSupplier(MapDrawableViewSupplier mapDrawableViewSupplier) {
        fragmentReadyTaskHandler.handle(new SetMapDrawableViewSupplierAction(this, mapDrawableViewSupplier));
    }

    /** Highlights the drawable; a POI's card is opened too. */
    public void highlightMapDrawable(MapDrawable mapDrawable, boolean shouldScroll) {
        fragmentReadyTaskHandler.handle(new HighlightMapDrawableTask(this, mapDrawable, shouldScroll));
        if (mapDrawable instanceof Poi) showPoiDetailView(new PoiContainer((Poi) mapDrawable));
    }

    public void unhighlightMapDrawable(MapDrawable mapDrawable) {
        fragmentReadyTaskHandler.handle(new UnhighlightMapDrawableAction(this, mapDrawable));
    }

    public void updateMapPois(Level level) {
        // Goes to the executor directly, not through the start queue.
        executor.execute(new UpdateMapPoisRunnable(this, level));
    }

    /** Shows or hides the debug tools: the pin joystick and the beacon (B) and geofence (G) buttons. */
    public void enablePinJoystick(boolean isEnabled) {
        // Ignored until Pointr is started and debugTools exists.
        if (debugTools != null) debugTools.enablePinJoystick(isEnabled);
    }

    // Tracking, card and camera

    public void setMapTrackingMode(MapTrackingMode mapTrackingMode) {
        // Changes the mode with no zoom and a scale factor of 1.
        setMapTrackingMode(mapTrackingMode, false, 1f);
    }

    public void setMapTrackingMode(MapTrackingMode mapTrackingMode, boolean shouldZoomToPosition, float zoomScale) {
        fragmentReadyTaskHandler.handle(new SetMapTrackingModeAction(this, mapTrackingMode, shouldZoomToPosition, zoomScale));
    }

    public void showPoiDetailView(PoiContainer poiContainer) {
        poiDetailView.show(poiContainer);
    }

    public void hidePoiDetailView() {
        // PoiDetailView ignores the flag and hides at once.
        poiDetailView.hide(true);
    }

    public void zoomTo(Location location) {
        // Centres on the location at double the current scale.
        mapCanvas.slideToAndCenterWithScale(location.getX(), location.getY(), mapCanvas.getScale() * ZOOM_TO_FACTOR);
    }

    // State

    public Level getCurrentLevel() {
        // Null before handleOnActivityCreated, or when Pointr was not started.
        return mapDataHandler == null ? null : mapDataHandler.getLevel();
    }

    public Venue getCurrentVenue() {
        return mapDataHandler == null ? null : mapDataHandler.getVenue();
    }

    public PathSession getCurrentPathSession() {
        return mapPathHandler == null ? null : mapPathHandler.getCurrentPathSession();
    }

    /** Starts showing the session's route; a running one is aborted first. */
    public void setCurrentPathSession(PathSession pathSession) {
        // Ignored when there is no path handler.
        if (mapPathHandler != null) mapPathHandler.setPathSession(pathSession);
    }

    public MapDrawable getSelectedMapDrawable() {
        return selectedMapDrawable;
    }

    public void setSelectedMapDrawable(MapDrawable selectedMapDrawable) {
        // May be called from any thread; the field is volatile.
        this.selectedMapDrawable = selectedMapDrawable;
    }

    public BackgroundExecutor getExecutor() {
        return executor;
    }

    public View getRootCoordinatorLayout() {
        return rootCoordinatorLayout;
    }

    public PTRMapCanvas getMapCanvas() {
        return mapCanvas;
    }

    public PTRMapTrackingModeButton getMapTrackingModeButton() {
        return mapTrackingModeButton;
    }

    public PoiDetailView getPoiDetailView() {
        return poiDetailView;
    }

    public RouteHeaderView getRouteHeaderView() {
        return routeHeaderView;
    }

    MapDrawableHandler getMapDrawableHandler() {
        return mapDrawableHandler;
    }

    PoiViewClashResolver getPoiViewClashResolver() {
        return poiViewClashResolver;
    }

    MapTrackingModeCoordinator getMapTrackingModeCoordinator() {
        return mapTrackingModeCoordinator;
    }

    MapDrawableSupplier getMapDrawableSupplier() {
        return mapDrawableSupplier;
    }

    public MapDataHandler getMapDataHandler() {
        return mapDataHandler;
    }

    public MapLocationUpdateHandler getMapLocationUpdateHandler() {
        return mapLocationUpdateHandler;
    }

    public MapPathHandler getMapPathHandler() {
        return mapPathHandler;
    }

    public PTRMapTrackingModeHandler getMapTrackingModeHandler() {
        return mapTrackingModeHandler;
    }
}
