package com.qozix.tileview.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import com.qozix.tileview.detail.DetailLevel;
import com.qozix.tileview.graphics.BitmapProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for TileView 2.x's TileCanvasViewGroup: draws its background stretched over the scaled map
 * and, above it, every tile of the detail level set last, scaled from that level's scale to the current one.
 * Tiles are decoded at once on the calling thread.
 */
public class TileCanvasViewGroup extends ViewGroup {
    private final List<Tile> tiles = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private BitmapProvider bitmapProvider;
    private DetailLevel detailLevel;
    private float scale = 1f;
    private int baseWidth, baseHeight;

    public TileCanvasViewGroup(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
    }

    public List<Tile> getTiles() {
        return tiles;
    }

    /** A null level or a level of scale 0 has no tiles. */
    public void updateTileSet(DetailLevel detailLevel) {
        clear();
        this.detailLevel = detailLevel;
        if (detailLevel == null || detailLevel.getScale() <= 0 || bitmapProvider == null) return;
        int columns = (int) Math.ceil(baseWidth * detailLevel.getScale() / detailLevel.getTileWidth());
        int rows = (int) Math.ceil(baseHeight * detailLevel.getScale() / detailLevel.getTileHeight());
        // Every tile of the level is made and decoded here, including those outside the viewport;
        // the library's TileCanvasViewGroup makes only the tiles the viewport shows.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                Tile tile = new Tile(column, row, detailLevel);
                tiles.add(tile);
                bitmaps.add(bitmapProvider.getBitmap(tile, getContext()));
            }
        }
        invalidate();
    }

    public void clear() {
        tiles.clear();
        bitmaps.clear();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (detailLevel == null || tiles.isEmpty()) return;
        canvas.save();
        canvas.scale(scale / detailLevel.getScale(), scale / detailLevel.getScale());
        for (int i = 0; i < tiles.size(); i++) {
            Bitmap bitmap = bitmaps.get(i);
            if (bitmap != null) {
                Tile tile = tiles.get(i);
                canvas.drawBitmap(bitmap, tile.getColumn() * tile.getWidth(), tile.getRow() * tile.getHeight(), null);
            }
        }
        canvas.restore();
    }
}
