package com.brabevel.core.nativecore.standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.brabevel.core.bluetooth.models.RawBeaconData;
import com.brabevel.core.configuration.Configuration;
import com.brabevel.core.configuration.MutableConfiguration;
import com.brabevel.core.connectivity.PTRConnectivityCoordinator;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.geofence.Geofence;
import com.brabevel.core.dataaccess.models.geofence.GeofenceServiceEvent;
import com.brabevel.core.dataaccess.models.geofence.LatLon;
import com.brabevel.core.dataaccess.models.geofence.LatLonRadius;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.db.InternalKeyValueStore;
import com.brabevel.core.graph.impl.GraphManagerImpl;
import com.brabevel.core.interaction.InteractionManager;
import com.brabevel.core.interaction.impl.InteractionManagerImpl;
import com.brabevel.core.interaction.model.Interaction;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerImpl;
import com.brabevel.core.management.DataManager;
import com.brabevel.core.management.DataManagerImpl;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.MapManagerImpl;
import com.brabevel.core.management.PoiManagerImpl;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.UserManager;
import com.brabevel.core.management.UserManagerImpl;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.management.internal.MaintenanceManagerImpl;
import com.brabevel.core.management.internal.PositionManagerImpl;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.MappedBeacon;
import com.brabevel.core.management.models.PointrParams;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.pathfinding.PathManagerImpl;
import com.brabevel.core.pathfinding.model.Path;
import com.brabevel.core.pathfinding.session.PathSession;
import com.brabevel.core.pathfinding.session.PathSessionState;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.internal.LocationDataSupplierImpl;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.core.sensor.SensorDataSupplierImpl;
import com.brabevel.core.util.CppSharedPtr;
import com.brabevel.core.util.Point2D;
import com.brabevel.core.venue.VenueFacilityManager;
import com.brabevel.core.venue.VenueFacilityManagerImpl;
import com.brabevel.core.wall.impl.WallManagerImpl;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the native core libmultiplatform: stubs/native/multiplatform.c forwards every native
 * method of com.brabevel.** to the static method of the same name here, the receiver first. The state
 * lives in Core (one per Pointr), Content (the venue content), Positions (locations, geometry, paths)
 * and Handles (the numbers behind CppSharedPtr).
 */
public final class Multiplatform {

    private Multiplatform() {
    }

    private static Core core(CppSharedPtr ptr) {
        Object object = Handles.get(ptr);
        return object instanceof Core ? (Core) object : ((Core.Part) object).core;
    }

    private static CppSharedPtr part(CppSharedPtr core, String name) {
        return Handles.of(core(core).part(name));
    }

    private static CppSharedPtr addListener(CppSharedPtr part, Object listener) {
        Core.Part p = Handles.get(part);
        p.listeners.add(listener);
        return Handles.of(new Core.Wrapper(listener, p));
    }

    private static void removeListener(CppSharedPtr wrapper) {
        Core.Wrapper w = Handles.get(wrapper);
        if (w != null) w.part.listeners.remove(w.listener);
        Handles.release(wrapper);
    }

    private static Positions.Loc loc(CppSharedPtr ptr) {
        return Handles.get(ptr);
    }

    // Pointr

    public static CppSharedPtr createCppPointrObject0(Pointr self, PointrParams params) {
        return Handles.of(new Core(self, params));
    }

    public static void startCppPointr0(Pointr self, CppSharedPtr ptr) {
        core(ptr).start();
    }

    /** Stops the location data supplier too, as the position manager's stop does. */
    public static void stopCppPointr0(Pointr self, CppSharedPtr ptr) {
        core(ptr).started = false;
        stop0((PositionManagerImpl) null, ptr);
    }

    /** The content is local: ready when there are venues. */
    public static boolean waitUntil0(Pointr self, CppSharedPtr ptr, int[] displayTypes, int[] dataTypes, double seconds) {
        return !core(ptr).content.venues.isEmpty();
    }

    public static void setNetworkProxy0(Pointr self, CppSharedPtr ptr, String proxyUrl) {
        core(ptr).proxyUrl = proxyUrl;
    }

