package com.qozix.tileview.detail;

/** Stands in for TileView 2.x's DetailLevel: a scale, its tile size and the data its tiles are made from. */
public class DetailLevel {
    private final float scale;
    private final Object data;
    private final int tileWidth, tileHeight;

    public DetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
        this.scale = scale;
        this.data = data;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public float getScale() {
        return scale;
    }

    public Object getData() {
        return data;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }
}
