package com.brabevel.core.venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.brabevel.core.dataaccess.models.geofence.LatLon;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.MappedBeacon;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.core.util.GeometryUtils;
import com.brabevel.core.util.Point2D;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Venues, facilities, levels and beacons of the sample content; geometry on its facility; locations on its levels. */
@RunWith(RobolectricTestRunner.class)
public class VenueContentTest {
    private static final GeometryUtils GEO = GeometryUtils.INSTANCE;
    private static final LatLon TL = new LatLon(52.371, 4.894), TR = new LatLon(52.371, 4.896), BL = new LatLon(52.370, 4.894);

    private Pointr pointr;

    @Before
    public void withSampleContent() throws Exception {
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
        Context context = RuntimeEnvironment.getApplication();
        Files.copy(Paths.get("src/test/resources/PointrContent.zip"), new File(context.getFilesDir(), "PointrContent.zip").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Pointr.with(context, new LicenseKeyMap(Collections.singletonMap(PointrEnvironment.PROD, "key")), PointrEnvironment.PROD, Plog.LogLevel.WARNING);
        pointr = Pointr.getPointr();
    }

    private VenueFacilityManager running() throws Exception {
        ReflectionHelpers.callInstanceMethod(pointr, "setState", ClassParameter.from(int.class, 4));
        return pointr.getVenueFacilityManager();
    }

    private static Set<Integer> minors(Set<MappedBeacon> beacons) {
        Set<Integer> minors = new TreeSet<>();
        for (MappedBeacon beacon : beacons) minors.add(beacon.getMinor());
        return minors;
    }

    private static boolean warned(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Plog")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void venuesFacilitiesAndBeaconsComeFromTheContent() throws Exception {
        VenueFacilityManager vfm = running();
        Venue venue = vfm.getVenue(1);
        assertEquals(Collections.singleton(venue), vfm.getVenues());
        assertEquals(venue, vfm.getVenue("sample-venue"));
        Facility facility = vfm.getFacility("main-building");
        assertEquals(facility, vfm.getFacility(10));
        assertEquals(Collections.singletonList(facility), venue.getFacilities());
        assertEquals(venue, facility.getVenue());
        assertEquals("First Floor", facility.getLevels().get(1).getTitle());
        assertEquals(new TreeSet<>(Arrays.asList(1, 2)), minors(vfm.getMappedBeacons(1, 10, 0)));
        assertEquals(Collections.singleton(3), minors(vfm.getMappedBeacons(1, 10, 1)));
    }

    @Test
    public void unknownIdentifiersGiveNullOrNothingAndAWarning() throws Exception {
        VenueFacilityManager vfm = running();
        assertNull(vfm.getVenue(99));
        assertNull(vfm.getVenue("nowhere"));
        assertNull(vfm.getFacility(99));
        assertNull(vfm.getFacility("nowhere"));
        assertTrue(vfm.getMappedBeacons(1, 10, 7).isEmpty());
        assertTrue(warned("No venue associated with internal identifier: 99"));
        assertTrue(warned("No venue associated with external identifier: nowhere"));
        assertTrue(warned("No facility associated with internal identifier: 99"));
        assertTrue(warned("No facility associated with external identifier: nowhere"));
    }

    @Test
    public void geometryConvertsForAFacilityOfTheContentAndForGivenCorners() throws Exception {
        Facility facility = running().getFacility(10);
        LatLon latLon = GEO.getLatLngPositionFromPointrCoordinatesForFacility(new Point2D(0.25f, 0.5f), facility);
        assertEquals(52.3705, latLon.getLatitude(), 1e-9);
        assertEquals(4.8945, latLon.getLongitude(), 1e-9);
        Point2D xy = GEO.getPointrCoordinatesFromLatLngForFacility(latLon, facility);
        assertEquals(0.25f, xy.x, 1e-4f);
        assertEquals(0.5f, xy.y, 1e-4f);

        LatLon other = GEO.getLatLngPositionFromPointrCoordinatesWithBoundaries(new Point2D(1f, 1f), TL, TR, new LatLon(52.369, 4.894));
        assertEquals(new LatLon(52.369, 4.896), other);
        xy = GEO.getPointrCoordinatesFromLatLngPositionWithBoundaries(other, TL, TR, new LatLon(52.369, 4.894));
        assertEquals(1f, xy.x, 1e-4f);
        assertEquals(1f, xy.y, 1e-4f);
    }

    @Test
    public void geometryGivesInvalidResultsWhenPointrIsNotStartedOrTheDataIsWrong() throws Exception {
        Facility facility = running().getFacility(10);
        ReflectionHelpers.callInstanceMethod(pointr, "setState", ClassParameter.from(int.class, 0));
        assertFalse(GEO.getLatLngPositionFromPointrCoordinatesForFacility(new Point2D(0.25f, 0.5f), facility).isValid());
        assertFalse(GEO.getPointrCoordinatesFromLatLngForFacility(new LatLon(52.3705, 4.8945), facility).isValid());
        assertFalse(GEO.getPointrCoordinatesFromLatLngPositionWithBoundaries(new LatLon(52.3705, 4.8945), TL, TR, BL).isValid());
        // the corner-based lat/lon conversion needs no started Pointr
        assertTrue(GEO.getLatLngPositionFromPointrCoordinatesWithBoundaries(new Point2D(0.25f, 0.5f), TL, TR, BL).isValid());

        running();
        assertFalse(GEO.getLatLngPositionFromPointrCoordinatesWithBoundaries(new Point2D(1e5f, 0f), TL, TR, BL).isValid());
        assertFalse(GEO.getPointrCoordinatesFromLatLngPositionWithBoundaries(new LatLon(52.3705, 4.8945), TL, TL, BL).isValid());
    }

    @Test
    public void aLocationFromLatLonSitsOnTheLevelAtItsXY() throws Exception {
        Level level = running().getFacility(10).getLevels().get(0);
        Location location = new Location(new LatLon(52.3705, 4.8945), level);
        assertEquals(0.25f, location.getX(), 1e-4f);
        assertEquals(0.5f, location.getY(), 1e-4f);
        assertEquals(52.3705, location.getLatitude(), 0);
        assertEquals(level, location.getLevel());
        assertEquals(10, location.getFacility().getInternalIdentifier());
        assertEquals(1, location.getVenue().getInternalIdentifier());
    }

    @Test
    public void locationsAreEqualByXYLatLonAndLevelAndSurviveAParcel() throws Exception {
        Facility facility = running().getFacility(10);
        Level ground = facility.getLevels().get(0), first = facility.getLevels().get(1);
        Location a = new CalculatedLocation(0f, 0.5f, 52.37, 4.89, null, null, ground,
                CalculatedLocation.LocationType.INDOOR, CalculatedLocation.LocationState.ACTIVE);
        Location b = new CalculatedLocation(-0f, 0.5f, 52.37, 4.89, facility.getVenue(), facility, ground,
                CalculatedLocation.LocationType.OUTDOOR, CalculatedLocation.LocationState.LOST);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new CalculatedLocation(0f, 0.5f, 52.37, 4.89, null, null, first,
                CalculatedLocation.LocationType.INDOOR, CalculatedLocation.LocationState.ACTIVE));

        Parcel parcel = Parcel.obtain();
        b.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Location copy = Location.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(b, copy);
        assertEquals(facility, copy.getFacility());
    }
}
