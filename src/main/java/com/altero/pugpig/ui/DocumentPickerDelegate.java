package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Told by a document picker about the views it makes for its documents, so the owner can add to
 * them and style them.
 */
public interface DocumentPickerDelegate
{
    /**
     * The view for document is about to be shown; offset is its distance from the picker's focus.
     */
    void documentPickerWillRenderDocument(AbstractDocumentPicker documentPicker, Document document, View documentView, float offset);

    /**
     * The view for document was created and its controls added.
     */
    void documentPickerDidAddControlsForDocument(AbstractDocumentPicker documentPicker, Document document, View documentView);

    /**
     * The view for document is going away; return true to have the picker remove its views.
     */
    boolean documentPickerDidRemoveDocument(AbstractDocumentPicker documentPicker, Document document, View documentView);

    /**
     * The view for document was laid out again.
     */
    void documentPickerDidRefreshDocument(AbstractDocumentPicker documentPicker, Document document, View documentView);
}
