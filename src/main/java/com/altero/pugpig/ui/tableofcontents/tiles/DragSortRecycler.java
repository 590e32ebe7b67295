package com.altero.pugpig.ui.tableofcontents.tiles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the rows of a vertical RecyclerView be dragged into a new order by a handle view inside
 * each row. Attach it to the list as an item decoration (draws the floating row and opens a gap
 * where it would land), as an item touch listener and with getScrollListener() as a scroll
 * listener. The list itself is not changed: the new order is reported to the OnItemMovedListener
 * when the row is dropped.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener
{
    public interface OnItemMovedListener
    {
        void onItemMoved(int from, int to);
    }

    public interface OnDragStateChangedListener
    {
        void onDragStart();
        void onDragStop();
    }

    private int viewHandleId = -1;
    /**
     * Multiplied by 255 for the paint: 0.5 draws the floating row at alpha 127.
     */
    private float floatingAlpha = 0.5f;
    private float autoScrollSpeed = 0.5f;
    private float autoScrollWindow = 0.1f;
    private OnItemMovedListener moveListener;
    private OnDragStateChangedListener dragStateChangedListener;

    /** Adapter position of the row being dragged, -1 when no drag is going on. */
    private int selectedDragItemPos = -1;
    /** Adapter position where the dragged row would land if dropped now. */
    private int targetPos = -1;
    private Bitmap floatingItem;
    private final Rect floatingItemStartingBounds = new Rect();
    private final Rect floatingItemBounds = new Rect();
    private int fingerAnchorY;
    private int fingerY;
    private final Paint floatingPaint = new Paint();

    /**
     * Must be added to the list as a scroll listener, or auto-scrolling leaves the landing place
     * out of date.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            // The floating row stays under the finger while the rows move beneath it, so only the
            // place where it would land changes.
            if (selectedDragItemPos != -1) {
                targetPos = newPosition(recyclerView);
                recyclerView.invalidateItemDecorations();
            }
        }
    };

    public void setViewHandleId(int id)
    {
        viewHandleId = id;
    }

    public void setFloatingAlpha(float alpha)
    {
        floatingAlpha = alpha;
    }

    /**
     * Part of the list's height scrolled per move event while the finger is in a scroll window.
     */
    public void setAutoScrollSpeed(float speed)
    {
        autoScrollSpeed = speed;
    }

    /**
     * Part of the list's height, at its top and bottom, in which a drag scrolls the list.
     */
    public void setAutoScrollWindow(float window)
    {
        autoScrollWindow = window;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener)
    {
        moveListener = listener;
    }

    public void setOnDragStateChangedListener(OnDragStateChangedListener listener)
    {
        dragStateChangedListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener()
    {
        return scrollListener;
    }

    // Item decoration

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView rv, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, rv, state);

        if (selectedDragItemPos == -1) {
            // Views are recycled, so a row hidden during an earlier drag is shown again here.
            view.setVisibility(View.VISIBLE);
            return;
        }

        int itemPos = rv.getChildAdapterPosition(view);
        // A row being removed or not yet bound keeps its offsets unchanged.
        if (itemPos == RecyclerView.NO_POSITION)
            return;

        if (itemPos == selectedDragItemPos) {
            // The dragged row is drawn floating instead.
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setVisibility(View.VISIBLE);

        // Rows between the dragged row's place and where it would land move over to show the gap.
        int newPos = targetPos;
        int h = floatingItemBounds.height();
        // Dragging row 2 to 5 shifts rows 3 to 5 up by the row's height; dragging 5 to 2 shifts
        // rows 2 to 4 down. The opposite bottom offset keeps the rows after them in place.
        if (itemPos > selectedDragItemPos && itemPos <= newPos) {
            outRect.top = -h;
            outRect.bottom = h;
        } else if (itemPos < selectedDragItemPos && itemPos >= newPos) {
            outRect.top = h;
            outRect.bottom = -h;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (floatingItem != null) {
            floatingPaint.setAlpha((int) (255 * floatingAlpha));
            c.drawBitmap(floatingItem, floatingItemBounds.left, floatingItemBounds.top, floatingPaint);
        }
    }

    // Touch handling

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
    {
        if (e.getAction() != MotionEvent.ACTION_DOWN)
            return selectedDragItemPos != -1;

        View itemView = rv.findChildViewUnder(e.getX(), e.getY());
        if (itemView == null)
            return false;

        // Only a touch on a visible handle starts a drag; without a handle id the whole row is one.
        if (viewHandleId != -1) {
            View handle = itemView.findViewById(viewHandleId);
            if (handle == null || handle.getVisibility() != View.VISIBLE)
                return false;

            // The handle's place is taken relative to the list, since the event's coordinates are
            // in the list's.
            int[] handlePos = new int[2];
            int[] rvPos = new int[2];
            handle.getLocationInWindow(handlePos);
            rv.getLocationInWindow(rvPos);
            int x = handlePos[0] - rvPos[0], y = handlePos[1] - rvPos[1];
            Rect handleRect = new Rect(x, y, x + handle.getWidth(), y + handle.getHeight());
            if (!handleRect.contains((int) e.getX(), (int) e.getY()))
                return false;
        }

        int itemPos = rv.getChildAdapterPosition(itemView);
        if (itemPos == RecyclerView.NO_POSITION)
            return false;

        // A drag starts on the down event itself, without a long press.
        startDrag(rv, itemView, itemPos, (int) e.getY());
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e)
    {
        if (selectedDragItemPos == -1)
            return;

        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                fingerY = (int) e.getY();
                updateFloatingItem();
                targetPos = newPosition(rv);
                // A scroll here also triggers the scroll listener, which recomputes the landing
                // place for the rows' new places.
                autoScroll(rv);
                rv.invalidateItemDecorations();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = selectedDragItemPos;
                // A cancel drops the row back where it came from, so no move is reported.
                int to = e.getAction() == MotionEvent.ACTION_UP ? targetPos : from;
                // The drag is cleared before the listener changes the adapter, so rebound rows get
                // no gap offsets.
                endDrag(rv);
                if (moveListener != null && to != from)
                    moveListener.onItemMoved(from, to);
                break;
        }
    }

    /**
     * A child's request not to intercept does not stop a drag.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
    }

    private void startDrag(RecyclerView rv, View itemView, int itemPos, int y)
    {
        floatingItemStartingBounds.set(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
        floatingItemBounds.set(floatingItemStartingBounds);
        // At least 1 × 1, since creating a bitmap with a zero size throws.
        floatingItem = Bitmap.createBitmap(Math.max(itemView.getWidth(), 1), Math.max(itemView.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The snapshot is taken before getItemOffsets hides the row.
        itemView.draw(new Canvas(floatingItem));

        fingerAnchorY = y;
        fingerY = y;
        selectedDragItemPos = itemPos;
        targetPos = itemPos;

        if (dragStateChangedListener != null)
            dragStateChangedListener.onDragStart();

        rv.invalidateItemDecorations();
    }

    private void endDrag(RecyclerView rv)
    {
        selectedDragItemPos = -1;
        floatingItem = null;

        // Rows hidden during the drag are shown again at once, before the next layout.
        for (int i = 0; i < rv.getChildCount(); i++)
            rv.getChildAt(i).setVisibility(View.VISIBLE);

        if (dragStateChangedListener != null)
            dragStateChangedListener.onDragStop();

        rv.invalidateItemDecorations();
    }

    private void updateFloatingItem()
    {
        floatingItemBounds.set(floatingItemStartingBounds);
        // A finger moved from 300 to 420 draws the floating row 120 px below its starting place.
        floatingItemBounds.offset(0, fingerY - fingerAnchorY);
    }

    private void autoScroll(RecyclerView rv)
    {
        int height = rv.getHeight();
        float window = height * autoScrollWindow;
        // With a height of 1000, speed 0.5 scrolls 50 px per move event and window 0.1 gives 100
        // px bands at top and bottom.
        int step = (int) (height * autoScrollSpeed * 0.1f);

        // The list scrolls only in a direction it can still go, by at least 1 px.
        if (fingerY < window && rv.canScrollVertically(-1))
            rv.scrollBy(0, -Math.max(step, 1));
        else if (fingerY > height - window && rv.canScrollVertically(1))
            rv.scrollBy(0, Math.max(step, 1));
    }

    /**
     * Where the dragged row would land: just above the first row whose middle lies below the
     * floating row's middle, or just after the last row above it.
     */
    private int newPosition(RecyclerView rv)
    {
        float floatMiddleY = floatingItemBounds.top + floatingItemBounds.height() / 2f;
        int above = -1, below = -1;

        for (int n = 0; n < rv.getChildCount(); n++) {
            View view = rv.getChildAt(n);
            int itemPos = rv.getChildAdapterPosition(view);
            if (itemPos == RecyclerView.NO_POSITION || itemPos == selectedDragItemPos)
                continue;

            // Rows are compared at their own place, not where the gap has moved them to.
            float viewMiddleY = rv.getLayoutManager().getDecoratedTop(view) + view.getHeight() / 2f;
            if (viewMiddleY < floatMiddleY) {
                if (itemPos > above)
                    above = itemPos;
            } else if (below == -1 || itemPos < below) {
                below = itemPos;
            }
        }

        if (below != -1)
            return below > selectedDragItemPos ? below - 1 : below;
        if (above != -1)
            return above > selectedDragItemPos ? above : above + 1;
        // With no other rows attached, the row lands where it was.
        return selectedDragItemPos;
    }
}
