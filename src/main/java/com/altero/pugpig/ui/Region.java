/*
 * Collects rectangles for overlap tests and bounds queries.
 */
package com.altero.pugpig.ui;

import java.util.ArrayList;

public class Region {

    private final ArrayList<Rect> region = new ArrayList<Rect>();

    public Region init() {

        return this;
    }

    public void addRect(Rect rect) {
        region.add(rect);
    }

    public boolean intersectsWithRect(Rect rect) {
        for (Rect r: region) {
            if (r.intersects(rect)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts from 0, so an empty region gives 0. The other three bounds also start from 0, so 0
     * always falls within the range they report.
     */
    public float getMinX() {
        float v = 0;
        for (Rect r: region) {
            v = Math.min(v, r.origin.x);
        }
        return v;
    }

    public float getMaxX() {
        float v = 0;
        for (Rect r: region) {
            v = Math.max(v, r.origin.x + r.size.width);
        }
        return v;
    }

    public float getMinY() {
        float v = 0;
        for (Rect r: region) {
            v = Math.min(v, r.origin.y);
        }
        return v;
    }

    public float getMaxY() {
        float v = 0;
        for (Rect r: region) {
            v = Math.max(v, r.origin.y + r.size.height);
        }
        return v;
    }
}
