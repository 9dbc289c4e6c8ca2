package com.brabevel.core.nativecore.standin;

import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.PositioningTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stands in for the native core's locations and geometry: the values behind Location,
 * CalculatedLocation and Poi handles, the affine conversion between map x/y (0..1) and
 * latitude/longitude from three facility corners, the positions computed from a fed beacon or GPS fix,
 * and straight paths.
 */
final class Positions {

    static final float INVALID = PositioningTypes.INVALID_POSITION;

    /** The values of one location. */
    static class Loc {
        float x = INVALID, y = INVALID;
        double latitude = INVALID, longitude = INVALID;
        Content.Venue venue;
        Content.Facility facility;
        Content.Level level;
        int type = CalculatedLocation.LocationType.UNKNOWN.ordinal();
        int state = CalculatedLocation.LocationState.ACTIVE.ordinal();
        float accuracy, orientationAccuracy;

        boolean validXY() {
            return x != INVALID && y != INVALID;
        }

        boolean gpsValid() {
            return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
        }

        boolean validExceptVenueFacility() {
            return validXY() && level != null;
        }

        boolean validExceptVenue() {
            return validExceptVenueFacility() && facility != null;
        }

        boolean valid() {
            return validExceptVenue() && venue != null;
        }
    }

    /** A straight path on one level. */
    static final class Path {
        final Loc from, to;
        final String[] directions;

        Path(Loc from, Loc to, String[] directions) {
            this.from = from;
            this.to = to;
            this.directions = directions;
        }
    }

    static <T extends Loc> T set(T loc, float x, float y, double latitude, double longitude, Content.Level level) {
        loc.x = x;
        loc.y = y;
        loc.latitude = latitude;
        loc.longitude = longitude;
        loc.level = level;
        loc.facility = level == null ? null : level.facility;
        loc.venue = loc.facility == null ? null : loc.facility.venue;
        return loc;
    }

    /** latitude/longitude = topLeft + x (topRight - topLeft) + y (bottomLeft - topLeft). */
    static double[] toLatLon(double x, double y, double[] topLeft, double[] topRight, double[] bottomLeft) {
        return new double[]{
                topLeft[0] + x * (topRight[0] - topLeft[0]) + y * (bottomLeft[0] - topLeft[0]),
                topLeft[1] + x * (topRight[1] - topLeft[1]) + y * (bottomLeft[1] - topLeft[1])};
    }

    /** The inverse of toLatLon; null when the corners are on one line. */
    static double[] toXY(double latitude, double longitude, double[] topLeft, double[] topRight, double[] bottomLeft) {
        double a = topRight[0] - topLeft[0], b = bottomLeft[0] - topLeft[0];
        double c = topRight[1] - topLeft[1], d = bottomLeft[1] - topLeft[1];
        double det = a * d - b * c;
        if (det == 0) return null;
        double dLat = latitude - topLeft[0], dLon = longitude - topLeft[1];
        return new double[]{(d * dLat - b * dLon) / det, (a * dLon - c * dLat) / det};
    }

    /** At the mapped beacon; the accuracy is the distance estimated from the RSSI (-59 dBm at 1 m). */
    static Loc fromBeacon(Content.Beacon beacon, int rssi) {
        Loc b = beacon.location;
        Loc loc = set(new Loc(), b.x, b.y, b.latitude, b.longitude, b.level);
        loc.type = CalculatedLocation.LocationType.INDOOR.ordinal();
        loc.accuracy = (float) Math.pow(10, (-59 - rssi) / 20.0);
        return loc;
    }

    static Loc fromGps(double latitude, double longitude, float accuracy) {
        Loc loc = set(new Loc(), INVALID, INVALID, latitude, longitude, null);
        loc.type = CalculatedLocation.LocationType.OUTDOOR.ordinal();
        loc.accuracy = accuracy;
        return loc;
    }

    /** From the last calculated location to the destination on the same level; null otherwise. */
    static Path path(Loc from, Loc to) {
        if (from == null || to == null || !from.validExceptVenue() || !to.validExceptVenue() || from.level != to.level) {
            return null;
        }
        double north = (to.latitude - from.latitude) * 111320;
        double east = (to.longitude - from.longitude) * 111320 * Math.cos(Math.toRadians(from.latitude));
        String name = to instanceof Content.Poi ? ((Content.Poi) to).name : "the destination";
        return new Path(from, to, new String[]{"Walk " + Math.round(Math.hypot(north, east)) + " m to " + name});
    }

    static byte[] serialize(Loc loc) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeFloat(loc.x);
            out.writeFloat(loc.y);
            out.writeDouble(loc.latitude);
            out.writeDouble(loc.longitude);
            out.writeBoolean(loc.level != null);
            out.writeInt(loc.level == null ? 0 : loc.level.facility.id);
            out.writeInt(loc.level == null ? 0 : loc.level.index);
            out.writeInt(loc.type);
            out.writeInt(loc.state);
            out.writeFloat(loc.accuracy);
            out.writeFloat(loc.orientationAccuracy);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** An empty or short array gives an invalid location; the level is looked up in the content. */
    static Loc deserialize(byte[] bytes, Content content) {
        Loc loc = new Loc();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            float x = in.readFloat(), y = in.readFloat();
            double latitude = in.readDouble(), longitude = in.readDouble();
            boolean hasLevel = in.readBoolean();
            int facility = in.readInt(), index = in.readInt();
            Content.Facility f = hasLevel && content != null ? content.facility(facility) : null;
            set(loc, x, y, latitude, longitude, f == null ? null : f.level(index));
            loc.type = in.readInt();
            loc.state = in.readInt();
            loc.accuracy = in.readFloat();
            loc.orientationAccuracy = in.readFloat();
        } catch (IOException e) {
            return new Loc();
        }
        return loc;
    }
}
