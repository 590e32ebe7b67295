/*
 * Static helpers that turn frame values (Rect, Point, Size) into Android layout params and view
 * positions, and do simple geometry on Rects. addSubview maps the Flexible bit flags onto
 * FrameLayout gravity and MATCH_PARENT sizes and passes other cases to ViewUtils. setViewFrame
 * likewise chooses its path from the view's current layout params type. The remaining helpers
 * stand alone and keep no state.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.util.PPColorUtils;

public class PPViewUtils {

    /*
    Constants to be used with the addSubview function to define the margins that are
    (autoresizing) flexible.
    */

    public static final int FlexibleLeftMargin = 1 << 0;
    /**
     * The flags are single bits and can be combined with OR; for example, FlexibleWidth |
     * FlexibleTopMargin is 2 | 8 = 10.
     */
    public static final int FlexibleWidth = 1 << 1;
    public static final int FlexibleRightMargin = 1 << 2;
    public static final int FlexibleTopMargin = 1 << 3;
    public static final int FlexibleHeight = 1 << 4;
    public static final int FlexibleBottomMargin = 1 << 5;


    /********************************************************************************************************
     *
     *  Frame manipulation
     *
     *******************************************************************************************************/

    public static void setViewFrame(View view, float width, float height, float margin) {
        // The margin is taken off both sides. For example, 100 by 50 with margin 5 gives a 90 by
        // 40 view with 5 on every side. The view is laid out at once, so its size is correct
        // before the next layout pass.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(width - 2*margin),(int)(height - 2*margin));
        params.setMargins((int)margin,(int)margin,(int)margin,(int)margin);
        view.setLayoutParams(params);
        view.layout(0,0,params.width,params.height);
    }

    public static void setViewFrame(View view, Rect frame) {
        // On the LinearLayout path only the frame size is used, with no margin, and the frame
        // origin is ignored.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            setViewFrame(view,frame.size.width, frame.size.height, 0);
        } else {
            ViewUtils.setViewFrame(view, frame);
        }
    }

    public static void addSubview(ViewGroup parentView, View childView, Rect frame, int flexibleDimensions) {
        // An index of -1 means the child is appended at the end of the parent.
        addSubview(parentView,childView,frame,flexibleDimensions,-1);
    }

    public static void addSubview(ViewGroup parentView, View childView, Rect frame, int flexibleDimensions, int atIndex) {

        int childWidth = FrameLayout.LayoutParams.MATCH_PARENT, childHeight = FrameLayout.LayoutParams.MATCH_PARENT;

        // Only FrameLayout parents with at least one flag set take this path. A flag value of 0,
        // or any other parent type, goes to ViewUtils.
        if (parentView instanceof FrameLayout && flexibleDimensions != 0) {

            int gravity = 0;
            // Both vertical margins flexible gives CENTER, which also centres horizontally. Only
            // the top flexible pins the child to the bottom, only the bottom flexible pins it to
            // the top, and neither gives gravity 0. The left and right margin flags are not read
            // here.
            if ((flexibleDimensions & PPViewUtils.FlexibleTopMargin) != 0 && (flexibleDimensions & PPViewUtils.FlexibleBottomMargin) != 0)
                gravity = Gravity.CENTER;
            else if ((flexibleDimensions & PPViewUtils.FlexibleTopMargin) != 0 )
                gravity = Gravity.BOTTOM;
            else if ((flexibleDimensions & PPViewUtils.FlexibleBottomMargin) != 0 )
                gravity = Gravity.TOP;

            // For example, the frame (10, 20, 100, 50) with FlexibleWidth gives MATCH_PARENT width
            // and a height of 50.
            childWidth = (int)((flexibleDimensions & PPViewUtils.FlexibleWidth) != 0 ? FrameLayout.LayoutParams.MATCH_PARENT : frame.size.width);
            childHeight = (int)((flexibleDimensions & PPViewUtils.FlexibleHeight) != 0 ? FrameLayout.LayoutParams.MATCH_PARENT : frame.size.height);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(childWidth, childHeight, gravity);
            // These values are the child's edges and are not placed in the params. With the frame
            // above they are 10, 20, 110 and 70, and they apply only until the parent lays the
            // child out again by its params.
            int leftMargin = (int)frame.origin.x;
            int topMargin = (int)frame.origin.y;
            int rightMargin =  leftMargin + ((int)frame.size.width);
            int bottomMargin = topMargin + ((int)frame.size.height);

            childView.layout( leftMargin,  topMargin,  rightMargin,  bottomMargin);

            if (atIndex >= 0) {
                parentView.addView(childView, atIndex, params);
            }
            else {
                parentView.addView(childView, params);
            }
        } else {
            ViewUtils.addSubview(parentView,childView,frame,flexibleDimensions);
        }
    }

    public static Point convertPoint(View destinationView, Point point, View sourceView) {
        // Only the scroll offsets of the two views are applied, not their positions. For example,
        // a y of 10 with destination scrollY 100 and source scrollY 40 gives 70.
        return new Point(destinationView.getScrollX() + point.x - sourceView.getScrollX(), destinationView.getScrollY() + point.y - sourceView.getScrollY());
    }

    public static Rect convertRect(View destinationView, Rect rect, View sourceView) {
        return new Rect(destinationView.getScrollX() + rect.origin.x - sourceView.getScrollX(), destinationView.getScrollY() + rect.origin.y - sourceView.getScrollY(), rect.size.width, rect.size.height);
    }

    /**
     * The translation is measured from the view's layout position and uses its current size, which
     * is 0 before the first layout.
     */
    public static void setCenter(View view, Point center) {
        if (view != null) {
            view.setTranslationX(center.x - view.getWidth()*0.5f);
            view.setTranslationY(center.y - view.getHeight()*0.5f);
        }
    }

    /**
     * dx and dy are taken off each side, and negative values enlarge the rect. For example, (0, 0,
     * 100, 50) inset by 10 and 5 gives (10, 5, 80, 40).
     */
    public static Rect rectInset(Rect rect, float dx, float dy) {
        Rect result = new Rect();
        result.origin.x = rect.origin.x + dx;
        result.origin.y = rect.origin.y + dy;
        result.size.width = rect.size.width - 2*dx;
        result.size.height = rect.size.height - 2*dy;
        return result;
    }

    public static boolean rectContainsPoint(Rect rect, Point point) {
        // All edges are inclusive, so a point lying exactly on the border counts as inside.
        return (rect.origin.x <= point.x && point.x <= rect.origin.x + rect.size.width &&
                rect.origin.y <= point.y && point.y <= rect.origin.y + rect.size.height);
    }

    public static boolean rectIntersectsRect(Rect rect1, Rect rect2) {
        // Tests whether the horizontal and vertical extents of the two rectangles overlap.
        return (rect1.origin.x <= rect2.origin.x + rect2.size.width &&
                rect2.origin.x <= rect1.origin.x + rect1.size.width &&
                rect1.origin.y <= rect2.origin.y + rect2.size.height &&
                rect2.origin.y <= rect1.origin.y + rect1.size.height);
    }

    /**
     * Nothing happens for a null view or one with no parent.
     */
    public static void removeFromSuperView(View view) {
        ViewGroup superView = (view != null) ? (ViewGroup)view.getParent(): null;
        if (superView != null) {
            superView.removeView(view);
        }
    }

    /**
     * The view must have a parent. Reusing the old index puts the new view in the same place among
     * its siblings.
     */
    private static void replaceView(View currentView, View newView) {

        ViewGroup parent = (ViewGroup) currentView.getParent();

        int index = parent.indexOfChild(currentView);
        parent.removeView(currentView);
        parent.addView(newView, index);
    }

    /**
     * Only the translation and scale entries of the view's matrix are used, so any rotation or
     * skew is ignored. The origin is the matrix translation, not the left and top position.
     */
    public static Rect bounds(View view) {
        float[] matrixValues = new float[9];

        view.getMatrix().getValues(matrixValues);

        float tx = matrixValues[Matrix.MTRANS_X];
        float ty = matrixValues[Matrix.MTRANS_Y];
        float scx = matrixValues[Matrix.MSCALE_X];
        float scy = matrixValues[Matrix.MSCALE_Y];

        return new Rect(tx, ty, scx * view.getWidth(), scy * view.getHeight());
    }

    /**
     * For example, (0, 0, 10, 10) and (5, 5, 10, 10) give (0, 0, 15, 15).
     */
    public static Rect rectUnion(Rect rect1, Rect rect2) {
        Rect result = new Rect();
        result.origin.x = (rect1.origin.x < rect2.origin.x ? rect1.origin.x : rect2.origin.x);
        result.origin.y = (rect1.origin.y < rect2.origin.y ? rect1.origin.y : rect2.origin.y);
        result.size.width = ((rect1.origin.x + rect1.size.width > rect2.origin.x + rect2.size.width) ?  rect1.origin.x + rect1.size.width : rect2.origin.x + rect2.size.width) - result.origin.x;
        result.size.height = ((rect1.origin.y + rect1.size.height > rect2.origin.y + rect2.size.height) ?  rect1.origin.y + rect1.size.height : rect2.origin.y + rect2.size.height) - result.origin.y;
        return result;
    }

    public static int orientationForSize(Size size) {
        int pageOrientation;
        // Returns 1 only when the size is strictly wider than it is tall, so square sizes return
        // 2.
        if (size.width > size.height)
            pageOrientation = 1;
        else
            pageOrientation = 2;

        return pageOrientation;
    }

    public static Rect getViewFrame(View view) {
        // The left and top position relative to the parent is used, so any translation set by
        // setCenter is not included.
        return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    public static void setButtonEnabled(ImageView button, boolean enabled) {
        // Above API 15 the normal enabled state is used. Older versions instead tint the drawable
        // with SecondaryColor, at alpha 128 when disabled and 255 when enabled, and switch
        // clickability.
        if (Build.VERSION.SDK_INT > 15) {
            button.setEnabled(enabled);
        } else {
            if (!enabled) {
                button.getDrawable().setColorFilter(PPColorUtils.colorWithAlpha(PPTheme.currentTheme().colorForKey("SecondaryColor"), 128), PorterDuff.Mode.SRC_IN);
                button.setClickable(false);
            } else {
                button.getDrawable().setColorFilter(PPColorUtils.colorWithAlpha(PPTheme.currentTheme().colorForKey("SecondaryColor"), 255), PorterDuff.Mode.SRC_IN);
                button.setClickable(true);
            }
        }
    }


    /**
     * The id, tag and layout params are read from v1 before the swap and then set on v2, so
     * lookups by id or tag find the new view. v1 must have a parent, and a null argument makes the
     * call do nothing.
     */
    public static void replaceViewWithParams(View v1, View v2) {
        if (v1 == null || v2 == null) return;
        ViewGroup.LayoutParams params = v1.getLayoutParams();
        int id = v1.getId();
        Object tag = v1.getTag();

        replaceView(v1, v2);

        v2.setId(id);
        v2.setTag(tag);
        v2.setLayoutParams(params);

    }
}
