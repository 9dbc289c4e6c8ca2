package com.brabevel.core.map.widget.mapview;

import android.graphics.Rect;
import android.view.View;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.map.ui.PoiView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hides POI views that overlap one already kept, the selected POI's view being kept first. Work runs
 * posted to the canvas, after the drawable changes posted before it.
 */
public final class PoiViewClashResolver {
    private final PTRMapCanvas mapCanvas;
    private final MapDrawableHandler mapDrawableHandler;
    /**
     * Volatile because doResolve reads it on the UI thread, while it may be set from elsewhere.
     */
    private volatile Poi selectedPoi;

    PoiViewClashResolver(PTRMapCanvas mapCanvas, MapDrawableHandler mapDrawableHandler) {
        this.mapCanvas = mapCanvas;
        this.mapDrawableHandler = mapDrawableHandler;
    }

    public Poi getSelectedPoi() {
        return selectedPoi;
    }

    public void setSelectedPoi(Poi selectedPoi) {
        this.selectedPoi = selectedPoi;
    }

    public void resolve() {
        mapCanvas.post(this::doResolve);
    }

    public void resolveWithRefresh() {
        // The refresh comes first, then the resolve is posted behind the work it queued.
        mapDrawableHandler.refreshAll();
        resolve();
    }

    private void doResolve() {
        List<PoiView> views = new ArrayList<>();
        for (Map.Entry<String, View> entry : mapDrawableHandler.getMapDrawableMap().entrySet()) {
            if (!(entry.getValue() instanceof PoiView)) continue;
            // The selected POI goes to the front, so it is always kept and views that overlap it
            // are hidden.
            if (selectedPoi != null && entry.getKey().equals(selectedPoi.getIdentifier())) {
                views.add(0, (PoiView) entry.getValue());
            } else {
                views.add((PoiView) entry.getValue());
            }
        }
        List<Rect> kept = new ArrayList<>();
        for (PoiView view : views) {
            Rect rect = bounds(view);
            boolean clashes = false;
            // Overlapping any kept view is enough to hide this one.
            for (Rect other : kept) clashes |= Rect.intersects(rect, other);
            view.setVisibility(clashes ? View.GONE : View.VISIBLE);
            // Only shown views count. With A over B and B over C, but A clear of C, A and C stay
            // and B goes.
            if (!clashes) kept.add(rect);
        }
    }

    /** Where the view sits on the scaled map, centred on its POI. */
    private Rect bounds(PoiView view) {
        int w = view.getDrawable().getIntrinsicWidth(), h = view.getDrawable().getIntrinsicHeight();
        // The POI position is translated into canvas space, then scaled.
        int x = (int) (mapCanvas.translateX(view.getPoi().getX()) * mapCanvas.getScale());
        int y = (int) (mapCanvas.translateY(view.getPoi().getY()) * mapCanvas.getScale());
        // Integer halves: a width of 25 gives 12 on each side, so the rect is 24 wide.
        return new Rect(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
    }
}
