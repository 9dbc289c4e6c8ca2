package com.brabevel.core.nativecore.standin;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the native core's venue content (downloaded and cached by the real core): the offline
 * content file {@code <pointrDirectory>/PointrContent.zip} (PointrContent-dev/-qa/-int/-pre.zip for the
 * other environments). No file means no venues; a file that cannot be read is logged and gives no
 * venues either. The zip holds {@code content.json} and the PNG maps it names:
 * <pre>
 * {"configuration": {                         every key optional, defaults in brackets
 *    "uuids": ["F7826DA6-..."],               beacon UUIDs the SDK scans for [none]
 *    "coreLocationEnabled": true, "restartBleWhenCorrupted": true,               [true, true]
 *    "geofence": {"scanPeriodForeground": 1100, "betweenScanPeriodForeground": 0,
 *                 "scanPeriodBackground": 10000, "betweenScanPeriodBackground": 20000},    (ms)
 *    "interactionManager": {"enabled": true [false], "uuidBeacon": "..", "uuidServiceAdvertisingIos": "..",
 *       "uuidServiceAdvertisingAndroid": "..", "uuidCharDeviceId": "..", "uuidCharRssiAtOneMeter": "..",
 *       "scannerScanDuration": 10, "scannerSilenceDuration": 20, "scannerSanityCycleThreshold": 5,  (s)
 *       "gattConnectionReadFailureCount": 3, "gattDiscoveryFailureCount": 3,
 *       "advertiseDuration": 10, "advertiseSilenceDuration": 20, "advertiseSanityCycleThreshold": 5}},
 *  "venues": [{"id": 1, "externalId": "v1", "title": "..",
 *    "facilities": [{"id": 10, "externalId": "f10", "title": "..",
 *       "topLeft": [lat, lon], "topRight": [lat, lon], "bottomLeft": [lat, lon],      map corners
 *       "levels": [{"index": 0, "title": "..", "map": "level-10-0.png"}],             map optional
 *       "beacons": [{"uuid": "..", "major": 1, "minor": 2, "level": 0, "x": 0.5, "y": 0.5, "title": ".."}],
 *       "pois": [{"id": "..", "identifier": "..", "name": "..", "description": "..", "level": 0, "x": .., "y": ..}],
 *       "geofences": [{"id": 7, "latitude": .., "longitude": .., "radius": 25}]}]}]}
 * </pre>
 * x and y are map coordinates from 0 to 1: x from the top-left towards the top-right corner, y from the
 * top-left towards the bottom-left corner; latitude and longitude follow from the three corners.
 */
final class Content {

    static final class Venue {
        int id;
        String externalId, title;
        final List<Facility> facilities = new ArrayList<>();
    }

    static final class Facility {
        int id;
        String externalId, title;
        Venue venue;
        double[] topLeft, topRight, bottomLeft;
        final List<Level> levels = new ArrayList<>();
        final List<Beacon> beacons = new ArrayList<>();
        final List<Poi> pois = new ArrayList<>();
        final List<Geofence> geofences = new ArrayList<>();

        Level level(int index) {
            for (Level l : levels) {
                if (l.index == index) return l;
            }
            return null;
        }
    }

    static final class Level {
        int index;
        String title;
        Facility facility;
        byte[] map;
    }

    static final class Beacon {
        String uuid, title;
        int major, minor;
        Positions.Loc location;
    }

    static final class Poi extends Positions.Loc {
        String id, identifier, name, description;
    }

    static final class Geofence {
        long id;
        double latitude, longitude, radius;
        Facility facility;
    }

    final List<Venue> venues = new ArrayList<>();
    JSONObject configuration = new JSONObject();

    /** The content of that environment's file in the directory; empty when there is none or it is broken. */
    static Content load(File directory, String environment) {
        File file = new File(directory, "PROD".equals(environment) ? "PointrContent.zip"
                : "PointrContent-" + environment.toLowerCase() + ".zip");
        Content content = new Content();
        if (!file.exists()) {
            Log.w("Multiplatform", "No content file " + file);
            return content;
        }
        try (ZipFile zip = new ZipFile(file)) {
            content.read(zip);
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e("Multiplatform", "Content " + file + " cannot be read: " + e);
            return new Content();
        }
        return content;
    }

