package com.qozix.tileview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.TileCanvasViewGroup;
import com.qozix.tileview.widgets.ZoomPanLayout;

/**
 * Stands in for TileView 2.x's TileView (com.qozix:tileview, served by no registry here), with only the
 * members the map uses: the level image and tiles (TileCanvasViewGroup, detail levels, bitmap provider)
 * and marker views placed at map coordinates (defineBounds maps them onto the base size).
 */
public class TileView extends ZoomPanLayout {
    private static final int TILE_SIZE = 256;

    private final TileCanvasViewGroup tileCanvasViewGroup;
    private final MarkerLayout markerLayout;
    private final DetailLevelManager detailLevelManager = new DetailLevelManager();
    private double left, top, right, bottom;
    private boolean bounded;

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tileCanvasViewGroup = new TileCanvasViewGroup(context);
        markerLayout = new MarkerLayout(context);
        addView(tileCanvasViewGroup);
        addView(markerLayout);
    }

    public TileCanvasViewGroup getTileCanvasViewGroup() {
        return tileCanvasViewGroup;
    }

    public DetailLevelManager getDetailLevelManager() {
        return detailLevelManager;
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        tileCanvasViewGroup.setBitmapProvider(bitmapProvider);
    }

    @Override
    public void setSize(int width, int height) {
        tileCanvasViewGroup.setSize(width, height);
        super.setSize(width, height);
    }

    public void addDetailLevel(float detailScale, Object data) {
        detailLevelManager.addDetailLevel(detailScale, data, TILE_SIZE, TILE_SIZE);
    }

    /** Map coordinates of the top-left and bottom-right corners; without bounds they are base pixels. */
    public void defineBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        bounded = true;
    }

    /** Base-size pixels of a map x. */
    public double translateX(double x) {
        return bounded ? (x - left) / (right - left) * getBaseWidth() : x;
    }

    public double translateY(double y) {
        return bounded ? (y - top) / (bottom - top) * getBaseHeight() : y;
    }

    @Override
    protected void onScaleChanged(float scale) {
        detailLevelManager.setScale(scale);
        tileCanvasViewGroup.setScale(scale);
        markerLayout.requestLayout();
    }

    public void scrollToAndCenter(double x, double y) {
        scrollToAndCenter((int) (translateX(x) * getScale()), (int) (translateY(y) * getScale()));
    }

    public void slideToAndCenterWithScale(double x, double y, float scale) {
        setScale(scale);
        scrollToAndCenter(x, y);
    }

    /** anchorX/anchorY: offsets in view widths/heights (-0.5f centres, -1f puts the bottom on the point). */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        markerLayout.addView(view, new MarkerParams(x, y, anchorX == null ? -0.5f : anchorX, anchorY == null ? -1f : anchorY));
        return view;
    }

    public void moveMarker(View view, double x, double y) {
        if (view.getLayoutParams() instanceof MarkerParams) {
            MarkerParams params = (MarkerParams) view.getLayoutParams();
            params.x = x;
            params.y = y;
            view.setLayoutParams(params);
        }
    }

    public void removeMarker(View view) {
        markerLayout.removeView(view);
    }

    private class MarkerLayout extends ViewGroup {
        MarkerLayout(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                boolean fill = child.getLayoutParams().width == LayoutParams.MATCH_PARENT;
                child.measure(fill ? MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED,
                        fill ? MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                MarkerParams p = (MarkerParams) child.getLayoutParams();
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                int x = p.width == LayoutParams.MATCH_PARENT ? 0 : (int) (translateX(p.x) * getScale() + p.anchorX * w);
                int y = p.width == LayoutParams.MATCH_PARENT ? 0 : (int) (translateY(p.y) * getScale() + p.anchorY * h);
                child.layout(x, y, x + w, y + h);
            }
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
            return p instanceof MarkerParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            return new MarkerParams(0, 0, -0.5f, -1f);
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new MarkerParams(0, 0, -0.5f, -1f);
        }

    }

    private static class MarkerParams extends ViewGroup.LayoutParams {
        double x, y;
        final float anchorX, anchorY;

        MarkerParams(double x, double y, float anchorX, float anchorY) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }
}
