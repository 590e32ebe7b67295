/*
 * Holds one highlight request: the string to find, which occurrence of it, an id number and a CSS
 * rgba color made from an Android color int.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;

import java.util.Locale;

class Highlight {
    protected String string;    // the string to find and highlight
    protected String cssColor;
    protected int occurrence;
    protected int idNumber;

    protected Object init()
    {
        return this;
    }

    protected Object initWithString(String initString, int initColor, int initOccurrence, int initId)
    {
        if (this != null)
        {
            setString(initString);
            setCssColor(transparentCssColorFromColor(initColor));
            setOccurrence(initOccurrence);
            setIdNumber(initId);
        }
        return this;
    }

    void setString(String newString) {
        string = newString;
    }

    String string() {
        return string;
    }

    void setCssColor(String newCssColor) {
        cssColor = newCssColor;
    }

    String cssColor() {
        return cssColor;
    }

    void setOccurrence(int newOccurrence) {
        occurrence = newOccurrence;
    }

    int occurrence() {
        return occurrence;
    }

    void setIdNumber(int newIdNumber) {
        idNumber = newIdNumber;
    }

    int idNumber() {
        return idNumber;
    }

    /**
     * Picks the rgba value that, drawn at 60% opacity over white, looks like the input color. Each
     * channel's distance from 255 is divided by 0.6 and capped at 255: red 128 gives 127/0.6 =
     * 211, so 255-211 = 44, and 0.6*44 + 0.4*255 ≈ 128. Channels at or below 102 become 0, and
     * Locale.US keeps a dot in the alpha.
     */
    static String transparentCssColorFromColor(int color) {
        final float alpha = 0.6f;

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r = 255 - Math.min(((int) ((255 - r) / alpha)), 255);
        g = 255 - Math.min(((int) ((255 - g) / alpha)), 255);
        b = 255 - Math.min(((int) ((255 - b) / alpha)), 255);

        return String.format(Locale.US, "rgba(%d,%d,%d,%f)", r, g, b, alpha);
    }
}
