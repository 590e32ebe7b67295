/*
 * Declares a control that collects document filters, keeps one selected by index, and returns the
 * documents that the filter at a given index yields.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;

import java.util.ArrayList;

public interface PPDocumentPickerFilterManager extends Control {
    public void addFilter(PPDocumentFilter filter);
    public void reset();
    public void setCurrentFilterIndex(int index) ;
    public int currentFilterIndex();
    public PPDocumentFilter currentFilter();
    public ArrayList<Document> documentsForFilterIndex(int index);
}
