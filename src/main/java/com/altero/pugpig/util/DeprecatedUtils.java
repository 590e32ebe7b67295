package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Wrappers around Android calls that were deprecated or replaced in later API levels: each uses
 * the current call where the device has it and the old one otherwise, so the callers need no
 * version checks (and no deprecation warnings gather there).
 */
@SuppressWarnings("deprecation")
public class DeprecatedUtils
{
	public static Spanned fromHtml(String html)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		return Html.fromHtml(html);
	}

	/**
	 * Encodes the string for a URL query in UTF-8 (URLEncoder.encode without a charset is
	 * deprecated). A null string gives null.
	 */
	public static String urlEncode(String s)
	{
		if (s == null)
			return null;

		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is always supported.
			return s;
		}
	}

	public static Drawable getDrawable(Context context, int resId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return context.getDrawable(resId);
		return context.getResources().getDrawable(resId);
	}

	public static Drawable getDrawable(Resources resources, int resId, Resources.Theme theme)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return resources.getDrawable(resId, theme);
		return resources.getDrawable(resId);
	}

	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		else
			view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
	}

	public static void setBackground(View view, Drawable background)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setBackground(background);
		else
			view.setBackgroundDrawable(background);
	}

	public static void setImageAlpha(ImageView view, int alpha)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			view.setImageAlpha(alpha);
		else
			view.setAlpha(alpha);
	}

	/**
	 * Lets the view cast its elevation shadow from its bounds (Lollipop and later; nothing
	 * before).
	 */
	public static void setOutlineProviderBounds(View view)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
	}
}
