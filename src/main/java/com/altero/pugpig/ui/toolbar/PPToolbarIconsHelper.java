/*
 * Parses an item's optional ":always" or ":never" suffix into a name and a mode, and turns a mode
 * into 2, 0, or 1 for anything else, including null or an empty mode.
 */
package com.altero.pugpig.ui.toolbar;

import java.util.Locale;

class PPToolbarIconsHelper
{
	public static int iconAction(String item) {
		if (item == null)
			return 1;
		
		switch(item.toLowerCase(Locale.getDefault()))
		{
			case PPToolbarIcons.SHOW_ALWAYS:
				return 2;
			case PPToolbarIcons.SHOW_NEVER:
				return 0;
		}
		return 1;
	}

	public static String[] iconSplitFromAction(String item) {
		String[] result = new String[2];
		String temp = item.toLowerCase(Locale.getDefault());
		if (temp.endsWith(":" + PPToolbarIcons.SHOW_ALWAYS)) {
			// For "Share:Always" (12 chars) this yields "share" via substring(0, 12 - 6 - 1). Text
			// without a known suffix stays lowercased and gets an empty mode, which iconAction
			// maps to 1.
			result[0] = temp.substring(0,item.length() - PPToolbarIcons.SHOW_ALWAYS.length() - 1);
			result[1] = PPToolbarIcons.SHOW_ALWAYS;
		}
		else if (temp.endsWith(":" + PPToolbarIcons.SHOW_NEVER)) {
			result[0] = temp.substring(0,item.length() - PPToolbarIcons.SHOW_NEVER.length() - 1);
			result[1] = PPToolbarIcons.SHOW_NEVER;
		}
		else {
			result[0] = temp;
			result[1] = "";
		}

		return result;
	}

}
