/*
 * Contract that each toolbar item source implements: for an item string, report visibility, label,
 * images and show mode, and handle clicks.
 */
package com.altero.pugpig.ui.toolbar;

interface PPToolbarIconsProvider
{
	void   init                   (PPToolbar toolbar);
	
	boolean iconVisible            (String item);
	int     textResourceID         (String item);
	int     iconResourceID         (String item);
	int     selectedIconResourceID (String item);
	
	boolean handleClick           (String item);

	int     iconAction            (String item);
}
