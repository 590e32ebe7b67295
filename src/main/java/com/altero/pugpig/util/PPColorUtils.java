/*
 * Converts color strings, namely CSS-style rgb() and rgba(), #RGB, 0x-prefixed hex and whatever
 * Color.parseColor accepts, into ARGB ints. It also derives related colors: a contrasting text
 * color, a highlight made by shifting brightness, and alpha variants. NO_COLOR_PROVIDED is
 * returned whenever the string is empty or does not parse.
 */
package com.altero.pugpig.util;

import android.graphics.Color;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPColorUtils
{
    /**
     * A fully transparent near-black value used as a "none" marker; textColorForBackgroundColor
     * treats any color equal to it as none.
     */
    public static final int NO_COLOR_PROVIDED = 0x00010101;

    
    public static int colorFromString(String stringToConvert)
    {
        int result = NO_COLOR_PROVIDED;

        // A null argument throws NullPointerException here, while an empty string returns the
        // marker.
        if (!stringToConvert.equals(""))
        {
            // The string is uppercased, so the rgb pattern needs CASE_INSENSITIVE to match it.
            String cString = stringToConvert.trim().toUpperCase(Locale.getDefault());

            if (cString.startsWith("RGB"))
            {
                Pattern p = Pattern.compile("rgba?\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,?\\s*(-?\\d+\\.?\\d*?)?\\s*\\)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(cString);

                if (m.find())
                {
                    int r = (m.group(1) != null ? Integer.parseInt(m.group(1)) : 0);
                    int g = (m.group(2) != null ? Integer.parseInt(m.group(2)) : 0);
                    int b = (m.group(3) != null ? Integer.parseInt(m.group(3)) : 0);
                    // Alpha is a 0 to 1 fraction and defaults to 255 when absent. For example,
                    // "rgba(255, 0, 0, 0.5)" gives r 255, g 0, b 0 and alpha round(127.5) = 128.
                    int a = (m.group(4) != null ? Math.round(Float.parseFloat(m.group(4)) * 255) : 255);

                    // Each component is clamped to 0 to 255, so 300 becomes 255 and a negative
                    // value becomes 0.
                    result = Color.argb(rangeCheck(a), rangeCheck(r), rangeCheck(g), rangeCheck(b));
                }
            }
            else
            {
                if (cString.startsWith("0X"))
                    cString = cString.replace("0X", "#");
                
                // For example, "#F80" becomes "#FF8800".
                if (cString.startsWith("#") && cString.length() == 4) // Convert shortend version
                    cString = "#" + cString.charAt(1) + cString.charAt(1) + cString.charAt(2) + cString.charAt(2) + cString.charAt(3) + cString.charAt(3);

                // A string that does not parse leaves the marker as the result.
                try { result = Color.parseColor(cString); } catch (IllegalArgumentException ignored) {}
            }
        }
        
        return result;
    }
    
    private static int rangeCheck(int val)
    {
        if (val < 0)
            val = 0;
        else if (val > 255)
            val = 255;
        
        return val;
    }    
    
    public static int textColorForBackgroundColor(int color)
    {
        int textColor;

        if (color == NO_COLOR_PROVIDED)
            textColor = 0xff000000;
        else
        {
            float hsv[] = new float[3];
            
            Color.colorToHSV(color, hsv);
            
            // Hue is in degrees from 0 to 360, so it is scaled to a 0 to 1 fraction before
            // the range check.
            final boolean isBrightHue = hsv[0] / 360f > 0.1f && hsv[0] / 360f < 0.55f;
            
            // A background with brightness of 0.5 or more gets black text when its saturation is
            // low or its hue lies between 36 and 198 degrees; otherwise the text is white. For
            // example, pure yellow (60 degrees, 0.167) gets black, and pure blue (240 degrees,
            // 0.667, fully saturated) gets white.
            if (hsv[2] >= 0.5f && (hsv[1] < 0.3f || isBrightHue))
                textColor = 0xff000000;
            else
                textColor = 0xffffffff;
        }
        
        return textColor;
    }
    
    public static int highlightColorForColor(int color)
    {
        float hsv[] = new float[3];
        
        Color.colorToHSV(color, hsv);

        // Moving brightness by 0.2 toward the middle keeps it within 0 to 1; white at 1.0 becomes
        // 0.8 and black at 0.0 becomes 0.2.
        if (hsv[2] > 0.5f)
            hsv[2] -= 0.2f;
        else
            hsv[2] += 0.2f;
        
        return Color.HSVToColor(hsv);
    }
    
    public static int colorWith(float red, float green, float blue, float alpha)
    {
        // Components are 0 to 1 fractions that are truncated, not rounded, so 0.5 becomes 127.
        return Color.argb((int)(alpha * 255), (int)(red * 255), (int)(green * 255), (int)(blue * 255));
    }
    
    public static int colorWithAlpha(int color, int alpha)
    {
        // The color is returned unchanged when it already has the requested alpha.
        if (Color.alpha(color) != alpha)
        {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            color = Color.argb(alpha, r, g, b);
        }
        
        return color;
    }
    
    public static int disabledColorForColor(int color)
    {
        // An alpha of 64 out of 255 is about a quarter opacity.
        return colorWithAlpha(color, 64);
    }
}