    private void read(ZipFile zip) throws IOException, JSONException {
        ZipEntry entry = zip.getEntry("content.json");
        if (entry == null) throw new IOException("no content.json");
        JSONObject json = new JSONObject(new String(bytes(zip, entry), StandardCharsets.UTF_8));
        if (json.optJSONObject("configuration") != null) configuration = json.getJSONObject("configuration");
        JSONArray vs = json.getJSONArray("venues");
        for (int i = 0; i < vs.length(); i++) {
            JSONObject v = vs.getJSONObject(i);
            Venue venue = new Venue();
            venue.id = v.getInt("id");
            venue.externalId = v.optString("externalId", String.valueOf(venue.id));
            venue.title = v.optString("title");
            JSONArray fs = v.getJSONArray("facilities");
            for (int j = 0; j < fs.length(); j++) {
                venue.facilities.add(facility(zip, venue, fs.getJSONObject(j)));
            }
            venues.add(venue);
        }
    }

    private static Facility facility(ZipFile zip, Venue venue, JSONObject f) throws IOException, JSONException {
        Facility facility = new Facility();
        facility.id = f.getInt("id");
        facility.externalId = f.optString("externalId", String.valueOf(facility.id));
        facility.title = f.optString("title");
        facility.venue = venue;
        facility.topLeft = corner(f, "topLeft");
        facility.topRight = corner(f, "topRight");
        facility.bottomLeft = corner(f, "bottomLeft");
        JSONArray ls = f.getJSONArray("levels");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject l = ls.getJSONObject(i);
            Level level = new Level();
            level.index = l.getInt("index");
            level.title = l.optString("title");
            level.facility = facility;
            if (l.has("map")) {
                ZipEntry map = zip.getEntry(l.getString("map"));
                if (map == null) throw new IOException("no map " + l.getString("map"));
                level.map = bytes(zip, map);
            }
            facility.levels.add(level);
        }
        JSONArray bs = f.optJSONArray("beacons");
        for (int i = 0; bs != null && i < bs.length(); i++) {
            JSONObject b = bs.getJSONObject(i);
            Beacon beacon = new Beacon();
            beacon.uuid = b.getString("uuid");
            beacon.major = b.getInt("major");
            beacon.minor = b.getInt("minor");
            beacon.title = b.optString("title");
            beacon.location = place(new Positions.Loc(), facility, b);
            facility.beacons.add(beacon);
        }
        JSONArray ps = f.optJSONArray("pois");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            Poi poi = place(new Poi(), facility, p);
            poi.id = p.getString("id");
            poi.identifier = p.optString("identifier", poi.id);
            poi.name = p.optString("name");
            poi.description = p.has("description") ? p.getString("description") : null;
            facility.pois.add(poi);
        }
        JSONArray gs = f.optJSONArray("geofences");
        for (int i = 0; gs != null && i < gs.length(); i++) {
            JSONObject g = gs.getJSONObject(i);
            Geofence geofence = new Geofence();
            geofence.id = g.getLong("id");
            geofence.latitude = g.getDouble("latitude");
            geofence.longitude = g.getDouble("longitude");
            geofence.radius = g.getDouble("radius");
            geofence.facility = facility;
            facility.geofences.add(geofence);
        }
        return facility;
    }

    /** Puts the location at the level and x/y the object names, with latitude/longitude from the corners. */
    private static <T extends Positions.Loc> T place(T loc, Facility facility, JSONObject o) throws JSONException {
        Level level = facility.level(o.getInt("level"));
        if (level == null) throw new JSONException("no level " + o.getInt("level") + " in facility " + facility.id);
        double[] latLon = Positions.toLatLon(o.getDouble("x"), o.getDouble("y"), facility.topLeft, facility.topRight, facility.bottomLeft);
        return Positions.set(loc, (float) o.getDouble("x"), (float) o.getDouble("y"), latLon[0], latLon[1], level);
    }

    private static double[] corner(JSONObject f, String name) throws JSONException {
        JSONArray c = f.getJSONArray(name);
        return new double[]{c.getDouble(0), c.getDouble(1)};
    }

    private static byte[] bytes(ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    Facility facility(int id) {
        for (Venue v : venues) {
            for (Facility f : v.facilities) {
                if (f.id == id) return f;
            }
        }
        return null;
    }

    /** Every facility of every venue. */
    List<Facility> facilities() {
        List<Facility> all = new ArrayList<>();
        for (Venue v : venues) all.addAll(v.facilities);
        return all;
    }
}
