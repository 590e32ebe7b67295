package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.util.DeprecatedUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Scroll view whose children are placed in a single inner content layout, so callers add and
 * remove subviews there rather than on the scroll view itself.
 */
class ScrollView extends ScrollView2D
{
    private ArrayList gestures = new ArrayList();

    private FixedAbsoluteLayout contentView;
    
    private boolean isLockedX;
    private boolean isLockedY;
    private float xLock;
    private float yLock;
    private boolean inLayout;

    ScrollView(Context context) {
        super(context);
        createContentView();
    }

    ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createContentView();
    }

    ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createContentView();
    }

    protected void destroy() {
        if (contentView != null) {
            // Goes through super because the overridden removeViewInLayout removes from
            // contentView, which would not detach contentView itself. After this, the delegating
            // methods below that dereference contentView without a null check will throw.
            super.removeViewInLayout(contentView);
            contentView = null;
        }
    }

    private void createContentView() {
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);

        ViewUtils.disableViewOverscroll(this);

        // The content layout must be child 0; it is added through super.addView because the
        // overridden addView would redirect it, and contentView is still null at this point.
        super.addView(new FixedAbsoluteLayout(getContext()));
        contentView = (FixedAbsoluteLayout) getChildAt(0);
        contentView.setBackgroundColor(0);
        DeprecatedUtils.setBackground(contentView, null);
    }
    
    FixedAbsoluteLayout contentView() {
        return contentView;
    }

    /// Add the subview to the contentview instead of the scrollview, this makes it work like UIScrollView
    @Override
    public void addView(View child) {
        // contentView is null only during super construction or after destroy; in those cases the
        // view is added directly to the scroll view.
        if (contentView != null) {
            contentView.addView(child);
        } else {
            super.addView(child);
        }
    }

    @Override
    public void addView(View child, int index) {
        if (contentView != null) {
            contentView.addView(child, index);
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (contentView != null) {
            contentView.addView(child, params);
        } else {
            super.addView(child, params);
        }
    }
    
    public void removeViewInLayout(View view) {
        contentView.removeViewInLayout(view);
    }
    
    /// Remove all views, usually used as clear because the scroll view has moved on
    public void removeAllViews() {
        contentView.removeAllViews();
    }
    
    /// Bring a view up front in the content view, ToDo this will move it to the end of the array but not fully support zLayers
    public void bringChildToFront(View view) {
        contentView.bringChildToFront(view);
    }
    
    /// Number of children in the content view
    int numberOfSubviews() {
        return contentView.getChildCount();
    }
    
    /// Get the subview of the contentview at index
    View subviewAtIndex(int i) {
        return contentView.getChildAt(i);
    }
    
    /// Get all immediate children of contentview, comparable to iOS model (ToDo make immutable, or should we even do this?)
    ArrayList subviews() {
        int count = numberOfSubviews();
        ArrayList views = new ArrayList(count);
        for(int i = 0; i < count; ++i) {
            views.add(subviewAtIndex(i));
        }
        
        return views;
    }

    /// All scrolls must go through here, stop them if we're locked to an axis
    @Override
    public void scrollTo(int x, int y) {
        // A locked axis keeps its fixed offset, so only the other axis can move.
        if (isLockedX) {
            x = (int)xLock;
        }
        if (isLockedY) {
            y = (int)yLock;
        }
        // Scrolls requested while super.onLayout or super.onSizeChanged run are dropped, so the
        // base class cannot reset the offset during layout.
        if (!inLayout) {
            super.scrollTo(x, y);
        }
    }

    public Size contentSize() {
        return new Size(contentView.getWidth(), contentView.getHeight());
    }

    /// Set the contentsize
    public void setContentSize(Size size) {
        // The layout params size the content layout at the next layout pass. The reflective
        // setFrame call applies the frame at once, so contentSize() reports the new size before
        // layout. If the method is not found, only the layout params take effect.
        contentView.setLayoutParams(new FrameLayout.LayoutParams((int)size.width, (int)size.height));
        try {
            Method frameSetter = View.class.getDeclaredMethod("setFrame", int.class, int.class, int.class, int.class);
            frameSetter.setAccessible(true);
            frameSetter.invoke(contentView, 0, 0, (int)size.width, (int)size.height);
        } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException ignore) {
        }
    }

    /**
     * Locking one axis always clears the lock on the other, so only one axis is locked at a time.
     */
    public void lockToX(float _xLock) {
        xLock = _xLock;
        isLockedX = true;
        isLockedY = false;
        setContentOffset(new Point(xLock, contentOffset().y));
    }

    public void lockToY(float _yLock) {
        yLock = _yLock;
        isLockedY = true;
        isLockedX = false;
        setContentOffset(new Point(contentOffset().x, yLock));
    }

    public void unlock() {
        isLockedY = false;
        isLockedX = false;
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // inLayout is set only for the duration of the super call; layoutSubviews runs after it is
        // cleared, so scrolls from subclasses still apply.
        inLayout = true;
        super.onLayout(changed, l, t, r, b);
        inLayout = false;
        layoutSubviews();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        inLayout = true;
        super.onSizeChanged(w, h, oldw, oldh);
        inLayout = false;
    }

    public void layoutSubviews() {
        // Placeholder
    }

    /// ToDo: Implement ScaleGestureDetection in PagedViews, this currently only makes sense in PagedVC
    public void addGestureListener(GestureDetector.OnGestureListener gestureListener) {
        GestureDetector detector = new GestureDetector(getContext(), gestureListener);
        gestures.add(detector);
    }

    public void addGestureListener(ScaleGestureDetector.OnScaleGestureListener gestureListener) {
        ScaleGestureDetector detector = new ScaleGestureDetector(getContext(), gestureListener);
        gestures.add(detector);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Detectors run in the order they were added; the first to consume the event stops the
        // others and the base scroll handling.
        boolean consumed = false;
        // Call any custom gestures added by addGestureListener
        for (Object detector : gestures) {
            // Only GestureDetector and ScaleGestureDetector are handled; anything else in the list
            // is skipped.
            if (GestureDetector.class.isAssignableFrom(detector.getClass())) {
                consumed = ((GestureDetector)detector).onTouchEvent(event);
            } else if (ScaleGestureDetector.class.isAssignableFrom(detector.getClass())) {
                consumed = ((ScaleGestureDetector)detector).onTouchEvent(event);
            }
            if (consumed) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
