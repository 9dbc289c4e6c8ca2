package com.qozix.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands in for TileView 2.x's ZoomPanLayout (com.qozix:tileview, served by no registry here): a layout
 * whose children are laid out at the base size times the scale, panned with the view's scroll and
 * zoomed by pinching. Moves are applied at once (no animation).
 */
public class ZoomPanLayout extends ViewGroup {

    public enum MinimumScaleMode { FILL, FIT, NONE }

    private int baseWidth, baseHeight;
    private float scale = 1f, maxScale = 4f;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;

    public ZoomPanLayout(Context context) {
        this(context, null);
    }

    public ZoomPanLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        // Only drag, pinch and single tap are handled. The library's ZoomPanLayout also flings
        // after a drag and zooms on a double tap.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                scrollTo(getScrollX() + (int) dx, getScrollY() + (int) dy);
                onPan();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onSingleTap(e);
            }
        });
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(scale * detector.getScaleFactor());
                return true;
            }
        });
    }

    /** The user pans the layout (a scroll gesture). */
    protected void onPan() {
    }

    /** Taps that are not part of a scroll or a pinch. */
    protected boolean onSingleTap(MotionEvent event) {
        return false;
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        setScale(scale);
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public int getScaledWidth() {
        return (int) (baseWidth * scale);
    }

    public int getScaledHeight() {
        return (int) (baseHeight * scale);
    }

    public float getScale() {
        return scale;
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
        setScale(scale);
    }

    private float minimumScale() {
        if (baseWidth <= 0 || baseHeight <= 0 || getWidth() == 0 || getHeight() == 0 || minimumScaleMode == MinimumScaleMode.NONE) {
            return 0f;
        }
        float w = (float) getWidth() / baseWidth, h = (float) getHeight() / baseHeight;
        return minimumScaleMode == MinimumScaleMode.FIT ? Math.min(w, h) : Math.max(w, h);
    }

    public void setScale(float scale) {
        float min = minimumScale();
        this.scale = Math.max(min, Math.min(Math.max(maxScale, min * maxScale), scale));
        onScaleChanged(this.scale);
        requestLayout();
        scrollTo(getScrollX(), getScrollY());
    }

    protected void onScaleChanged(float scale) {
    }

    /** x and y in scaled pixels. */
    public void scrollToAndCenter(int x, int y) {
        scrollTo(x - getWidth() / 2, y - getHeight() / 2);
    }

    /** x and y in pixels at the given scale. */
    public void slideToAndCenterWithScale(int x, int y, float scale) {
        setScale(scale);
        scrollToAndCenter(x, y);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, getScaledWidth() - getWidth())), Math.max(0, Math.min(y, getScaledHeight() - getHeight())));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(() -> setScale(scale));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleGestures.onTouchEvent(event);
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
