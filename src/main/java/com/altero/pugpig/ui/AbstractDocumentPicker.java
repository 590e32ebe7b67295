package com.altero.pugpig.ui;

import java.util.ArrayList;

/**
 * A view that lists documents (editions) for the user to pick from; it reports to a
 * DocumentPickerDelegate.
 */
public interface AbstractDocumentPicker
{
    /**
     * The direction in which a picker's documents are laid out and scrolled.
     */
    enum ScrollDirection
    {
        Horizontal,
        Vertical
    }

    /**
     * Sets the documents to show; null means they are still loading.
     */
    void setDocuments(ArrayList documents);

    /**
     * The documents last set, or null while they are still loading.
     */
    ArrayList documents();
}
