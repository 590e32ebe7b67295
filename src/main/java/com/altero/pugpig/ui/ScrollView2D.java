/*
 * Touches go first through onInterceptTouchEvent, which takes the gesture from children once it
 * passes the touch slop along an axis that can scroll. They then go through onTouchEvent, which
 * moves the offset within 0 to content size minus view size. On release endDragging starts either
 * a page-settling scroll or a fling on the shared OverScroller. computeScroll steps that animation
 * each frame, then reports the end of the deceleration. The dragging, decelerating and axis-lock
 * flags are shared by these paths, and the velocity tracker lives from the down event until up or
 * cancel.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scrolls its single child (the content) in both directions, like UIScrollView: the user drags
 * it, a fling decelerates, and with paging enabled it settles on whole multiples of the view's
 * size. The delegate is told of drags, decelerations and every change of the offset.
 */
class ScrollView2D extends FrameLayout
{
    /**
     * setDecelerationRate maps the normal rate to the platform's default scroll friction.
     */
    static final float DecelerationRateNormal = 0.998f;
    static final float DecelerationRateFast = 0.99f;

    /**
     * Cleared by a child that handles touches itself (e.g. a zoomed page), so the scroll view
     * leaves them alone.
     */
    boolean interceptTouches = true;

    private ScrollViewDelegate delegate;
    private boolean pagingEnabled;
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minimumFlingVelocity;
    private int maximumFlingVelocity;
    /**
     * down* is where the touch started, used for slop and direction tests; last* is the previous
     * event, used for the per-move delta.
     */
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private boolean decelerating;
    /**
     * When one is set, movement and velocity on the other axis are ignored; both false lets the
     * drag move freely.
     */
    private boolean lockedToX, lockedToY;

    ScrollView2D(Context context)
    {
        super(context);
        initScrollView();
    }

    ScrollView2D(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initScrollView();
    }

    ScrollView2D(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initScrollView();
    }

    private void initScrollView()
    {
        scroller = new OverScroller(getContext());
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
    }

    void setDelegate(ScrollViewDelegate newDelegate)
    {
        delegate = newDelegate;
    }

    ScrollViewDelegate delegate()
    {
        return delegate;
    }

    void setPagingEnabled(boolean newPagingEnabled)
    {
        pagingEnabled = newPagingEnabled;
    }

    boolean isPagingEnabled()
    {
        return pagingEnabled;
    }

    /**
     * Rates as on iOS, the fraction of speed kept per millisecond: the fast rate (0.99) stops a
     * fling about five times sooner than the normal one (0.998).
     */
    void setDecelerationRate(float rate)
    {
        // Worked example: rate 0.99 gives 0.01 / 0.002 = 5, so friction is five times the default;
        // rate 0.998 gives factor 1.
        float factor = (1.0f - rate) / (1.0f - DecelerationRateNormal);
        scroller.setFriction(ViewConfiguration.getScrollFriction() * factor);
    }

    public Point contentOffset()
    {
        // A new Point on each call; changing it does not move the view.
        return new Point(getScrollX(), getScrollY());
    }

    public void setContentOffset(Point offset)
    {
        setContentOffset(offset, false);
    }

    /**
     * An animated change only reports scrollViewDidScroll as it moves; it is no deceleration.
     */
    public void setContentOffset(Point offset, boolean animated)
    {
        // Stops a running fling or page settle so computeScroll cannot overwrite the new offset on
        // the next frame.
        if (!scroller.isFinished())
            scroller.abortAnimation();
        decelerating = false;
        if (animated)
        {
            int x = getScrollX();
            int y = getScrollY();
            // startScroll takes a distance, not a target: going from 100 to 400 passes 300, over
            // 300 ms, stepped by computeScroll.
            scroller.startScroll(x, y, (int) offset.x - x, (int) offset.y - y, 300);
            postInvalidateOnAnimation();
        }
        else
        {
            // Unlike a drag, this offset is not clamped to the scroll range.
            scrollTo((int) offset.x, (int) offset.y);
        }
    }

    boolean isDragging()
    {
        return dragging;
    }

