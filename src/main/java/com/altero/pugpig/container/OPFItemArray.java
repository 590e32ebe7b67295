package com.altero.pugpig.container;

import java.util.ArrayList;

/**
 * An ordered list of OPF items (the package's manifest, or its spine).
 */
public class OPFItemArray {

    protected final ArrayList<OPFItem> items = new ArrayList<OPFItem>();

    public int numberOfItems() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to numberOfItems() - 1.
     */
    public OPFItem itemAtIndex(int index) {
        return items.get(index);
    }
}
