/*
 * A value holder for four integer insets, with field-wise equality and a matching hash.
 */
package com.altero.pugpig.ui;

public class EdgeInsets {
	public int top, left, bottom, right;
	public EdgeInsets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	@Override
	public boolean equals(Object obj) {
		// Two insets are equal only when all four fields match.
		boolean equal = true;
		if (obj!=this) {
			if (obj instanceof EdgeInsets) {
				EdgeInsets ei = (EdgeInsets)obj;
				if (left!=ei.left || right!=ei.right || top!=ei.top || bottom!=ei.bottom)
					equal = false;
			} else {
				equal = false;
			}
		}
		return equal;
	}
	@Override
	public int hashCode() {
		// Each field is mixed through its float bit pattern, and a zero field adds 0. Equal insets
		// therefore always give equal hashes.
		return (((((((((left!=0.f ? Float.floatToIntBits(left) : 0) * 31) + (top!=0.f ? Float.floatToIntBits(top) : 0)) * 31) + (right!=0.f ? Float.floatToIntBits(right) : 0)) * 31) + (bottom!=0.f ? Float.floatToIntBits(bottom) : 0))));
	}
}
