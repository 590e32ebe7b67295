/*
 * Constant version strings, combining the product version and build into a display label.
 */
package com.altero.pugpig.util;

public class Version {
    public static final String productVersion = "2.7.2";
    public static final String build = "31d4b3ee";
    public static final String displayVersion = "Pugpig " + productVersion + " (" + build + ")";
}
