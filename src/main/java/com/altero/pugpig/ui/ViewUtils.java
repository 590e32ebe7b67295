/*
 * Places views from frame rectangles (an origin and a size) into AbsoluteLayout, RelativeLayout
 * and FrameLayout parents, and turns autoresizing-style flag masks into RelativeLayout rules and
 * margins. Each placement both sets layout params and calls layout directly, so the view has
 * bounds before the parent's next layout pass. The remaining helpers reach View features that may
 * be missing at runtime through reflection or a one-time check, rebuild a background with rounded
 * corners in its current colour, and cache the screen density.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.DeprecatedUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {
	
	/* width/height flags */
	final static int FlexibleWidth	= 2;  
	/**
	 * Each flag is its own bit, so masks are combined with | and tested with &.
	 */
	final static int FlexibleHeight	= 16;  

    /* margin flags */
	final static int FlexibleLeftMargin		= 1;  
	final static int FlexibleRightMargin	= 4;  
	final static int FlexibleTopMargin		= 8;  
	final static int FlexibleBottomMargin	= 32;  
	
	/* view frame */
	static void setViewFrame(View view, Rect frame) {
		ViewGroup.LayoutParams vlp = view.getLayoutParams();
		if (vlp instanceof AbsoluteLayout.LayoutParams) { 
			AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height, (int)frame.origin.x, (int)frame.origin.y);
			AbsoluteLayout.LayoutParams oldlp = (AbsoluteLayout.LayoutParams)vlp;
			// Params are replaced and layout is rerun only when the frame has actually changed.
			if (lp.x != oldlp.x || lp.y != oldlp.y || lp.width != oldlp.width || lp.height != oldlp.height) {
				view.setLayoutParams(lp);
				view.layout(lp.x, lp.y, lp.x+lp.width, lp.y+lp.height);
			}
		}else if (vlp instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)frame.size.width, (int)frame.size.height);
			// Inside a RelativeLayout the position is held as left and top margins.
			lp.setMargins((int)(frame.origin.x), (int)frame.origin.y, 0, 0);
			RelativeLayout.LayoutParams oldlp = (RelativeLayout.LayoutParams)vlp;
			if (lp.topMargin != oldlp.topMargin || lp.leftMargin != oldlp.leftMargin || lp.width != oldlp.width || lp.height != oldlp.height) {
				view.setLayoutParams(lp);
				view.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x+frame.size.width), (int)(frame.origin.y+frame.size.height));
			}
		}else if (vlp == null) {
			// A view with no params yet gets plain ones, and its position is set only by the
			// layout call.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int)frame.size.width, (int)frame.size.height);
			view.setLayoutParams(lp);
			view.layout((int)frame.origin.x, (int)frame.origin.y, (int)(frame.origin.x+frame.size.width), (int)(frame.origin.y+frame.size.height));
		}else
			throw new UnsupportedOperationException();
	}
	
	static Rect getViewFrame(View v) {
		// This requires the view to hold AbsoluteLayout params, so the cast fails for any other
		// kind.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
		return new Rect(lp.x, lp.y, lp.width, lp.height);
	}
	
	static void addSubview(ViewGroup parent, View child, Rect frame, int mask) {
		ViewGroup.LayoutParams lp = null;
		if (parent instanceof RelativeLayout) {
			// RelativeLayout
			int cw = parent.getWidth();
			int ch = parent.getHeight();
			float w = frame.size.width;
			float h = frame.size.height;
			float pl = frame.origin.x;
			// The opposite margins come from the parent's current size, so the parent should
			// already be laid out.
			float pr = cw-w-pl;
			float pt = frame.origin.y;
			float pb = ch-h-pt;
			if ((mask & FlexibleWidth) != 0)
				w = ViewGroup.LayoutParams.MATCH_PARENT;
			if ((mask & FlexibleHeight) != 0)
				h = ViewGroup.LayoutParams.MATCH_PARENT;
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)w, (int)h);
			rlp.alignWithParent = true;
			if ((mask & FlexibleWidth) == 0) {
				if ((mask & FlexibleLeftMargin) != 0) {
					if ((mask & FlexibleRightMargin) != 0) {
						// Keeping only the difference between the two margins keeps the offset
						// from centre: parent width 320, x 20 and width 100 give pl 20 and pr 200,
						// which become 0 and 180.
						float minPadding = Math.min(pl, pr);
						pl -= minPadding;
						pr -= minPadding;
						rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					}else {
						// A flexible left margin alone pins the view to the right edge, keeping
						// its right margin (200 in the example above).
						pl = 0;
						rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				}else{
					// With neither left nor right flexible, the view stays pinned to the left edge
					// at its left margin.
					pr = 0;
					rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
			}
			if ((mask & FlexibleHeight) == 0) {
				if ((mask & FlexibleTopMargin) != 0) {
					if ((mask & FlexibleBottomMargin) != 0) {
						float minPadding = Math.min(pt, pb);
						pt -= minPadding;
						pb -= minPadding;
						rlp.addRule(RelativeLayout.CENTER_VERTICAL);
					}else {
						pt = 0;
						rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
				}else{
					pb = 0;
					rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
			}
			rlp.setMargins((int)pl, (int)pt, (int)pr, (int)pb);
			lp = rlp;
		}else if (parent instanceof FrameLayout)
			lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		
		{
			int l = (int)frame.origin.x;
			int t = (int)frame.origin.y;
			int r = l + (int)frame.size.width;
			int b = t + (int)frame.size.height;
			// The child gets its frame bounds now so it has a size before the parent's next layout
			// pass.
			child.layout(l, t, r, b);
		}
		parent.addView(child, lp);
	}

	static void addSubview(ViewGroup parent, View child, Rect frame) {
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height, (int)frame.origin.x, (int)frame.origin.y);
		child.layout(lp.x, lp.y, lp.x+lp.width, lp.y+lp.height);
		parent.addView(child, lp);
	}
	
	static void disableViewOverscroll(View view) {
		try {
			// Reflection lets this run even where the View class has no setOverScrollMode, and any
			// failure leaves the view unchanged.
			Method m = view.getClass().getMethod("setOverScrollMode", int.class);
			m.invoke(view, 2);	// View.OVERSCROLL_NEVER	= 2
		}catch (Exception e) {}
	}

	static int getBackgroundColor(View view) {
		Drawable drawable = view.getBackground();
		if (drawable != null) {
			if (PaintDrawable.class.isAssignableFrom(drawable.getClass())) 
				return ((PaintDrawable)drawable).getPaint().getColor();
			else if (ColorDrawable.class.isAssignableFrom(drawable.getClass())) {
				try {
					Method getColor = drawable.getClass().getMethod("getColor");
					// ColorDrawable.getColor is looked up by name; if the call fails, the colour
					// is read from the drawable's constant state field instead.
					return (Integer)getColor.invoke(drawable);
				} catch (Exception e) {
					Drawable.ConstantState state = drawable.getConstantState();
					try {
						Field mUseColor = state.getClass().getDeclaredField("mUseColor");
						mUseColor.setAccessible(true);
						return mUseColor.getInt(state);
					} catch (Exception e1) {
						// An unreadable colour and any other drawable type both give transparent.
						return Color.TRANSPARENT;
					}
				}
			}
		}
		return Color.TRANSPARENT;	
	}
	
	static void setCornerRadius(View view, float radius) {
		// The current background colour is carried over, so the rounded background looks the same
		// apart from its corners.
		PaintDrawable roundedDrawable = new PaintDrawable();
		roundedDrawable.getPaint().setColor(getBackgroundColor(view));
		roundedDrawable.setCornerRadius(radius);
		DeprecatedUtils.setBackground(view, roundedDrawable);
	}
	
	private static float screenDensity = 0; 
	static float screenDensity() {
		// Zero means the density has not been read yet; it is read once through the application
		// context and then reused.
		if (screenDensity == 0)
			screenDensity = Application.context().getResources().getDisplayMetrics().density;
		return screenDensity;
	}
	
	/* alpha */
	private static boolean setAlphaChecked = false;
	private static boolean setAlphaSupported = false;
	public static void setAlpha(View view, float alpha) {
		// The method lookup runs once, and its result is kept in static fields shared by every
		// call; where setAlpha is missing, the call does nothing.
		if (!setAlphaChecked) {
			try {
				View.class.getMethod("setAlpha", float.class);
				setAlphaSupported = true;
			} catch (NoSuchMethodException e) {
				setAlphaSupported = false;
			}
			setAlphaChecked = true;
		}
		if (setAlphaSupported) {
			view.setAlpha(alpha);
		}
	}
	
	private static void recursiveSetAlpha(View view, int alpha) {
		// The alpha runs from 0 to 255 and is applied to the background, then to image, text or
		// progress drawing; only ViewGroups that are none of those types pass it down to their
		// children.
		Drawable drawable = view.getBackground();
		if (drawable != null)
			drawable.setAlpha(alpha);
		if (view instanceof ImageView) {
			DeprecatedUtils.setImageAlpha((ImageView)view, alpha);
		}else if (view instanceof TextView) {
			((TextView)view).setTextColor(((TextView)view).getTextColors().withAlpha(alpha));
		}else if (view instanceof ProgressBar) {
			((ProgressBar)view).getProgressDrawable().setAlpha(alpha);
		}else if (view instanceof ViewGroup){
			int count = ((ViewGroup)view).getChildCount();
			for (int i=0; i<count; i++)
				recursiveSetAlpha(((ViewGroup)view).getChildAt(i), alpha);
		}
	}

}
