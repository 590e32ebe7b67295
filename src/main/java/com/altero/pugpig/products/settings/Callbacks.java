package com.altero.pugpig.products.settings;

/**
 * Implemented by a screen that shows a settings list: the list tells it which item was chosen,
 * and others read the menu it shows.
 */
public interface Callbacks
{
    /**
     * The item with this id was selected in the list.
     */
    void onItemSelected(String id);

    /**
     * The list reads this when it builds its adapter and when it looks up an item by id.
     */
    MenuOptions menuOptions();
}
