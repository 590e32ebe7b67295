/*
 * Hosts fragments as popovers layered in one container view, linking each popover's fragment,
 * back-stack entry and wrapper view by a shared prefixed tag. add commits the fragment without a
 * container and records its layout params. A back-stack listener then wraps each fragment view in
 * a tagged wrapper, adds it to the container, and destroys wrappers whose fragments are gone. show
 * and hide toggle both the wrapper's visibility, animated by the container's layout transition,
 * and the fragment's hidden state, while destroy pops the back stack and removes the view.
 * Popovers that implement PPPopover get a delegate that routes their calls back here by tag.
 */
package com.altero.pugpig.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.DeprecatedUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PPPopoverManager {

    /**
     * Prepended to the fragment tag, back-stack entry name and wrapper view tag of each popover,
     * so the manager's entries can be told apart from others in the same fragment manager and
     * container.
     */
    private static final String tagPrefix = "PP_POPOVER_";
    private final Activity activity;
    private final ViewGroup container;
    /**
     * Already-defaulted params per unprefixed tag, kept so a wrapper built later by the back-stack
     * listener gets the params last set for that popover.
     */
    private Map<String, FrameLayout.LayoutParams> tagLayoutParams = new HashMap<String, FrameLayout.LayoutParams>();

    public PPPopoverManager(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;

        // Animates visibility changes of wrapper views; hide reads its disappearing duration to
        // time the fragment hide.
        this.container.setLayoutTransition(new LayoutTransition());

        // Fragment views exist only after the asynchronous commit runs, so wrappers are attached
        // here, on each back-stack change, rather than in add.
        this.activity.getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Map<String, Fragment> fragments = fragments();

                // iterate over fragments, add lost views back to their containers
                for (String tag : fragments.keySet()) {
                    Fragment fragment = fragments.get(tag);
                    if (fragment.getView() != null) {
                        // A view with no parent has not been wrapped yet, so a new wrapper is
                        // built with the stored params.
                        if (fragment.getView().getParent() == null) {
                            addView(createPopoverView(fragment, tag, tagLayoutParams.get(tag)));
                        }
                    }
                }

                // iterate over views in container
                // if no fragment exists, destroy
                int childCount = container.getChildCount();
                // Walks children from the end because destroy removes views from the container,
                // which would shift the indices still to visit.
                for (int i = childCount - 1; i >= 0; i--) {
                    View view = container.getChildAt(i);
                    String tagWithPrefix = (String)view.getTag();
                    String tag = getTagFromPrefixed(tagWithPrefix);
                    // Children without a prefixed tag give null and are left alone; a prefixed
                    // child whose fragment is no longer on the back stack is torn down.
                    if (tag != null && !fragments.containsKey(tag)) {
                        destroy(tag);
                    }
                }
            }
        });
    }


    /**
     * Registers a fragment as a popover and returns its tag without showing it; the wrapper starts
     * hidden until show. A null or empty name gets a random UUID tag. If a popover with that name
     * is found and not being removed, nothing is added and the same name is returned, so repeat
     * calls with one name do not stack duplicates.
     */
    public String add(@NonNull Fragment fragment, FrameLayout.LayoutParams layoutParams, String viewName) {
        String popoverTag;

        if (viewName == null || viewName.isEmpty()) {
            popoverTag = UUID.randomUUID().toString();
        }
        else {
            popoverTag = viewName;
        }

            Fragment popoverFragment = getFragmentByTag(popoverTag);
            if (popoverFragment == null || (popoverFragment.isRemoving())) {
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                // Adding without a container id leaves attaching the view to the back-stack
                // listener; the back-stack entry name is what fragmentTags and destroy look up.
                transaction.add(fragment, tagPrefix + popoverTag);
                transaction.addToBackStack(tagPrefix +popoverTag);
                transaction.commit();

                // Stored before the view exists so the listener can size the wrapper; a null
                // argument becomes the default right-hand panel params.
                tagLayoutParams.put(popoverTag, getLayoutParams(layoutParams));

                // The delegate captures this tag, so a popover can resize, hide, show or destroy
                // itself without knowing its tag.
                if (fragment instanceof PPPopover) {
                    final String tag = popoverTag;
                    ((PPPopover)fragment).setDelegate(new PPPopoverDelegate() {
                        @Override
                        public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
                            PPPopoverManager.this.setLayoutParams(tag, layoutParams);
                        }

                        @Override
                        public void hide() {
                            PPPopoverManager.this.hide(tag);
                        }

                        @Override
                        public void show() {
                            PPPopoverManager.this.show(tag);
                        }

                        @Override
                        public void destroy() {
                            PPPopoverManager.this.destroy(tag);
                        }
                    });
                }
        }

        return popoverTag;
    }

    public String present(final @NonNull Fragment popoverFragment, FrameLayout.LayoutParams layoutParams, String viewName) {
        final String tag = add(popoverFragment, layoutParams, viewName);
        // show is posted so it runs after the commit queued by add, which creates the fragment
        // view and, through the back-stack listener, its wrapper. The Handler binds to the calling
        // thread's looper.
        new Handler().post(new Runnable() {
            public void run() {
                show(tag);
            }
        });
        return tag;
    }

    public void hide(String tag) {

        // The wrapper is hidden first so the layout transition animates it out; the fragment is
        // hidden only after that animation's duration, e.g. a 300 ms disappearing duration hides
        // it 300 ms later.
        View view = getView(tag);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        final Fragment fragment = getFragmentByTag(tag);
        if (fragment != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (activity != null) {
                        // isDestroyed exists only from API 17, so older versions skip the check;
                        // no transaction is committed on a destroyed activity.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
                            activity.getFragmentManager().beginTransaction().hide(fragment).commit();
                        }
                    }
                }
            }, container.getLayoutTransition().getDuration(LayoutTransition.DISAPPEARING));
        }
    }

    public void show(String tag) {
        Fragment fragment = getFragmentByTag(tag);
        if (fragment != null) {
            // The fragment is shown only once it has a view; the wrapper is made visible after it
            // so the layout transition animates it in.
            if (fragment.getView() != null) {
                activity.getFragmentManager().beginTransaction().show(fragment).commit();
            }
        }

        View view = getView(tag);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the popover, pops its back-stack entry, then removes its wrapper and fragment.
     * Fragment-manager steps are skipped when the activity is destroyed, but the wrapper view is
     * still removed.
     */
    public void destroy(String tag) {
        hide(tag);

        FragmentManager fragmentManager = null;

        if (activity != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
                fragmentManager = activity.getFragmentManager();
            }
        }

        if (fragmentManager != null) {
            // An inclusive pop removes the named entry and every entry added after it, so popovers
            // added later are popped too; their wrappers are then destroyed by the back-stack
            // listener.
            fragmentManager.popBackStack(tagPrefix + tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        View view = getView(tag);
        if (view != null) {

            container.removeView(view);

            // The explicit remove runs only when a wrapper existed; otherwise the pop above is all
            // that removes the fragment.
            Fragment fragment = getFragmentByTag(tag);
            if (fragment != null) {
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            }
        }
    }

    /**
     * Defaults and stores the params so later rebuilds use them, then reapplies them to an
     * existing wrapper; with no wrapper yet, they are applied when the listener builds it.
     */
    public void setLayoutParams(String tag, FrameLayout.LayoutParams layoutParams) {
        layoutParams = getLayoutParams(layoutParams);
        tagLayoutParams.put(tag, layoutParams);

        View view = getView(tag);
        if (view != null) {
            view.requestLayout();
            // The wrapper found by tag is the RelativeLayout built in createPopoverView; the inner
            // size and shadow are recomputed for the new params.
            drawShadowIfNeeded((ViewGroup) view, layoutParams);
        }
    }

    public void setDocument(Document document) {
        // Forwards to each popover on the back stack that implements PPPopover; other fragments
        // are skipped.
        List<String> tags = fragmentTags();
        for (String tag : tags) {
            Fragment fragment = getFragmentByTag(tag);
            if (fragment instanceof PPPopover) {
                ((PPPopover) fragment).setDocument(document);
            }
        }
    }

    public void setPageToken(PPUniquePageToken pageToken) {
        List<String> tags = fragmentTags();
        for (String tag : tags) {
            Fragment fragment = getFragmentByTag(tag);
            if (fragment instanceof PPPopover) {
                ((PPPopover) fragment).setPageToken(pageToken);
            }
        }
    }

    public void destroyAll() {
        List<String> tags = fragmentTags();
        for (String tag : tags) {
            destroy(tag);
        }
    }

    private Fragment getFragmentByTag(String tag) {
        return activity.getFragmentManager().findFragmentByTag(tagPrefix + tag);
    }

    private List<String> fragmentTags() {

        List<String> tags = new ArrayList<String>();

        FragmentManager fm = activity.getFragmentManager();
        // Back-stack entry names carry the prefix, so this yields unprefixed tags in the order
        // popovers were added; entries from other code are skipped.
        int count = fm.getBackStackEntryCount();
        for(int i = 0; i < count; ++i) {
            String tag = getTagFromPrefixed(fm.getBackStackEntryAt(i).getName());
            if (tag != null) {
                tags.add(tag);
            }
        }

        return tags;
    }

    private Map<String, Fragment> fragments() {

        // Maps each back-stack tag to its fragment, dropping tags whose fragment can no longer be
        // found.
        Map<String, Fragment> fragments = new HashMap<String, Fragment>();

        FragmentManager fm = activity.getFragmentManager();
        List<String> tags = fragmentTags();
        for (String tag : tags) {
            Fragment fragment = fm.findFragmentByTag(tagPrefix + tag);
            if (fragment != null) {
                fragments.put(tag, fragment);
            }
        }

        return fragments;
    }

    /**
     * Strips the prefix, e.g. "PP_POPOVER_abc" gives "abc"; null or unprefixed input gives null.
     */
    private String getTagFromPrefixed(String tagWithPrefix) {
        if (tagWithPrefix != null && tagWithPrefix.startsWith(tagPrefix)) {
            return tagWithPrefix.substring(tagPrefix.length());
        }
        return null;
    }


    private void addView(View view) {
        container.addView(view);
    }


    /**
     * Linear search of the container's children for the wrapper tagged with the prefixed tag; null
     * for a null tag or no match.
     */
    private View getView(String tag) {
        if (tag != null) {
            final String tagWithPrefix = tagPrefix + tag;

            int size = container.getChildCount();
            for (int i = 0; i < size; i++) {
                View childAt = container.getChildAt(i);
                if ((tagWithPrefix).equals(childAt.getTag())) {
                    return childAt;
                }
            }
        }

        return null;
    }

    /**
     * Null becomes a right-aligned, full-height panel whose width is the popover_width dimension;
     * non-null params are returned unchanged.
     */
    private FrameLayout.LayoutParams getLayoutParams(FrameLayout.LayoutParams layoutParams) {
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        }
        return layoutParams;
    }


    /**
     * Builds the wrapper: a RelativeLayout carrying the prefixed tag and an outside-touch handler,
     * holding an inner FrameLayout with the fragment's view. The fragment view must already exist.
     */
    private RelativeLayout createPopoverView(final Fragment fragment, final String tag, FrameLayout.LayoutParams layoutParams) {
        View popoverView = fragment.getView();

        RelativeLayout containerView = new RelativeLayout(activity);
        containerView.setTag(tagPrefix + tag);
        // touches outside the popover go to the popover, or close it when it cannot handle them
        containerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled;
                if (fragment instanceof PPPopover) {
                    handled = ((PPPopover) fragment).onOutsideTouch(event);
                }
                else {
                    // A fragment that is not a PPPopover cannot handle the touch, so any touch
                    // reaching the wrapper closes it.
                    destroy(tag);
                    handled = true;
                }

                return handled;
            }
        });

        final FrameLayout paddedContainer = new FrameLayout(activity);
        // Only a plain colour background is copied to the inner container; other drawable types
        // leave it without one.
        if (popoverView.getBackground() instanceof ColorDrawable) {
            paddedContainer.setBackgroundColor(((ColorDrawable) popoverView.getBackground()).getColor());
        }

        // drawShadowIfNeeded finds the inner container by this id, and the pre-Lollipop shadow
        // strip is placed left of it.
        paddedContainer.setId(R.id.documentPaddedContainer);

        final FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        clp.setMargins(0, 0, 0, 0);

        popoverView.setLayoutParams(clp);
        paddedContainer.addView(popoverView);
        containerView.addView(paddedContainer);
        // Starts hidden so show can bring it in with the layout transition.
        containerView.setVisibility(View.GONE);

        drawShadowIfNeeded(containerView, layoutParams);

        return containerView;
    }


    /**
     * Sizes and right-aligns the inner container from the popover's params and adds a left-side
     * shadow when it has a fixed width. Width above zero means a pixel width; MATCH_PARENT and
     * WRAP_CONTENT are negative, so such popovers get no shadow and lose any elevation.
     */
    private void drawShadowIfNeeded(final ViewGroup containerView, FrameLayout.LayoutParams layoutParams) {

        boolean shadow;

        final FrameLayout paddedContainer = (FrameLayout) containerView.findViewById(R.id.documentPaddedContainer);
        final int shadowSize = 30;
        if (layoutParams.width > 0) {
            // From Lollipop the shadow comes from an elevation of 10 scaled to display density.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PPTheme theme = PPTheme.currentTheme();

                paddedContainer.setClipToPadding(false);
                DeprecatedUtils.setOutlineProviderBounds(paddedContainer);
                paddedContainer.setElevation(theme.scaleToDisplayDensity(10.0f));
            }
            else {
                // gradient view drawn to the left of the popover in place of an elevation shadow
                RelativeLayout shadow2 = new RelativeLayout(activity);

                shadow2.setBackgroundColor(0x00000000);
                DeprecatedUtils.setBackground(shadow2, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000, 0x33000000}));

                // The gradient strip is twice shadowSize wide, 60 px, running from transparent to
                // translucent black at the popover's edge.
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(shadowSize * 2, ViewGroup.LayoutParams.MATCH_PARENT);

                llp.addRule(RelativeLayout.LEFT_OF, paddedContainer.getId());

                shadow2.setLayoutParams(llp);
                containerView.addView(shadow2);
            }
        }
        else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                paddedContainer.setClipToPadding(true);
                paddedContainer.setOutlineProvider(null);
                paddedContainer.setElevation(0);
            }
        }

        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
        // On Lollipop a fixed-width popover with no left margin gets a 30 px left margin to leave
        // room for the elevation shadow; otherwise the given left margin is kept. E.g. width 600,
        // leftMargin 0 on API 21 gives a left margin of 30.
        shadow = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (layoutParams.leftMargin == 0) && (layoutParams.width > 0);
        plp.setMargins(shadow ? shadowSize : layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);

        plp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        paddedContainer.setLayoutParams(plp);
    }

}