    boolean isDecelerating()
    {
        return decelerating;
    }

    private View content()
    {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private int maxScrollX()
    {
        View content = content();
        // E.g. content 1500 wide in a 500 wide view gives 1000; content no wider than the view
        // gives 0, meaning that axis cannot scroll.
        return content == null ? 0 : Math.max(0, content.getWidth() - getWidth());
    }

    private int maxScrollY()
    {
        View content = content();
        return content == null ? 0 : Math.max(0, content.getHeight() - getHeight());
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Fires for every offset change: drags, flings, page settles and setContentOffset.
        if (delegate != null)
            delegate.scrollViewDidScroll((ScrollView) this);
    }

    /** Notes where a touch starts; a touch during a deceleration stops it and takes over at once, as UIScrollView does. */
    private void touchDown(MotionEvent ev)
    {
        downX = lastX = ev.getX();
        downY = lastY = ev.getY();
        trackVelocity(ev, true);
        // An unfinished scroller means a fling, page settle or animated offset change is running.
        if (!scroller.isFinished())
        {
            scroller.abortAnimation();
            // Since the event is at the down point, moved is false in beginDragging, so with both
            // axes scrollable neither lock is set yet; onTouchEvent picks the axis once the slop
            // is passed.
            beginDragging(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning false leaves the whole gesture to the children.
        if (!interceptTouches)
            return false;

        switch (ev.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            touchDown(ev);
            break;

        case MotionEvent.ACTION_MOVE:
            if (!dragging)
            {
                trackVelocity(ev, false);
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // Only an axis that can scroll counts: a 20 px sideways move over content that
                // scrolls only vertically never starts a drag, so the child keeps the touch.
                if ((dx > touchSlop && maxScrollX() > 0) || (dy > touchSlop && maxScrollY() > 0))
                    beginDragging(ev);
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // After a drag, onTouchEvent handles the end of the gesture and releases the tracker.
            if (!dragging)
                recycleVelocityTracker();
            break;
        }
        // Returning true takes the rest of the gesture from the child and sends it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!interceptTouches)
            return false;

        switch (ev.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            touchDown(ev);
            // Returning true keeps this view receiving the gesture when no child took the down
            // event.
            return true;

        case MotionEvent.ACTION_MOVE:
            trackVelocity(ev, false);
            float adx = Math.abs(ev.getX() - downX);
            float ady = Math.abs(ev.getY() - downY);
            if (!dragging)
            {
                if ((adx > touchSlop && maxScrollX() > 0) || (ady > touchSlop && maxScrollY() > 0))
                    beginDragging(ev);
            }
            else if (!lockedToX && !lockedToY && (adx > touchSlop || ady > touchSlop))
            {
                // The dominant axis wins, e.g. adx 30 and ady 10 lock to X; ties go to X.
                lockedToX = adx >= ady;
                lockedToY = !lockedToX;
            }
            if (dragging)
            {
                // The delta is from the previous event and inverted: a finger moving from y 300 to
                // 280 gives dy 20, so the offset grows by 20.
                int dx = lockedToY ? 0 : (int) (lastX - ev.getX());
                int dy = lockedToX ? 0 : (int) (lastY - ev.getY());
                lastX = ev.getX();
                lastY = ev.getY();
                // Clamped so a drag stops at the edges with no overscroll.
                int x = clamp(getScrollX() + dx, maxScrollX());
                int y = clamp(getScrollY() + dy, maxScrollY());
                scrollTo(x, y);
            }
            return true;

        case MotionEvent.ACTION_UP:
            if (dragging)
            {
                trackVelocity(ev, false);
                // Units of 1000 give pixels per second, capped at the maximum fling velocity.
                velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                // A locked axis has its velocity zeroed so a fling stays on the drag's axis.
                endDragging(lockedToY ? 0 : velocityTracker.getXVelocity(), lockedToX ? 0 : velocityTracker.getYVelocity());
            }
            recycleVelocityTracker();
            return true;

        case MotionEvent.ACTION_CANCEL:
            if (dragging)
                endDragging(0, 0);
            recycleVelocityTracker();
            return true;
        }
        return true;
    }

    private void beginDragging(MotionEvent ev)
    {
        dragging = true;
        decelerating = false;
        lastX = ev.getX();
        lastY = ev.getY();
        // When both directions can scroll, the drag keeps to the one it first moves in.
        boolean canX = maxScrollX() > 0;
        boolean canY = maxScrollY() > 0;
        boolean mostlyX = Math.abs(ev.getX() - downX) >= Math.abs(ev.getY() - downY);
        boolean moved = Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop;
        lockedToX = !canY || (canX && moved && mostlyX);
        lockedToY = !canX || (canY && moved && !mostlyX);
        // Stops ancestors from intercepting the rest of this gesture.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        if (delegate != null)
            delegate.scrollViewWillBeginDragging((ScrollView) this);
    }

    /**
     * Velocities are in pixels per second of the finger: moving left (negative) scrolls the
     * content to larger offsets.
     */
    private void endDragging(float velocityX, float velocityY)
    {
        dragging = false;
        int x = getScrollX();
        int y = getScrollY();
        boolean willDecelerate;

        if (pagingEnabled)
        {
            // Each axis is paged on its own, by the view's width and height.
            int targetX = pageTarget(x, getWidth(), velocityX, maxScrollX());
            int targetY = pageTarget(y, getHeight(), velocityY, maxScrollY());
            willDecelerate = targetX != x || targetY != y;
            if (willDecelerate)
                scroller.startScroll(x, y, targetX - x, targetY - y, 250);
        }
        else
        {
            // Either axis above the minimum starts a fling; velocity is negated because a finger
            // moving left raises the offset.
            willDecelerate = Math.abs(velocityX) > minimumFlingVelocity || Math.abs(velocityY) > minimumFlingVelocity;
            if (willDecelerate)
                scroller.fling(x, y, (int) -velocityX, (int) -velocityY, 0, maxScrollX(), 0, maxScrollY());
        }

        // The delegate hears scrollViewDidEndDragging before scrollViewWillBeginDecelerating.
        if (delegate != null)
            delegate.scrollViewDidEndDragging((ScrollView) this, willDecelerate);
        if (willDecelerate)
        {
            decelerating = true;
            if (delegate != null)
                delegate.scrollViewWillBeginDecelerating((ScrollView) this);
            postInvalidateOnAnimation();
        }
    }

    /**
     * A fling moves one page in its direction; a slow release settles on the nearest page.
     */
    private int pageTarget(int offset, int pageSize, float velocity, int max)
    {
        // A zero-size view or an axis with no scroll range stays where it is.
        if (pageSize <= 0 || max <= 0)
            return offset;
        // Trace with page 500 and offset 1300: page is 2, a fast leftward fling targets 1500, a
        // fast rightward one 1000, a slow release rounds 2.6 to 3 for 1500; clamp then caps at
        // max.
        int page = offset / pageSize;
        int target;
        if (velocity < -minimumFlingVelocity)
            target = (page + 1) * pageSize;
        else if (velocity > minimumFlingVelocity)
            target = page * pageSize;
        else
            target = Math.round((float) offset / pageSize) * pageSize;
        return clamp(target, max);
    }

    private static int clamp(int value, int max)
    {
        return Math.max(0, Math.min(value, max));
    }

    @Override
    public void computeScroll()
    {
        // True while the animation runs; it also advances the scroller's current position.
        if (scroller.computeScrollOffset())
        {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
        else if (decelerating)
        {
            // Cleared here so the end of a deceleration is reported once, on the first frame after
            // the scroller finishes.
            decelerating = false;
            if (delegate != null)
                delegate.scrollViewDidEndDecelerating((ScrollView) this);
        }
    }

    private void trackVelocity(MotionEvent ev, boolean restart)
    {
        // Created on the first event of a gesture; a new down clears the samples of the previous
        // one.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        else if (restart)
            velocityTracker.clear();
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker()
    {
        if (velocityTracker != null)
        {
            velocityTracker.recycle();
            // Nulled after recycling so the pooled tracker is not used again.
            velocityTracker = null;
        }
    }
}
