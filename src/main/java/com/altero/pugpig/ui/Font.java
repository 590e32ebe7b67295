/*
 * Pairs an Android Typeface with a size, built either from a ready typeface or from a family name
 * and style.
 */
package com.altero.pugpig.ui;

import android.graphics.Typeface;

public class Font {

    public float size;
    public Typeface typeface;

    public Font(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }

    public Font(String familyName, int style, float size) {
        this.typeface = Typeface.create(familyName, style);
        this.size = size;
    }
}
