/*
 * Mutable 2D float point. Equality compares x and y. The hash treats +0 and -0 alike, in line with
 * equals.
 */
package com.altero.pugpig.ui;

public class Point {
    public float x;
    public float y;

    public Point() {
        this.x = 0.0f;
        this.y = 0.0f;
    }

    public Point(Point rhs) {
        this.x = rhs.x;
        this.y = rhs.y;
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public int hashCode() {
        // -0.0f != 0f is false, so both zeros hash as 0. Without this, equal points (0 == -0)
        // could hash differently.
        int result = x != 0f ? Float.floatToIntBits(x) : 0;
        result = 31 * result + (y != 0f ? Float.floatToIntBits(y) : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = (obj == this);

        if (!result && obj instanceof Point) {
            final Point other = (Point)obj;
            result = this.x == other.x && this.y == other.y;
        }

        return result;
    }
}
