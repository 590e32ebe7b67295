/*
 * Gathers string helpers used across the app. These cover localized lookup with package-name
 * placeholder substitution, parsing semicolon and colon property strings into a Dictionary, and
 * number and format helpers pinned to the US or the default locale. They also set text on
 * TextViews and build relative or short time labels from Android plural resources. Localization
 * delegates to StringUtils and caches the app name in a static field on first use, while the time
 * labels read elapsed milliseconds through UTC Calendar fields.
 */
package com.altero.pugpig.util;

import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PPStringUtils {

	/**
	 * Holds the app_name value, loaded on the first getLocalizedString call and reused to fill the
	 * ___PACKAGENAME___ placeholder.
	 */
	private static String packageName = null;
	/**
	 * These millisecond units are used by getShortDurationString; YEAR is a fixed 365 days.
	 */
	private final static long MINUTE = 60 * 1000;
	private final static long HOUR = MINUTE * 60;
    private final static long SECOND = 1000;
	private final static long DAY = HOUR * 24;
    private final static long YEAR = DAY * 365;

	public static Size stringSizeWithLabel(String text, Label label, Size constrainedToSize) {
		return StringUtils.stringSizeWithLabel(text, label, constrainedToSize);
	}

	public static Size stringSizeWithLabel(Label label) {
		// Measures the label's own text with no effective width or height limit.
		return StringUtils.stringSizeWithLabel(label.getText(), label, new Size(Integer.MAX_VALUE, Integer.MAX_VALUE));
	}

	public static Size stringSizeWithFont(String text, Font font, Size constrainedToSize) {
		return StringUtils.stringSizeWithFont(text, font, constrainedToSize);
	}

	/**
	 * On the first call this caches app_name, or the marker text when that key is missing. Any
	 * ___PACKAGENAME___ in the looked-up string is replaced by the cached value, and a null lookup
	 * stays null.
	 */
	public static String getLocalizedString(String key, String defaultString) {
		if (packageName == null) {
			packageName = StringUtils.getLocalizedString("app_name", "**app_name missing**");
		}
		String localisedString = StringUtils.getLocalizedString(key, defaultString);
		return localisedString == null ? null : localisedString.replace("___PACKAGENAME___", packageName);
	}

    /**
     * Resolves the string as getLocalizedString does and renders it as HTML into styled text.
     */
    public static CharSequence getLocalizedCharSequence(String key, String defaultString) {
        return DeprecatedUtils.fromHtml(getLocalizedString(key, defaultString));
    }


	private static final Pattern _colonSplit = Pattern.compile(":");
	
	public static Dictionary dictionaryFromPugpigPropertyString(String s) {
		Dictionary d = null;
		if (s != null) {
			d = new Dictionary();
			ArrayList<String> components = StringUtils.componentsSeparatedByString(s, ";");
			for (String component : components) {
				String [] parts = _colonSplit.split(component, 2);
				if (parts == null || parts.length <= 0 || parts[0].length() <= 0) continue;
				String key = StringUtils.stringByTrimmingWhitespaceCharacters(parts[0].toLowerCase(Locale.getDefault()));
				String value = parts.length == 1 ? "" : stripWrappingQuotes(StringUtils.stringByTrimmingWhitespaceCharacters(parts[1]));
				d.setObject(value, key);
			}
		}
		return d;
	}
	
	/**
	 * Strips one outer pair only when both ends carry the same kind of quote, so 'a" is returned
	 * unchanged; strings shorter than two characters pass through.
	 */
	private static String stripWrappingQuotes(String s) {
		if (s != null && s.length() >= 2) {
			if (s.startsWith("\'") && s.endsWith("\'")) {
				s = s.substring(1, s.length()-1);
			} else if (s.startsWith("\"") && s.endsWith("\"")) {
				s = s.substring(1, s.length()-1);
			}
		}
		return s;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * A non-null empty string yields false, because isWhitespace needs at least one character;
	 * only null or non-empty all-whitespace text gives true.
	 */
	public static boolean isNullOrWhitespace(String s) {
		return s == null || isWhitespace(s);
	}

	// True only for a non-empty string made entirely of whitespace
	private static boolean isWhitespace(String s) {
		int length = s.length();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				if (!Character.isWhitespace(s.charAt(i))) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Cuts at the last dot, so "a.b.txt" becomes "a.b" and ".hidden" becomes the empty string;
	 * text without a dot is returned as is.
	 */
	public static String stringByRemovingFileExtension(String s) {
		if (s != null && !s.isEmpty()) {
			int pos = s.lastIndexOf('.');
			if (pos != -1) {
				s = s.substring(0, pos);
			}
		}
		return s;
	}

	/**
	 * Nested Dictionary values one level deep are swapped for JSONObjects before serializing. The
	 * swaps are written back into the map returned by dict.map() while iterating its key set,
	 * which stays the same because only existing keys are replaced.
	 */
	public static String JSONStringFromDictionary(Dictionary dict) {
		HashMap<String, Object> map = dict.map();
		for (String key : map.keySet()) {
			Object obj = map.get(key);
			if (obj instanceof Dictionary) {
				map.put(key, new JSONObject(((Dictionary)obj).map()));
			}
		}
		JSONObject json = new JSONObject(map);
		return json.toString();
	}
	
	/**
	 * Uses Locale.US so digits stay ASCII in machine-read text such as hex digests and script
	 * snippets.
	 */
	public static String machineFormat(String formatString, Object... args) {
		return String.format(Locale.US, formatString, args);
	}
	
	/**
	 * Uses the device locale, for text shown to the user.
	 */
	public static String userFormat(String formatString, Object... args) {
		return String.format(Locale.getDefault(), formatString, args);
	}
	
	/**
	 * Encodes s as UTF-8, digests it with MD5 and prints the 16 digest bytes as two lowercase hex
	 * digits each, giving 32 characters. %02x prints a negative byte in its unsigned form, so -1
	 * becomes "ff".
	 */
	public static String MD5DigestStringFromString(String s) {
        byte[] data = StringUtils.stringDataUsingEncoding(s, "UTF-8");

        byte [] digestBytes = DataUtils.MD5Digest(data);

        StringBuilder digestString = new StringBuilder(32);
        for (int i=0; i<16; i++) {
            digestString.append(machineFormat("%02x", digestBytes[i]));
        }
        return digestString.toString();		
	}

	/**
	 * Returns the default when parsing fails for any reason, including null or text such as "12a".
	 */
	public static int intFromString(String intAsString, int defaultInt) {
		try {
			defaultInt = Integer.parseInt(intAsString);
		} catch (Exception e) {}
		return defaultInt;
	}

	/**
	 * Uses the same fallback rule as intFromString, for long values.
	 */
	public static long longFromString(String longAsString, long defaultLong) {
		try {
			defaultLong = Long.parseLong(longAsString);
		} catch (Exception e) {}
		return defaultLong;
	}

    /**
     * Looks up the localized text for uuid, hides the view when asked and the text is null or
     * empty, then sets the text through the raw-text overload.
     */
    public static TextView setHTML(TextView textView, String uuid, String defaultText, boolean setVisibilityBasedOnLength) {
        String rawText = getLocalizedString(uuid, defaultText);
        if (setVisibilityBasedOnLength) {
            textView.setVisibility(rawText != null && !rawText.isEmpty() ? View.VISIBLE : View.GONE);
        }
        return setHTML(textView, rawText);
    }

    /**
     * Hides the view when the text is empty, by default.
     */
    public static TextView setHTML(TextView textView, String uuid, String defaultText) {
        return setHTML(textView, uuid, defaultText, true);
    }

    /**
     * Null text leaves the view untouched. When the auto-link mask has all four Linkify bits set
     * (0x0F: web, email, phone, map) and the text contains an anchor tag, auto-linking is turned
     * off before the text is set. Only text starting with "<html" is parsed as HTML; anything else
     * is set as plain text, tags included.
     */
    public static TextView setHTML(TextView textView, String rawText) {
        if (rawText != null) {
            if ((textView.getAutoLinkMask() & 0x0000000F) == 0x0000000F && rawText.toLowerCase().contains("<a ")) {
                textView.setAutoLinkMask(0);
            }
            if (rawText.toLowerCase().startsWith("<html")) {
                textView.setText(DeprecatedUtils.fromHtml(rawText));
            } else {
                textView.setText(rawText);
            }
        }
        return textView;
    }
	
	/**
	 * Compiled on the first call of the method below.
	 */
	private static Pattern removeUnwantedLeadingSlashes;
	
	/**
	 * Collapses a run of two or more leading slashes into one, so "///a/b" becomes "/a/b"; a
	 * single leading slash and slashes later in the path are left untouched.
	 */
	public static String removeUnwantedLeadingSlashes(String urlPath) {
	    if (removeUnwantedLeadingSlashes == null) {
            removeUnwantedLeadingSlashes = Pattern.compile("^/{2,}");
        }
        Matcher matcher = removeUnwantedLeadingSlashes.matcher(urlPath);
        return matcher.replaceFirst("/");
	}


    /**
     * The elapsed time is read through the UTC calendar fields of a date one hour plus that many
     * milliseconds after the epoch, and DAY_OF_YEAR-1 is taken as whole days. More than 14 days prints the update
     * date, 7 to 14 days gives weeks, 1 to 6 days gives days, then the code falls through to hours
     * and minutes.
     */
    public static String getRelativeStringSince(long updateTimeInMilli) {
        String refreshLabel = null;

        Calendar lastUpdateDate = Calendar.getInstance();
        lastUpdateDate.setTime(new Date(updateTimeInMilli));

        Calendar todaysDate = Calendar.getInstance();
        todaysDate.setTime(new Date(System.currentTimeMillis()));

        // The difference plus one HOUR is read as a UTC date. For 3 days ago, the epoch plus 3
        // days and 1 hour gives DAY_OF_YEAR 4 and HOUR_OF_DAY 1, so the branches below subtract 1
        // from both.
        Calendar diff = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        diff.setTime(new Date(todaysDate.getTimeInMillis() - lastUpdateDate.getTimeInMillis() + HOUR));

        if ((diff.get(Calendar.DAY_OF_YEAR)-1) > 14) {
            // Past 14 days the label shows the update's day/month/year. The quantity passed is the
            // difference's WEEK_OF_YEAR, which only picks the plural form.
            refreshLabel = Application.context().getResources().getQuantityString(R.plurals.updated_months, diff.get(Calendar.WEEK_OF_YEAR), PPStringUtils.userFormat("%02d/%02d/%04d", lastUpdateDate.get(Calendar.DAY_OF_MONTH), (lastUpdateDate.get(Calendar.MONTH) + 1), lastUpdateDate.get(Calendar.YEAR)));
        } else if ((diff.get(Calendar.DAY_OF_YEAR)-1) >= 7 && (diff.get(Calendar.DAY_OF_YEAR)-1) <= 14) {
            // The week count is DAY_OF_YEAR / 7, so 7 elapsed days (DAY_OF_YEAR 8) gives 1 and 14
            // days (DAY_OF_YEAR 15) gives 2.
            refreshLabel = Application.context().getResources().getQuantityString(R.plurals.updated_weeks, diff.get(Calendar.DAY_OF_YEAR) / 7, diff.get(Calendar.DAY_OF_YEAR) / 7);
        } else if ((diff.get(Calendar.DAY_OF_YEAR)-1) < 7 && (diff.get(Calendar.DAY_OF_YEAR)-1) >= 1) {
            refreshLabel = Application.context().getResources().getQuantityString(R.plurals.updated_days, diff.get(Calendar.DAY_OF_YEAR) - 1, diff.get(Calendar.DAY_OF_YEAR) - 1);
        } else if ((diff.get(Calendar.HOUR_OF_DAY)-1) > 0 && diff.get(Calendar.HOUR_OF_DAY) < 24) {
            // If the update fell on the same calendar day, exactly one hour prints "1" and more
            // prints the update time as HH:mm. An update from the previous calendar day uses the
            // days plural instead, with DAY_OF_YEAR, which is 1 at this point.
            if ((todaysDate.get(Calendar.YEAR) == lastUpdateDate.get(Calendar.YEAR)) && (todaysDate.get(Calendar.DAY_OF_YEAR) == lastUpdateDate.get(Calendar.DAY_OF_YEAR))) {
                refreshLabel = Application.context().getResources().getQuantityString(R.plurals.updated_hours, diff.get(Calendar.HOUR_OF_DAY) - 1, (((diff.get(Calendar.HOUR_OF_DAY) - 1) == 1) ? PPStringUtils.userFormat("%d", (diff.get(Calendar.HOUR_OF_DAY) - 1)) : PPStringUtils.userFormat("%02d:%02d", lastUpdateDate.get(Calendar.HOUR_OF_DAY), lastUpdateDate.get(Calendar.MINUTE))));
            } else {
                refreshLabel = Application.context().getResources().getQuantityString(R.plurals.updated_days, diff.get(Calendar.DAY_OF_YEAR), diff.get(Calendar.DAY_OF_YEAR));
            }
        } else if (diff.get(Calendar.MINUTE) > 0 && diff.get(Calendar.MINUTE) < 60) {
            refreshLabel = Application.context().getResources().getQuantityString(R.plurals.updated_minutes, diff.get(Calendar.MINUTE), diff.get(Calendar.MINUTE));
        } else {
            // With no whole minute, under 10 seconds reads as "just now"; otherwise the seconds
            // are rounded down to tens, so 47 becomes 40.
            if (diff.get(Calendar.SECOND) < 10) {
                refreshLabel = PPStringUtils.getLocalizedString("refresh_label_updated_justnow", "Updated Just Now");
            } else {
                refreshLabel = PPStringUtils.userFormat(PPStringUtils.getLocalizedString("refresh_label_updated_secondsago", "Updated %d seconds ago"), ((diff.get(Calendar.SECOND) / 10) * 10));
            }
        }
        return refreshLabel;
    }


	/**
	 * duration is taken as milliseconds after the epoch and compared field by field with the epoch
	 * in UTC. Within the same month the label is a day count: 10 days gives DAY_OF_YEAR 11 minus
	 * 1, which is 10. Otherwise months count calendar month changes, so 40 days (10 February)
	 * gives 1 month.
	 */
	public static String getDurationString(long duration) {
		Calendar startDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		startDay.setTimeInMillis((long)0);
		int startDayOfYear = startDay.get(Calendar.DAY_OF_YEAR);
		int startMonth = startDay.get(Calendar.MONTH);
		int startYear = startDay.get(Calendar.YEAR);
		
		Calendar endDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		endDay.setTimeInMillis(duration);
		int endDayOfYear = endDay.get(Calendar.DAY_OF_YEAR);
		int endMonth = endDay.get(Calendar.MONTH);
		int endYear = endDay.get(Calendar.YEAR);
		
		String durationText = null;
		if (startYear == endYear) {
			if (startMonth == endMonth) {
				durationText = Application.context().getResources().getQuantityString(R.plurals.period_days, endDayOfYear - startDayOfYear, endDayOfYear - startDayOfYear);	
			} else {
				durationText = Application.context().getResources().getQuantityString(R.plurals.period_months, endMonth - startMonth, endMonth - startMonth);	
			}
		} else {
            // getLeastMaximum(MONTH) + 1 is 12 for the Gregorian calendar, giving whole years
            // times 12 plus the month change. 400 days lands on 5 February of the next year, which
            // gives 12 + 1 = 13.
            int diff =  (endYear-startYear) * (startDay.getLeastMaximum(Calendar.MONTH) + 1) + endMonth - startMonth;
            durationText = Application.context().getResources().getQuantityString(R.plurals.period_months, diff, diff);     
		}
		return durationText;
	}
	
	/**
	 * Measures the time from the given timestamp to now and prints it in its largest whole unit:
	 * 90 seconds gives "1m" and 25 hours gives "1d". A timestamp in the future prints "1m".
	 */
	public static String getShortDurationString(long time) {
        long duration = new Date().getTime() - time;
        String result;
        if (duration < 0) {
            result = userFormat("1m");
        } else if (duration < MINUTE) {
            result = userFormat("%ds", (duration / SECOND));
        } else if (duration < HOUR) {
            result = userFormat("%dm", (duration / MINUTE));
        } else if (duration < DAY) {
            result = userFormat("%dh", (duration / HOUR));
        } else if (duration < YEAR) {
            result = userFormat("%dd", (duration / DAY));
        } else {
            result = userFormat("%dy", (duration / YEAR));
        }
        return result;
	}

}
