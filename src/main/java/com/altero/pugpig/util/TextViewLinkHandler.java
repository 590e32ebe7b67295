package com.altero.pugpig.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A movement method for TextViews whose links are handed to onLinkClick instead of being opened
 * by the system. Touches away from a link behave as in LinkMovementMethod.
 */
public abstract class TextViewLinkHandler extends LinkMovementMethod
{
	public abstract void onLinkClick(String url);

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
	{
		if (event.getAction() != MotionEvent.ACTION_UP)
			return super.onTouchEvent(widget, buffer, event);

		// Find the character under the touch, allowing for padding and scrolling.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

		Layout layout = widget.getLayout();
		if (layout == null)
			return super.onTouchEvent(widget, buffer, event);

		int line = layout.getLineForVertical(y);
		int offset = layout.getOffsetForHorizontal(line, x);

		URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
		if (links.length != 0)
		{
			onLinkClick(links[0].getURL());
			return true;
		}

		return super.onTouchEvent(widget, buffer, event);
	}
}
