/*
 * Draws a horizontal strip of page thumbnails for a PagedDocThumbnailControl, which must be set
 * through setControl before the first draw. onDraw works out which thumbnail slots fall inside the
 * view from the view's left edge and the control's padding, then draws each page's bitmap, or a
 * white rectangle when no bitmap is available yet, centered vertically.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.util.BitmapUtils;

class PagedDocThumbnailContentView extends View
{
    protected PagedDocThumbnailControl control;
    
    public PagedDocThumbnailContentView(Context context)
    {
        super(context);
    }
    
    public PagedDocThumbnailContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public PagedDocThumbnailContentView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    void setControl(PagedDocThumbnailControl control)
    {
        this.control = control;
    }
    
    PagedDocThumbnailControl control()
    {
        return control;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // *** Calculate essential drawing metrics
        
        Rect   bounds = new Rect(getLeft(), getTop(), getWidth(), getHeight());
        Size   pageSize = control.pageSize();
        // The strip offset of the view's left edge, with the control's leading padding subtracted.
        float  deltaX   = bounds.origin.x - control.horizontalPadding();
        float  ypos     = (bounds.size.height - pageSize.height) / 2;
        
        // *** Calculate first and last thumbnails to draw
        
        float  totalThumbWidth  = pageSize.width + control.pageSeparation();
        int    pageOrientation  = control.pageOrientation();
        // Each slot is page width plus separation. For example, width 100, separation 20, deltaX
        // 250 and view width 300 give start floor(250/120)=2 and end ceil(550/120)=5, so slots 2
        // to 4 are drawn.
        int    startIndex       = (int) Math.floor(deltaX / totalThumbWidth);
        int    endIndex         = (int) Math.ceil((deltaX + bounds.size.width) / totalThumbWidth);
        
        // *** Draw each thumbnail
        Rect thumbRect = new Rect(0, ypos, pageSize.width, pageSize.height);
        Paint opaque = null;
        
        for (int i = startIndex; i < endIndex; i++)
        {
            // The padding can make startIndex negative, and endIndex can pass the last page, so
            // slots outside the page range are skipped.
            if (i >= 0 && i < control.numberOfPages())
            {
                thumbRect.origin.x = i * totalThumbWidth - deltaX;
                
                // Fetch the thumbnail image from the control

                Bitmap image = control.imageForPageNumber(i, pageOrientation);
                
                if (image != null)
                {
                    BitmapUtils.drawInRect(image, thumbRect, canvas);
                }
                else
                {
                    // No image yet: draw a white placeholder
                    if (opaque == null)
                    {
                        // Created at most once per draw, and only when a page has no image.
                        opaque = new Paint();
                        opaque.setARGB(255, 255, 255, 255);
                    }
                    canvas.drawRect(thumbRect.origin.x,
                            thumbRect.origin.y,
                            thumbRect.origin.x + thumbRect.size.width,
                            thumbRect.origin.y + thumbRect.size.height,
                            opaque);
                }
            }
            
        }
    }
}
