package com.qozix.tileview.detail;

import java.util.ArrayList;
import java.util.List;

/** Stands in for TileView 2.x's DetailLevelManager: the current level is the smallest one at or above the scale. */
public class DetailLevelManager {
    private final List<DetailLevel> levels = new ArrayList<>();
    private float scale = 1f;

    public void addDetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
        int i = 0;
        while (i < levels.size() && levels.get(i).getScale() < scale) i++;
        levels.add(i, new DetailLevel(scale, data, tileWidth, tileHeight));
    }

    public void resetDetailLevels() {
        levels.clear();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Null when no level was added. */
    public DetailLevel getCurrentDetailLevel() {
        for (DetailLevel level : levels) {
            if (level.getScale() >= scale) return level;
        }
        return levels.isEmpty() ? null : levels.get(levels.size() - 1);
    }
}
