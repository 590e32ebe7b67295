/*
 * Progress display made of a ProgressView filling the layout with a single-line, centred label
 * drawn over it. The setters pass through: text, font and colour go to the label, progress and
 * track colour to the progress view.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PPProgressView extends RelativeLayout {
    private TextView _label;
    private ProgressView _progressView;

    public PPProgressView(Context context) {
        super(context);
        init(context);
    }

    public PPProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PPProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        _progressView = new ProgressView(context);
        _progressView.setTag(Integer.valueOf(5));
        _progressView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added before the label so the label is drawn on top.
        addView(_progressView);

        _label = new TextView(context);
        _label.setBackgroundColor(Color.TRANSPARENT);
        _label.setMaxLines(1);
        // Long text is cut to one line with an ellipsis at the end.
        _label.setEllipsize(TextUtils.TruncateAt.END);
        _label.setGravity(Gravity.CENTER);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        _label.setLayoutParams(lp);
        addView(_label);
    }

    public void setText(String text) {
        _label.setText(text);
    }

    public void setFont(Font font) {
        _label.setTypeface(font.typeface);
        // Font size is applied in raw pixels, not scaled units.
        _label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public void setAllCaps(boolean allCaps) {
        _label.setAllCaps(allCaps);
    }

    public void setTextColor(int color) {
        _label.setTextColor(color);
    }

    public void setProgress(float progress) {
        _progressView.setProgress(progress);
    }

    public void setTrackImage(int color) {
        // Fills the track with a solid colour rectangle clipped horizontally from the left, so the
        // coloured part grows from the left edge as the clip level rises.
        ShapeDrawable pgDrawable = new ShapeDrawable(new RectShape());
        pgDrawable.getPaint().setColor(color);
        ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        _progressView.setProgressDrawable(progress);
    }

    /**
     * Overridden to colour the progress view instead of this layout; the label keeps its
     * transparent background.
     */
    @Override
    public void setBackgroundColor(int color) {
        _progressView.setBackgroundColor(color);
    }
}
