/*
 * Groups three distinct int constants, 7, 8 and 9, visible only within this package.
 */
package com.altero.pugpig.ui;

class PPDocumentPickerTags {
    public static final int ProgressBar = 9;
    public static final int Description = 8;
    public static final int EditionStatusLabel = 7;
}
