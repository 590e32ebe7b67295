package com.altero.pugpig.documentfilters;

/**
 * Common base of the document picker filters. The filters menu lists them through an ArrayAdapter,
 * which shows toString(), so that gives the display name.
 */
public abstract class PPDocumentFilterBase implements PPDocumentFilter {

    /**
     * Changing this changes what the filters menu shows.
     */
    @Override
    public String toString() {
        return displayName();
    }
}
