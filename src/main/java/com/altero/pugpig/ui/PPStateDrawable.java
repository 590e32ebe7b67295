/*
 * Builds a state-list drawable that tints its image by state: pressed uses the highlight colour,
 * enabled uses the normal colour, and anything else uses the disabled colour. An optional separate
 * drawable can be given for the selected and fallback states. onStateChange computes the colour on
 * each state change, and a selection flag set through setSelected is added to the state set before
 * matching.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

public class PPStateDrawable extends StateListDrawable {
	
	public PPStateDrawable(int drawableResID, int tintColor) {
		super();
		// Derives the disabled and highlight colours from the tint colour.
		init(DeprecatedUtils.getDrawable(Application.context(), drawableResID), tintColor, PPColorUtils.disabledColorForColor(tintColor), PPColorUtils.highlightColorForColor(tintColor), null);
	}
	
	public PPStateDrawable(int normalDrawableResID, int tintColor, int disabledDrawableResID) {
		super();
		// A disabled resource ID of 0 means there is no separate disabled drawable.
		init(DeprecatedUtils.getDrawable(Application.context(), normalDrawableResID), tintColor, PPColorUtils.disabledColorForColor(tintColor), PPColorUtils.highlightColorForColor(tintColor), disabledDrawableResID == 0 ? null : DeprecatedUtils.getDrawable(Application.context(), disabledDrawableResID));
	}
	
	
	public PPStateDrawable(Drawable normal, int tintColor, int disabledColor, int highlightedColor) {
		super();
		init(normal, tintColor, disabledColor, highlightedColor, null);
	}

	private void init(Drawable normal, int tintColor, int disabledColor, int highlightedColor, Drawable disabledColored) {
		setColors(tintColor, disabledColor, highlightedColor);
		// StateListDrawable uses the first entry whose states all match. A selected drawable
		// therefore wins over enabled or pressed, and the empty set catches every other state.
		addState(new int[] { android.R.attr.state_selected },  disabledColored != null ? disabledColored : normal);
		addState(new int[] { android.R.attr.state_enabled },  normal);
		addState(new int[] { android.R.attr.state_pressed },  normal);
		addState(new int[] { }, disabledColored == null ? normal : disabledColored);
	}
	
	private void setColors(int tintColor, int disabledColor, int highlightedColor) {
		normalColor = tintColor;
		this.disabledColor = disabledColor;
		pressedColor = highlightedColor;
		// Recomputes the tint for the current state at once, so new colours show without waiting
		// for a state change.
		onStateChange(super.getState());
	}
	
	public void setColor(int tintColor) {
		setColors(tintColor, PPColorUtils.disabledColorForColor(tintColor), PPColorUtils.highlightColorForColor(tintColor));
	}
	
	
	@Override
	protected boolean onStateChange(int[] stateSet){
		// Starts from the disabled colour and upgrades it. Enabled gives normalColor, while
		// pressed gives pressedColor and stops the scan, so pressed wins whatever order the states
		// come in.
		int newColor = disabledColor;
		
		if (isSelected) {
			stateSet = setState(stateSet, android.R.attr.state_selected);
		}
		
		for (int state : stateSet) {
			// pressed takes precendence over enabled
			if (state == android.R.attr.state_pressed) {
				newColor = pressedColor;
				break;
			}
			else if (state == android.R.attr.state_enabled)
				newColor = normalColor;
		}
		
		// If color has changed, apply its alpha and tint
		if (newColor != chosenColor) {
			// Runs only when the colour changes. The drawable's alpha comes from the colour's
			// alpha channel, and the SRC_ATOP filter is given the same colour with alpha 255.
			super.setAlpha(Color.alpha(newColor));
			chosenColor = newColor;
			
			super.setColorFilter(PPColorUtils.colorWithAlpha(chosenColor,255), PorterDuff.Mode.SRC_ATOP);
		}
		return super.onStateChange(stateSet);
	}
	
    @Override
    public boolean isStateful () { return  true; }
	
	public void setSelected(boolean selected) {
		if (selected != isSelected) {
			isSelected = selected;
			// Re-runs state handling with the current states so the selected flag takes effect
			// immediately, then requests a redraw.
			onStateChange(getState());
			invalidateSelf();
		}
	}

	/**
	 * For example, {enabled} with selected gives {enabled, selected}. If the state is already
	 * present, the same array is returned.
	 */
	private static int[] setState(int[] stateSet, int desiredState) {
		// Returns a state array corresponding to stateSet and containing the given state
		
		// If state is not part of existing states, append it to the mix
		ArrayList<Integer> values = new ArrayList<Integer>();
		for (Integer statex : stateSet) {
			if (statex == desiredState) {
				return stateSet;
			}
			else {
				values.add(statex);
			}
		}
		
		values.add(desiredState);

		int[] out = new int[values.size()];
		for (int i = 0; i< out.length; i++) out[i] = values.get(i);
		return out;
	}
		
	private	int	chosenColor			= 65793;
	private	int	normalColor			= Color.BLACK;
	/**
	 * Takes normalColor's initial value, black, until setColors runs.
	 */
	private int	pressedColor		= normalColor;
	private int	disabledColor		= Color.GRAY;
	private boolean isSelected			= false;

}
