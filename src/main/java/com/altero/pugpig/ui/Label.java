/*
 * A TextView that draws its own text: onDraw uses a single-line BoringLayout when the line limit
 * is one and the text qualifies, or otherwise a StaticLayout capped at the line limit, and draws
 * it on a canvas turned by the stored angle. Line limit, shadow and rotation are kept in fields so
 * their getters return what was set, which lets a label be copied from a template.
 */
package com.altero.pugpig.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class Label extends TextView {

	private float rotation, shadowRadius, shadowDx, shadowDy;
	private int shadowColor, maxLines;
	

	/*
	Methods
	*/

	public Label(Context context) {
		super(context);
	}

	public Label(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Label(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public String getText() {
		return super.getText().toString();
	}

	// Support for text rotation; the angle is applied when drawing
	@Override
	public void setRotation(float degrees) {
		// Not passed on to View, so the view itself is not rotated and only the canvas in onDraw
		// turns.
		rotation = degrees;
	}

	@Override
	public float getRotation() {
		return rotation;
	}

	public void setFont(Font font) {
		setTypeface(font.typeface);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
	}

	public Font getFont() {
		return new Font(getTypeface(), getTextSize());
	}

	// Remember the shadow parameters so the getters below can return them
	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		shadowRadius = radius;
		shadowDx = dx;
		shadowDy = dy;
		shadowColor = color;
		super.setShadowLayer(radius, dx, dy, color);
	}

	@Override
	public float getShadowRadius() {
		return shadowRadius;
	}

	@Override
	public float getShadowDx() {
		return shadowDx;
	}

	@Override
	public float getShadowDy() {
		return shadowDy;
	}

	@Override
	public int getShadowColor() {
		return shadowColor;
	}

	@Override
	public void setMaxLines(int lines) {
		maxLines = lines;
		super.setMaxLines(lines);
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	public void setEdgeInsets(EdgeInsets insets) {
		setPadding(insets.left, insets.top, insets.right, insets.bottom);
	}

	public EdgeInsets getEdgeInsets() {
		return new EdgeInsets(this.getPaddingTop(), this.getPaddingLeft(),
				this.getPaddingBottom(), this.getPaddingRight());
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		
		canvas.save();
		int dx, dy, pl = getPaddingLeft(), pt = getPaddingTop(),
				pr = getPaddingRight(), width;
		// A nonzero angle uses offsets that fit a 90-degree clockwise turn: the line width comes
		// from the view height, and text starts pl below the top with its first line's top pt
		// inside the right edge.
		if (rotation == 0) {
			width = getWidth() - pl - pr;
			dx = pl;
			dy = pt;
		}
		else {
			width = getHeight() - pl - pr;
			dx = getWidth() - pt;
			dy = pl;
		}
		
		BoringLayout.Metrics singleMetrics = SingleLineLayout.metrics(this);
		Layout layout;
		if (singleMetrics != null)
			layout = new SingleLineLayout(this, width, singleMetrics);
		else
			layout = new MultipleLineLayout(this, width);
		
		canvas.translate(dx, dy);
		canvas.rotate(rotation);
		layout.draw(canvas);
		canvas.restore();
	}

	private Layout.Alignment getAlignment() {
		Layout.Alignment alignment;
		switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK){
			case Gravity.CENTER_HORIZONTAL:
				alignment = Layout.Alignment.ALIGN_CENTER;
				break;
			// Only RIGHT maps to the opposite side; other horizontal gravities not listed, such as
			// LEFT, fall back to normal alignment.
			case Gravity.RIGHT:
				alignment = Layout.Alignment.ALIGN_OPPOSITE;
				break;
			default:
				alignment = Layout.Alignment.ALIGN_NORMAL;
				break;
		}
		return alignment;
	}

	/**
	 * 0 lines means unlimited and yields Float.MAX_VALUE; otherwise the result is n line heights
	 * plus the font's extra room above ascent and below descent, rounded up, so line height 20, 2
	 * lines, 2 above and 3 below give 45.
	 */
	public float getExpectedHeight(int numberOfLines) {
		float expectedHeight;
		if (numberOfLines == 0)
			expectedHeight = Float.MAX_VALUE;
		else {
			Paint.FontMetricsInt cm = getPaint().getFontMetricsInt();
			float leftoverFontSpacing = (cm.ascent - cm.top) + (cm.bottom - cm.descent);
			expectedHeight = (float) Math.ceil( getLineHeight()*numberOfLines + leftoverFontSpacing);
		}
		return expectedHeight;
	}

	private static class MultipleLineLayout extends StaticLayout {

		private int maxLines;


		/*
		Methods
		*/

		private MultipleLineLayout(Label label, int width) {
			super(label.getText(), label.getPaint(), width, label.getAlignment(), 1.0f, 0, true);
			maxLines = label.getMaxLines();
			// A limit of 0 means no limit here.
			if (maxLines == 0)
				maxLines = Integer.MAX_VALUE;
		}

		/**
		 * Capping the line count and the line lookup keeps lines past the limit out of what the
		 * layout reports.
		 */
		@Override
		public int getLineCount() {
			int lc = super.getLineCount();
			if (lc > maxLines)
				lc = maxLines;
			return lc;
		}

		@Override
		public int getLineForVertical(int vertical) {
			int line = super.getLineForVertical(vertical);
			if (line >= maxLines)
				line = maxLines - 1;
			return line;
		}
	}

	private static class SingleLineLayout extends BoringLayout {

		/*
		Methods
		*/

		private SingleLineLayout(Label label, int width, Metrics metrics) {
			// The layout width is also the ellipsis width, so text longer than the line is cut
			// with the label's ellipsize mode.
			super(label.getText(), label.getPaint(), width, label.getAlignment(), 1.0f, 0, metrics, true,
					label.getEllipsize(), width);
		}

		/**
		 * Returns null unless exactly one line is allowed and isBoring accepts the text, which
		 * sends onDraw to the multi-line layout.
		 */
		private static BoringLayout.Metrics metrics(Label label) {
			if (label.maxLines != 1)
				return null;
			return BoringLayout.isBoring(label.getText(), label.getPaint());
		}
	}
}
