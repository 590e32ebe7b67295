package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Told by a DocumentPickerSource about the cover views it makes for its documents; the pickers
 * lay them out and pass the news on to their own delegate.
 */
public interface DocumentPickerSourceDelegate
{
    /**
     * These are the same four events as DocumentPickerDelegate, but the removal here returns
     * nothing.
     */
    void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource source, Document document, View view);

    void documentPickerSourceDidRefreshDocument(DocumentPickerSource source, Document document, View view);

    void documentPickerSourceWillRenderDocument(DocumentPickerSource source, Document document, View view);

    void documentPickerSourceDidRemoveDocument(DocumentPickerSource source, Document document, View view);
}
