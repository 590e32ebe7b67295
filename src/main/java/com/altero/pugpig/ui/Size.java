/*
 * A mutable width/height pair held as floats; two sizes are equal only when both components are
 * equal.
 */
package com.altero.pugpig.ui;

public class Size {

    public float width;
    public float height;

    public Size(Size rhs) {
        width = rhs.width;
        height = rhs.height;
    }

    public Size(int _width, int _height) {
        width = _width;
        height = _height;
    }

    public Size(float _width, float _height) {
        width = _width;
        height = _height;
    }

    @Override
    public int hashCode() {
        // The zero test makes 0.0f and -0.0f, which == treats as equal, hash alike, keeping
        // hashCode consistent with equals.
        return ((width != 0)? Float.floatToIntBits(width) : 0) * 31 + ((height != 0)? Float.floatToIntBits(height) : 0);
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;
        if (obj != this) {
            if (obj instanceof Size) {
                Size objSize = (Size)obj;
                if ((width != objSize.width) || (height != objSize.height)) {
                    equal = false;
                }
            } else {
                equal = false;
            }
        }
        return equal;
    }
}
