package com.dorbeno.comfy;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.widget.mapview.DefaultMapFragmentHandler;
import com.brabevel.core.map.widget.mapview.PTRMapFragment;
import com.brabevel.core.map.widget.mapview.ScreenPresenter;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.session.PathSession;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Example for trying the map screen (launcher step {@code example map}): starts Pointr with the content
 * in the files directory (the sample content when there is none), hosts a PTRMapFragment and shows the
 * first level of the first venue (a recreated one restores its own), with the DefaultMapFragmentHandler that a host app registers:
 * the activity is its ScreenPresenter, so Navigate shows the route on the map for as long as the screen lives. The licence is refused, as always on the stand-in, so there are no positions here; the map,
 * its POIs and routes' failure toast can be tried.
 */
public class MapExampleActivity extends AppCompatActivity implements ScreenPresenter {
    public PTRMapFragment mapFragment;
    private boolean restored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        File content = new File(getFilesDir(), "PointrContent.zip");
        try {
            if (!content.exists()) Files.copy(Paths.get("src/test/resources/PointrContent.zip"), content.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (Pointr.getPointr() == null) {
            Pointr.with(getApplicationContext(), new LicenseKeyMap(Collections.singletonMap(PointrEnvironment.PROD, "example")),
                    PointrEnvironment.PROD, Plog.LogLevel.WARNING);
            Pointr.getPointr().start();
        }
        FrameLayout root = new FrameLayout(this);
        root.setId(android.R.id.custom);
        setContentView(root);
        restored = savedInstanceState != null;
        if (!restored) {
            mapFragment = new PTRMapFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.custom, mapFragment).commitNow();
        } else {
            mapFragment = (PTRMapFragment) getSupportFragmentManager().findFragmentById(android.R.id.custom);
        }
        // Navigate shows the route on the map; Close closes the card
        mapFragment.addListener(new DefaultMapFragmentHandler(this));
    }

    @Override
    public void presentRouteSummaryView(PathSession pathSession) {
        mapFragment.setCurrentPathSession(pathSession);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (restored || mapFragment.getMapDataHandler() == null || mapFragment.getMapDataHandler().getLevel() != null) return;
        for (Venue venue : Pointr.getPointr().getVenueFacilityManager().getVenues()) {
            for (Facility facility : venue.getFacilities()) {
                if (!facility.getLevels().isEmpty()) {
                    mapFragment.getMapDataHandler().set(facility.getLevels().get(0));
                    return;
                }
            }
        }
    }
}