    public static CppSharedPtr getCppConfigurationManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "configuration"); }

    public static CppSharedPtr getCppMapManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "map"); }

    public static CppSharedPtr getCppLocationSharingManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "locationSharing"); }

    public static CppSharedPtr getCppPoiManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "poi"); }

    public static CppSharedPtr getCppGeofenceManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "geofence"); }

    public static CppSharedPtr getCppUserManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "user"); }

    public static CppSharedPtr getCppDataManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "data"); }

    public static CppSharedPtr getCppPathManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "path"); }

    public static CppSharedPtr getCppPositionManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "position"); }

    public static CppSharedPtr getCppVenueFacilityManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "venueFacility"); }

    public static CppSharedPtr getCppLocationDataSupplier0(Pointr self, CppSharedPtr ptr) { return part(ptr, "locationData"); }

    public static CppSharedPtr getCppSensorDataSupplier0(Pointr self, CppSharedPtr ptr) { return part(ptr, "sensorData"); }

    public static CppSharedPtr getCppMaintenanceManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "maintenance"); }

    public static CppSharedPtr getCppInternalDataStorage0(Pointr self, CppSharedPtr ptr) { return part(ptr, "storage"); }

    public static CppSharedPtr getFeatureAvailabilityCoordinator0(Pointr self, CppSharedPtr ptr) { return part(ptr, "feature"); }

    public static CppSharedPtr getAppStateCppManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "appState"); }

    public static CppSharedPtr getCppNetworkCoordinator0(Pointr self, CppSharedPtr ptr) { return part(ptr, "network"); }

    public static CppSharedPtr getCppWallManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "wall"); }

    public static CppSharedPtr getCppGraphManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "graph"); }

    public static CppSharedPtr getCppInteractionManager0(Pointr self, CppSharedPtr ptr) { return part(ptr, "interaction"); }

    public static CppSharedPtr getCppARController0(Pointr self, CppSharedPtr ptr) { return part(ptr, "ar"); }

    // ConfigurationManagerImpl

    public static Configuration getGlobalConfiguration0(ConfigurationManagerImpl self, CppSharedPtr ptr) {
        return core(ptr).configuration(null);
    }

    public static Configuration getConfiguration0(ConfigurationManagerImpl self, CppSharedPtr ptr, int facilityId) {
        Content.Facility facility = core(ptr).content.facility(facilityId);
        return facility == null ? null : core(ptr).configuration(facility);
    }

    /** Takes the overrides that are set and tells the listeners. */
    public static void updateRuntimeConfiguration0(ConfigurationManagerImpl self, CppSharedPtr ptr, MutableConfiguration configuration) {
        Boolean restart = configuration.getPositionManagerConfiguration().getShouldRestartBleWhenCorrupted();
        if (restart != null) core(ptr).restartBleWhenCorrupted = restart;
        core(ptr).each("configuration", ConfigurationManager.Listener.class, ConfigurationManager.Listener::onConfigurationUpdate);
    }

    public static CppSharedPtr addListener0(ConfigurationManagerImpl self, CppSharedPtr ptr, ConfigurationManager.Listener listener) {
        return addListener(ptr, listener);
    }

    public static void removeListener0(ConfigurationManagerImpl self, CppSharedPtr ptr, CppSharedPtr wrapper) {
        removeListener(wrapper);
    }

    // VenueFacilityManagerImpl

    public static CppSharedPtr getFacilityFromExternalIdentifier0(VenueFacilityManagerImpl self, CppSharedPtr ptr, String id) {
        for (Content.Facility f : core(ptr).content.facilities()) {
            if (f.externalId.equals(id)) return Handles.of(f);
        }
        return null;
    }

    public static CppSharedPtr getFacilityFromInternalIdentifier0(VenueFacilityManagerImpl self, CppSharedPtr ptr, int id) {
        return Handles.of(core(ptr).content.facility(id));
    }

    /** The beacons mapped on that level; null when the venue has no such facility. */
    public static CppSharedPtr[] getMappedBeacons0(VenueFacilityManagerImpl self, CppSharedPtr ptr, int venueId, int facilityId, int level) {
        Content.Facility f = core(ptr).content.facility(facilityId);
        if (f == null || f.venue.id != venueId) return null;
        List<Content.Beacon> beacons = new ArrayList<>();
        for (Content.Beacon b : f.beacons) {
            if (b.location.level.index == level) beacons.add(b);
        }
        return Handles.all(beacons);
    }

    public static CppSharedPtr getVenueFromExternalIdentifier0(VenueFacilityManagerImpl self, CppSharedPtr ptr, String id) {
        for (Content.Venue v : core(ptr).content.venues) {
            if (v.externalId.equals(id)) return Handles.of(v);
        }
        return null;
    }

    public static CppSharedPtr getVenueFromInternalIdentifier0(VenueFacilityManagerImpl self, CppSharedPtr ptr, int id) {
        return Handles.of(venue(core(ptr), id));
    }

    private static Content.Venue venue(Core core, int id) {
        for (Content.Venue v : core.content.venues) {
            if (v.id == id) return v;
        }
        return null;
    }

    public static CppSharedPtr[] getVenues0(VenueFacilityManagerImpl self, CppSharedPtr ptr) {
        return Handles.all(core(ptr).content.venues);
    }

    public static CppSharedPtr addListener0(VenueFacilityManagerImpl self, CppSharedPtr ptr, VenueFacilityManager.Listener listener) {
        return addListener(ptr, listener);
    }

    public static void removeListener0(VenueFacilityManagerImpl self, CppSharedPtr ptr, CppSharedPtr wrapper) {
        removeListener(wrapper);
    }

    // Venue, Facility, Level, MappedBeacon, Geofence, Poi

    public static int getInternalIdentifier0(Venue self, CppSharedPtr ptr) { return Handles.<Content.Venue>get(ptr).id; }

    public static CppSharedPtr[] getFacilities0(Venue self, CppSharedPtr ptr) { return Handles.all(Handles.<Content.Venue>get(ptr).facilities); }

    public static int getInternalIdentifier0(Facility self, CppSharedPtr ptr) { return Handles.<Content.Facility>get(ptr).id; }

    public static String getTitle0(Facility self, CppSharedPtr ptr) { return Handles.<Content.Facility>get(ptr).title; }

    public static CppSharedPtr getVenue0(Facility self, CppSharedPtr ptr) { return Handles.of(Handles.<Content.Facility>get(ptr).venue); }

    public static CppSharedPtr[] getLevels0(Facility self, CppSharedPtr ptr) { return Handles.all(Handles.<Content.Facility>get(ptr).levels); }

    public static int getIndex0(Level self, CppSharedPtr ptr) { return Handles.<Content.Level>get(ptr).index; }

    public static String getTitle0(Level self, CppSharedPtr ptr) { return Handles.<Content.Level>get(ptr).title; }

    public static CppSharedPtr getFacility0(Level self, CppSharedPtr ptr) { return Handles.of(Handles.<Content.Level>get(ptr).facility); }

    public static String getUuid0(MappedBeacon self, CppSharedPtr ptr) { return Handles.<Content.Beacon>get(ptr).uuid; }

    public static int getMajor0(MappedBeacon self, CppSharedPtr ptr) { return Handles.<Content.Beacon>get(ptr).major; }

    public static int getMinor0(MappedBeacon self, CppSharedPtr ptr) { return Handles.<Content.Beacon>get(ptr).minor; }

    public static String getTitle0(MappedBeacon self, CppSharedPtr ptr) { return Handles.<Content.Beacon>get(ptr).title; }

    public static long getId0(Geofence self, CppSharedPtr ptr) { return Handles.<Content.Geofence>get(ptr).id; }

    public static LatLon getCenter0(Geofence self, CppSharedPtr ptr) {
        Content.Geofence g = Handles.get(ptr);
        return new LatLon(g.latitude, g.longitude);
    }

    public static Geofence[] getGeofences0(com.brabevel.core.management.internal.GeofenceManagerImpl self, CppSharedPtr ptr, CppSharedPtr facility) {
        List<Content.Geofence> geofences = Handles.<Content.Facility>get(facility).geofences;
        Geofence[] result = new Geofence[geofences.size()];
        for (int i = 0; i < result.length; i++) result[i] = new Geofence(Handles.of(geofences.get(i)));
        return result;
    }

    public static String getId0(Poi self, CppSharedPtr ptr) { return Handles.<Content.Poi>get(ptr).id; }

    public static String getIdentifier0(Poi self, CppSharedPtr ptr) { return Handles.<Content.Poi>get(ptr).identifier; }

    public static String getName0(Poi self, CppSharedPtr ptr) { return Handles.<Content.Poi>get(ptr).name; }

    public static String getDescription0(Poi self, CppSharedPtr ptr) { return Handles.<Content.Poi>get(ptr).description; }

    // Location, CalculatedLocation

    public static float getX0(Location self, CppSharedPtr ptr) { return loc(ptr).x; }

    public static float getY0(Location self, CppSharedPtr ptr) { return loc(ptr).y; }

    public static double getLatitude0(Location self, CppSharedPtr ptr) { return loc(ptr).latitude; }

    public static double getLongitude0(Location self, CppSharedPtr ptr) { return loc(ptr).longitude; }

    public static CppSharedPtr getVenue0(Location self, CppSharedPtr ptr) { return Handles.of(loc(ptr).venue); }

    public static CppSharedPtr getFacility0(Location self, CppSharedPtr ptr) { return Handles.of(loc(ptr).facility); }

    public static CppSharedPtr getLevel0(Location self, CppSharedPtr ptr) { return Handles.of(loc(ptr).level); }

    public static boolean isValid0(Location self, CppSharedPtr ptr) { return loc(ptr).valid(); }

    public static boolean isGpsValid0(Location self, CppSharedPtr ptr) { return loc(ptr).gpsValid(); }

    public static boolean isValidExceptVenueFacility0(Location self, CppSharedPtr ptr) { return loc(ptr).validExceptVenueFacility(); }

    public static boolean isValidExceptVenue0(Location self, CppSharedPtr ptr) { return loc(ptr).validExceptVenue(); }

    public static byte[] serializeLocation0(Location self, CppSharedPtr ptr) { return Positions.serialize(loc(ptr)); }

    public static CppSharedPtr deserializeLocation0(byte[] bytes) {
        return Handles.of(Positions.deserialize(bytes, Core.current == null ? null : Core.current.content));
    }

    public static CppSharedPtr createLocation0(float x, float y, double latitude, double longitude,
                                               CppSharedPtr venue, CppSharedPtr facility, CppSharedPtr level) {
        Positions.Loc loc = Positions.set(new Positions.Loc(), x, y, latitude, longitude, Handles.get(level));
        loc.venue = Handles.get(venue);
        loc.facility = Handles.get(facility);
        return Handles.of(loc);
    }

    public static CppSharedPtr createCalculatedLocation0(float x, float y, double latitude, double longitude,
                                                         CppSharedPtr venue, CppSharedPtr facility, CppSharedPtr level, int type, int state) {
        CppSharedPtr ptr = createLocation0(x, y, latitude, longitude, venue, facility, level);
        loc(ptr).type = type;
        loc(ptr).state = state;
        return ptr;
    }

    public static int getType0(CalculatedLocation self, CppSharedPtr ptr) { return loc(ptr).type; }

    public static int getState0(CalculatedLocation self, CppSharedPtr ptr) { return loc(ptr).state; }

    public static float getAccuracy0(CalculatedLocation self, CppSharedPtr ptr) { return loc(ptr).accuracy; }

    public static float getOrientationAccuracy0(CalculatedLocation self, CppSharedPtr ptr) { return loc(ptr).orientationAccuracy; }

    // GeometryUtils

    public static LatLon getLatLngFromPointr2DCoordinates0(double x, double y, LatLon topLeft, LatLon topRight, LatLon bottomLeft) {
        double[] latLon = Positions.toLatLon(x, y, array(topLeft), array(topRight), array(bottomLeft));
        return new LatLon(latLon[0], latLon[1]);
    }

    public static Point2D getPointr2DCoordinatesFromLatLng0(LatLon latLon, LatLon topLeft, LatLon topRight, LatLon bottomLeft) {
        double[] xy = Positions.toXY(latLon.getLatitude(), latLon.getLongitude(), array(topLeft), array(topRight), array(bottomLeft));
        return xy == null ? new Point2D() : new Point2D((float) xy[0], (float) xy[1]);
    }

    private static double[] array(LatLon latLon) {
        return new double[]{latLon.getLatitude(), latLon.getLongitude()};
    }

    // LocationDataSupplierImpl, SensorDataSupplierImpl, PTRConnectivityCoordinator

    public static CppSharedPtr createAndSetNativeLocationDataSupplier0(LocationDataSupplierImpl self, CppSharedPtr ptr, LocationDataSupplierImpl supplier) {
        core(ptr).locationDataSupplier = supplier;
        return ptr;
    }

    public static void feedBeaconData0(LocationDataSupplierImpl self, CppSharedPtr ptr, RawBeaconData data) {
        core(ptr).feedBeacon(data.getUuid(), data.getMajor(), data.getMinor(), data.getRssi());
    }

    public static void feedGpsData0(LocationDataSupplierImpl self, CppSharedPtr ptr, double latitude, double longitude, float accuracy, long timestamp) {
        core(ptr).feedGps(latitude, longitude, accuracy);
    }

    /** Geofences are not evaluated by the stand-in; the event is logged. */
    public static void advertiseGeofenceEvent0(LocationDataSupplierImpl self, CppSharedPtr ptr, GeofenceServiceEvent event) {
        Log.i(Core.TAG, "geofence " + event.getId() + " event " + event.getEventType());
    }

    public static void advertiseBeaconDataServiceState0(LocationDataSupplierImpl self, CppSharedPtr ptr, PositioningTypes.PositioningServiceState state) {
        core(ptr).serviceState = state;
        core(ptr).each("position", PositionManager.Listener.class, l -> l.onPositionManagerPositioningServiceStateChangedTo(state));
    }

    /** The stand-in has no sensor fusion: samples are taken and not used. */
    public static void feedSensorData0(SensorDataSupplierImpl self, CppSharedPtr ptr, float[] accelerometer, float[] gravity,
                                       float[] gyroscope, float[] rotationVector) {
    }

    public static void onConnectivityChanged0(PTRConnectivityCoordinator self, CppSharedPtr ptr, boolean connected) {
        core(ptr).online = connected;
    }

    // PositionManagerImpl, MaintenanceManagerImpl: positions follow the core's start and the Pointr's state

    /** Starts the SDK's location data supplier (the up-calls start, getState, registerGeofenceEventsToGoogle). */
    public static void start0(PositionManagerImpl self, CppSharedPtr ptr) {
        LocationDataSupplierImpl supplier = (LocationDataSupplierImpl) core(ptr).locationDataSupplier;
        if (supplier == null) return;
        supplier.start();
        core(ptr).serviceState = supplier.getState();
        List<GeofenceServiceEvent> events = new ArrayList<>();
        for (Content.Facility f : core(ptr).content.facilities()) {
            for (Content.Geofence g : f.geofences) events.add(new GeofenceServiceEvent(g.id, new LatLonRadius(g.latitude, g.longitude, g.radius), 0));
        }
        supplier.registerGeofenceEventsToGoogle(events);
    }

    public static void stop0(PositionManagerImpl self, CppSharedPtr ptr) {
        LocationDataSupplierImpl supplier = (LocationDataSupplierImpl) core(ptr).locationDataSupplier;
        if (supplier != null) supplier.stop();
    }

    public static PositioningTypes.PositioningServiceState getState0(PositionManagerImpl self, CppSharedPtr ptr) {
        return core(ptr).serviceState;
    }

    public static CppSharedPtr addListener0(PositionManagerImpl self, CppSharedPtr ptr, PositionManager.Listener listener) {
        return addListener(ptr, listener);
    }

    public static void removeListener0(PositionManagerImpl self, CppSharedPtr ptr, CppSharedPtr wrapper) {
        removeListener(wrapper);
    }

    public static void start0(MaintenanceManagerImpl self, CppSharedPtr ptr) {
    }

    public static void stop0(MaintenanceManagerImpl self, CppSharedPtr ptr) {
    }

    // InternalKeyValueStore: ints are stored as longs

    public static void putLong0(InternalKeyValueStore self, CppSharedPtr ptr, String key, long value) {
        core(ptr).put(key, String.valueOf(value));
    }

    public static void putBoolean0(InternalKeyValueStore self, CppSharedPtr ptr, String key, boolean value) {
        core(ptr).put(key, String.valueOf(value));
    }

    public static boolean getBoolean0(InternalKeyValueStore self, CppSharedPtr ptr, String key) {
        return Boolean.parseBoolean(core(ptr).get(key));
    }

    public static long getLong0(InternalKeyValueStore self, CppSharedPtr ptr, String key) {
        String value = core(ptr).get(key);
        return value == null || value.equals("true") || value.equals("false") ? Long.MIN_VALUE : Long.parseLong(value);
    }

    // MapManagerImpl: one PNG per level, one zoom level

    private static Content.Level level(CppSharedPtr ptr, int facilityId, int levelIndex) {
        Content.Facility f = core(ptr).content.facility(facilityId);
        return f == null ? null : f.level(levelIndex);
    }

    public static boolean hasTiles0(MapManagerImpl self, CppSharedPtr ptr, int facilityId, int levelIndex) {
        Content.Level l = level(ptr, facilityId, levelIndex);
        return l != null && l.map != null;
    }

    /** Every level has a map (all facilities) or some level has one. */
    public static boolean hasContentForVenue0(MapManagerImpl self, CppSharedPtr ptr, CppSharedPtr venue, boolean allFacilities) {
        boolean any = false, all = true;
        for (Content.Facility f : Handles.<Content.Venue>get(venue).facilities) {
            for (Content.Level l : f.levels) {
                any |= l.map != null;
                all &= l.map != null;
            }
        }
        return allFacilities ? any && all : any;
    }

    public static Bitmap getMapImage0(MapManagerImpl self, CppSharedPtr ptr, int facilityId, int levelIndex) {
        Content.Level l = level(ptr, facilityId, levelIndex);
        return l == null || l.map == null ? null : BitmapFactory.decodeByteArray(l.map, 0, l.map.length);
    }

    /** From the PNG header (IHDR width and height); 0, 0 without a map. */
    public static int[] getMapWidthHeight0(MapManagerImpl self, CppSharedPtr ptr, int facilityId, int levelIndex) {
        Content.Level l = level(ptr, facilityId, levelIndex);
        if (l == null || l.map == null || l.map.length < 24) return new int[]{0, 0};
        ByteBuffer header = ByteBuffer.wrap(l.map);
        return new int[]{header.getInt(16), header.getInt(20)};
    }

    /** One zoom level, the level image at scale 1 (MapDataHandler takes zoomLevel / 1000). */
    public static int[] getZoomLevels0(MapManagerImpl self, CppSharedPtr ptr, int facilityId, int levelIndex) {
        return hasTiles0(self, ptr, facilityId, levelIndex) ? new int[]{1000} : new int[0];
    }

    public static CppSharedPtr addListener0(MapManagerImpl self, CppSharedPtr ptr, MapManager.Listener listener) {
        return addListener(ptr, listener);
    }

    public static void removeListener0(MapManagerImpl self, CppSharedPtr ptr, CppSharedPtr wrapper) {
        removeListener(wrapper);
    }

    // DataManagerImpl: the content is offline and already loaded

    public static void loadDataForVenue0(DataManagerImpl self, CppSharedPtr ptr, CppSharedPtr venuePtr) {
        Core core = core(ptr);
        Content.Venue v = Handles.get(venuePtr);
        Venue venue = new Venue(venuePtr);
        List<ErrorMessage> none = Collections.emptyList();
        core.each("data", DataManager.Listener.class, l -> {
            l.onDataManagerStartDataManagementForVenue(venue, false);
            for (DataType type : DataType.values()) {
                l.onDataManagerBeginProcessingDataForVenue(venue, type, false);
                l.onDataManagerEndProcessingDataForVenue(venue, type, false, true, none);
            }
            l.onDataManagerCompleteAllForVenue(venue, false, true, none);
            l.onDataManagerReadyForVenue(venue);
        });
        for (Content.Facility f : v.facilities) {
            for (Content.Level l : f.levels) {
                if (l.map == null) continue;
                Facility facility = new Facility(Handles.of(f));
                Level level = new Level(Handles.of(l));
                core.each("map", MapManager.Listener.class, m -> m.onMapManagerChangedMap(venue, facility, level, DataType.Maps, false));
            }
        }
    }

    public static CppSharedPtr addListener0(DataManagerImpl self, CppSharedPtr ptr, DataManager.Listener listener) {
        return addListener(ptr, listener);
    }

    public static void removeListener0(DataManagerImpl self, CppSharedPtr ptr, CppSharedPtr wrapper) {
        removeListener(wrapper);
    }

    // PoiManagerImpl, GraphManagerImpl, WallManagerImpl

    public static boolean hasContentForVenue0(PoiManagerImpl self, CppSharedPtr ptr, CppSharedPtr venue) {
        for (Content.Facility f : Handles.<Content.Venue>get(venue).facilities) {
            if (!f.pois.isEmpty()) return true;
        }
        return false;
    }

    public static Poi getPoiByIdentifier0(PoiManagerImpl self, CppSharedPtr ptr, CppSharedPtr venue, String identifier) {
        for (Content.Facility f : Handles.<Content.Venue>get(venue).facilities) {
            for (Content.Poi p : f.pois) {
                if (p.identifier.equals(identifier)) return new Poi(Handles.of(p));
            }
        }
        return null;
    }

    /** The POIs whose name or description holds the text, ignoring case. */
    public static PoiContainer searchPois0(PoiManagerImpl self, CppSharedPtr ptr, CppSharedPtr venue, String text) {
        List<Poi> found = new ArrayList<>();
        String t = text.toLowerCase();
        for (Content.Facility f : Handles.<Content.Venue>get(venue).facilities) {
            for (Content.Poi p : f.pois) {
                if (p.name.toLowerCase().contains(t) || (p.description != null && p.description.toLowerCase().contains(t))) {
                    found.add(new Poi(Handles.of(p)));
                }
            }
        }
        return new PoiContainer(found);
    }

    /** Straight paths need only the levels. */
    public static boolean hasDataForVenue0(GraphManagerImpl self, CppSharedPtr ptr, int venueId) {
        Content.Venue v = venue(core(ptr), venueId);
        return v != null && !v.facilities.isEmpty();
    }

    /** The content holds no walls: a venue of the content has all its wall data (none). */
    public static boolean hasDataForVenue0(WallManagerImpl self, CppSharedPtr ptr, int venueId) {
        return venue(core(ptr), venueId) != null;
    }

    // PathManagerImpl, Path, PathSession: straight paths from the last calculated location

    public static Path calculatePath0(PathManagerImpl self, CppSharedPtr ptr, List<Poi> pois) {
        Positions.Path path = pois.isEmpty() ? null : Positions.path(core(ptr).last, loc(pois.get(pois.size() - 1).cppPtr));
        return path == null ? null : new Path(Handles.of(path));
    }

    public static PathSession startPathSession0(PathManagerImpl self, CppSharedPtr ptr, List<Location> destinations) {
        if (destinations.isEmpty()) return null;
        Location destination = destinations.get(destinations.size() - 1);
        Positions.Path path = Positions.path(core(ptr).last, loc(destination.cppPtr));
        if (path == null) return null;
        Core.Session session = new Core.Session(new Core.Part(core(ptr)), path);
        PathSession pathSession = new PathSession(Handles.of(session), destination);
        session.session = pathSession;
        return pathSession;
    }

    public static String[] getDirections0(Path self, CppSharedPtr ptr) {
        return Handles.<Positions.Path>get(ptr).directions;
    }

    public static CppSharedPtr getLastNodeLocation0(Path self, CppSharedPtr ptr) {
        return Handles.of(Handles.<Positions.Path>get(ptr).to);
    }

    public static int getState0(PathSession self, CppSharedPtr ptr) {
        return Handles.<Core.Session>get(ptr).state;
    }

    public static void abort0(PathSession self, CppSharedPtr ptr) {
        Core.Session session = Handles.get(ptr);
        session.state = PathSessionState.Inactive.ordinal();
        session.part.core.post(() -> {
            for (Object l : session.part.listeners) ((PathSession.Listener) l).onPathSessionAborted(self);
        });
    }

    /** A new listener hears the start and the session's path. */
    public static CppSharedPtr addListener0(PathSession self, CppSharedPtr ptr, PathSession.Listener listener) {
        Core.Session session = Handles.get(ptr);
        session.part.listeners.add(listener);
        session.part.core.post(() -> {
            listener.onPathSessionStarted(self);
            listener.onPathSessionUpdated(self, new Path(Handles.of(session.path)));
        });
        return Handles.of(new Core.Wrapper(listener, session.part));
    }

    public static void removeListener0(PathSession self, CppSharedPtr ptr, CppSharedPtr wrapper) {
        removeListener(wrapper);
    }

    // UserManagerImpl: no user signs in to the stand-in

    public static UserSession getCurrentUserSession0(UserManagerImpl self, CppSharedPtr ptr) {
        return null;
    }

    public static CppSharedPtr addListener0(UserManagerImpl self, CppSharedPtr ptr, UserManager.Listener listener) {
        return addListener(ptr, listener);
    }

    public static void removeListener0(UserManagerImpl self, CppSharedPtr ptr, CppSharedPtr wrapper) {
        removeListener(wrapper);
    }

    // InteractionManagerImpl: the fed detections, kept in memory

    public static CppSharedPtr setNativeInteractionManager0(InteractionManagerImpl self, CppSharedPtr ptr, InteractionManagerImpl manager) {
        core(ptr).interactionManager = manager;
        return ptr;
    }

    public static CppSharedPtr addListener0(InteractionManagerImpl self, CppSharedPtr ptr, InteractionManager.Listener listener) {
        return addListener(ptr, listener);
    }

    public static void removeListener0(InteractionManagerImpl self, CppSharedPtr ptr, CppSharedPtr wrapper) {
        removeListener(wrapper);
    }

    public static void setMode0(InteractionManagerImpl self, CppSharedPtr ptr, int mode) {
        core(ptr).interactionMode = mode;
    }

    public static int getMode0(InteractionManagerImpl self, CppSharedPtr ptr) {
        return core(ptr).interactionMode;
    }

    public static boolean isOnline0(InteractionManagerImpl self, CppSharedPtr ptr) {
        return core(ptr).online;
    }

    public static void feedInteractionDataWithRssiAtOneMeterValue0(InteractionManagerImpl self, CppSharedPtr ptr, String uuid,
                                                                   String deviceId, int rssiAtOneMeter, int rssi, long timestamp) {
        core(ptr).interactions.add(new Interaction(deviceId, timestamp, rssi));
    }

    /** The device is named by its uuid, major and minor. */
    public static void feedInteractionDataWithMajorMinor0(InteractionManagerImpl self, CppSharedPtr ptr, String uuid,
                                                          short major, short minor, int rssi, long timestamp) {
        core(ptr).interactions.add(new Interaction(uuid + "-" + (major & 0xFFFF) + "-" + (minor & 0xFFFF), timestamp, rssi));
    }

    public static List<Interaction> getInteractions0(InteractionManagerImpl self, CppSharedPtr ptr, long start, long end) {
        List<Interaction> found = new ArrayList<>();
        for (Interaction i : core(ptr).interactions) {
            if (i.getTimestamp() >= start && i.getTimestamp() <= end) found.add(i);
        }
        return found;
    }

    private static int daysBefore(long timestamp) {
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate(), LocalDate.now(zone));
    }

    public static List<Interaction> getInteractionsNthDayBefore0(InteractionManagerImpl self, CppSharedPtr ptr, int days) {
        List<Interaction> found = new ArrayList<>();
        for (Interaction i : core(ptr).interactions) {
            if (daysBefore(i.getTimestamp()) == days) found.add(i);
        }
        return found;
    }

    /** Keyed by the number of days before today. */
    public static Map<Integer, List<Interaction>> getInteractionsGroupedByDay0(InteractionManagerImpl self, CppSharedPtr ptr, long start, long end) {
        Map<Integer, List<Interaction>> days = new TreeMap<>();
        for (Interaction i : getInteractions0(self, ptr, start, end)) {
            days.computeIfAbsent(daysBefore(i.getTimestamp()), d -> new ArrayList<>()).add(i);
        }
        return days;
    }

    /** The devices detected in the last minute. */
    public static List<String> getInteractingDevices0(InteractionManagerImpl self, CppSharedPtr ptr) {
        LinkedHashSet<String> devices = new LinkedHashSet<>();
        long since = System.currentTimeMillis() - 60_000;
        for (Interaction i : core(ptr).interactions) {
            if (i.getTimestamp() >= since) devices.add(i.getDeviceId());
        }
        return new ArrayList<>(devices);
    }
}
