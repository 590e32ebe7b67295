package com.altero.pugpig.ui.tableofcontents;

import android.widget.ImageView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.Size;

/**
 * Receives the taps and image requests of the tiled table of contents' list.
 */
public interface RecyclerViewDelegate {

    /**
     * An article tile was tapped.
     */
    void contentsItemClicked(PPUniquePageToken uniquePageToken);

    /**
     * A section was expanded or collapsed.
     */
    void sectionExpand(String sectionTitle, boolean expanded);

    /**
     * Fills imageView with the icon of the page at pageNumber, scaled for destSize.
     */
    void loadImageViewForPageNumber(ImageView imageView, int pageNumber, Size destSize);
}
