package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/** Stands in for TileView 2.x's BitmapProvider: the bitmap of one tile, or null. */
public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
