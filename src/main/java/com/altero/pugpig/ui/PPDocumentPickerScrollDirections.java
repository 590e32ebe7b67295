package com.altero.pugpig.ui;

/**
 * The direction in which PPDocumentPicker lays out and scrolls its covers.
 */
enum PPDocumentPickerScrollDirections
{
    /**
     * Same values, in the same order, as AbstractDocumentPicker.ScrollDirection.
     */
    Horizontal,
    Vertical
}
