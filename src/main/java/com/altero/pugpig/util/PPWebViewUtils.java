/*
 * Prepares HTML and JavaScript for the app's web views. Two methods edit an HTML buffer in place:
 * one injects an onload script after the opening body tag and one renames the viewport meta tag.
 * scriptWithDataDictionary builds a script string from CSS class sets, the shared config's toolbar
 * setting and custom data exposed through a ppCustomData() function.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPWebViewUtils {

	/**
	 * The script goes right after the first <body ...> tag, matched case-insensitively; with no
	 * body tag, or with null or empty script text, the buffer is left unchanged.
	 */
	public static void insertOnLoadScriptIntoHTML(StringBuilder htmlBuffer, String loading_on_load) {
		if (loading_on_load != null && loading_on_load.length() > 0) {
			Matcher matcher = bodyInsertPattern.matcher(htmlBuffer);
			if (matcher.find()) {
				int insertPosition = matcher.end();
				String onload = PPStringUtils.machineFormat("<script>%s</script>", loading_on_load);
				htmlBuffer.insert(insertPosition, onload);
			}
		}
	}

	private static final Pattern bodyInsertPattern = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern viewportPattern = Pattern.compile("<meta[^>]*name=[\"']viewport[\"']", Pattern.CASE_INSENSITIVE);

	/**
	 * custom_data is changed in place, because customJSDataDictionary's entries are merged into it
	 * before it is serialized. The top margin is added only when toolbar margins are enabled and
	 * the toolbar shows always or auto-top, using the toolbar height dimen in pixels.
	 */
	public static String scriptWithDataDictionary(Dictionary custom_data,
												  HashSet<String> js_css_addClasses,
												  HashSet<String> js_css_removeClasses,
												  Dictionary customJSDataDictionary) {
		PPConfig config = PPConfig.sharedConfig();
		StringBuilder buffer = new StringBuilder();
		if (js_css_addClasses.size() > 0) {
			buffer.append(PPStringUtils.machineFormat("document.body.classList.add(%s);", CSSClassStringFromSet(js_css_addClasses)));
		}
		if (js_css_removeClasses.size() > 0) {
			buffer.append(PPStringUtils.machineFormat("document.body.classList.remove(%s);", CSSClassStringFromSet(js_css_removeClasses)));
		}
		if (config.enableToolbarMargin() && (config.toolbarVisibility() == PPToolbarVisibility.Always || config.toolbarVisibility() == PPToolbarVisibility.AutoTop)) {
			buffer.append(PPStringUtils.machineFormat("document.body.style.marginTop = '%dpx';", PPTheme.dimenResourceValueInPixels(R.dimen.toolbar_height)));
		}
		custom_data.addEntriesFromDictionary(customJSDataDictionary);
		if (custom_data.count() > 0) {
			buffer.append("function ppCustomData() { return ").append(PPStringUtils.JSONStringFromDictionary(custom_data)).append("; }");
		}
		return buffer.toString();
	}

	/**
	 * Produces a comma-separated list of single-quoted names, such as 'a', 'b', to pass as
	 * classList arguments.
	 */
	private static String CSSClassStringFromSet(Set<String> classSet) {
		StringBuilder buffer = new StringBuilder();
		for (String cssClass : classSet) {
			if (buffer.length() > 0) {
				buffer.append(", ");
			}
			buffer.append("'");
			buffer.append(cssClass);
			buffer.append("'");
		}
		return buffer.toString();
	}

	/**
	 * matcher.end()-1 is the closing quote after "viewport", so name="viewport" becomes
	 * name="viewport-DISABLED" and the tag no longer carries the viewport name.
	 */
	public static void supportZoomable(StringBuilder html) {
		Matcher matcher = viewportPattern.matcher(html);
		if (matcher.find()) {
			html.insert(matcher.end()-1, "-DISABLED");
		}
	}

}
