package com.qozix.tileview.tiles;

import com.qozix.tileview.detail.DetailLevel;

/** Stands in for TileView 2.x's Tile: a column and row of a detail level. */
public class Tile {
    private final int column, row;
    private final DetailLevel detailLevel;

    public Tile(int column, int row, DetailLevel detailLevel) {
        this.column = column;
        this.row = row;
        this.detailLevel = detailLevel;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getWidth() {
        return detailLevel.getTileWidth();
    }

    public int getHeight() {
        return detailLevel.getTileHeight();
    }

    public Object getData() {
        return detailLevel.getData();
    }

    public DetailLevel getDetailLevel() {
        return detailLevel;
    }
}
