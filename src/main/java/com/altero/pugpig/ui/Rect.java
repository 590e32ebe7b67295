/*
 * Mutable rectangle made of an origin Point and a Size. Equality and hashing use all four values,
 * with both zeros hashing alike. It can test overlap and build inset copies.
 */
package com.altero.pugpig.ui;

public class Rect {
    public Point origin;
    public Size size;

    public Rect() {
        this.origin = new Point(0,0);
        this.size = new Size(0,0);
    }

    /**
     * The origin is a new Point, so moving the copy's origin leaves rhs unchanged.
     */
    public Rect(Rect rhs) {
        this.origin = new Point(rhs.origin.x, rhs.origin.y);
        this.size = new Size(rhs.size);
    }

    public Rect(int x, int y, int width, int height) {
        this.origin = new Point(x, y);
        this.size = new Size(width, height);
    }

    public Rect(float x, float y, float width, float height) {
        this.origin = new Point(x, y);
        this.size = new Size(width, height);
    }

    @Override
    public int hashCode() {
        // Each zero component, including -0, adds 0, matching equals, which treats the two zeros
        // as the same.
        int result = origin.x != 0f ? Float.floatToIntBits(origin.x) : 0;
        result = 31 * result + (origin.y != 0f ? Float.floatToIntBits(origin.y) : 0);
        result = 31 * result + (size.width != 0f ? Float.floatToIntBits(size.width) : 0);
        result = 31 * result + (size.height != 0f ? Float.floatToIntBits(size.height) : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = (obj == this);

        if (!result && obj instanceof Rect) {
            final Rect other = (Rect)obj;
            result = origin.equals(other.origin) && size.equals(other.size);
        }

        return result;
    }

    /**
     * Edges are inclusive, so touching rectangles count: (0,0,10,10) and (10,0,5,5) intersect
     * because 10 <= 10.
     */
    public boolean intersects(Rect r) {
        return r.origin.x <= origin.x + size.width &&
                origin.x <= r.origin.x + r.size.width &&
                r.origin.y <= origin.y + size.height &&
                origin.y <= r.origin.y + r.size.height;
    }

    /**
     * Moves the origin in by dx, dy and shrinks the size by twice those values. Example:
     * (0,0,100,50) inset by (10,5) gives (10,5,80,40). Negative values grow the rect.
     */
    static Rect inset(Rect rect, float dx, float dy) {
        return new Rect(
                rect.origin.x + dx ,
                rect.origin.y + dy,
                rect.size.width - 2.0f*dx,
                rect.size.height - 2.0f*dy
        );
    }
}
