/*
 * Shows the help images in a ViewPager, with a row of dot indicators and a close button styled
 * from the theme's "Help.*" keys. onCreateView reads the start page from the arguments and sizes
 * the pager for the display. It derives one bitmap sample size from the first image, and only then
 * builds the adapter, which hands each page's path and that sample size to a
 * SlideshowItemFragment. Each page change redraws the dots and reports the page to analytics.
 * onPause passes the current page back to the host, which must implement SaveStateListener, and
 * the page count and paths come from SlideshowActivity.assetImages.
 */
package com.altero.pugpig.products.slideshow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

public class SlideshowFragment extends Fragment implements ViewPager.OnPageChangeListener
{
    private ViewPager mPager ;
    /**
     * Host activity, set in onAttach and used in onPause to hand back the current page.
     */
    private SaveStateListener mCallback;

    public interface SaveStateListener
    {
        void saveCurrentPosition(final int currentPosition);
    }

    /**
     * Largest area in pixels that an image may fill; set by setLayoutParameters and read by
     * setImageSampleSize.
     */
    private Size 			maxImageSize       = null;

    private LinearLayout 	progressContainer;

    private int				indicatorIconDimension = 0;
    private int				indicatorIconColor = Color.WHITE;
    private int				selectedIndicatorIconColor = Color.BLACK;
    private int				indicatorIconBorderColor = Color.BLACK;
    private int				selectedIndicatorIconBorderColor = Color.BLACK;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails for any host that does not implement SaveStateListener, and the
            // fragment then refuses to attach.
            mCallback = (SaveStateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Lets the host store the page so that after recreation it comes back as this fragment's
        // argument.
        mCallback.saveCurrentPosition(mPager.getCurrentItem());
    }

    private final View.OnClickListener mCloseListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ){
            getActivity().finish();
        }
    };

    @Override @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        int currentPosition = 0;
        if ( args != null ) {
            // The arguments are the host's saved state bundle, so this is the page shown before
            // recreation, or 0.
            currentPosition = getArguments().getInt(SlideshowActivity.SAVE_POSITION, 0);
        }

        PPTheme t = PPTheme.currentTheme();
        View view = inflater.inflate(R.layout.slideshow, container, false);

        PPTheme.setMaterialBackgroundColor(view, t.colorForKey("Help.BackgroundColor", Color.WHITE));

        // Dot diameter in pixels, from 10 units scaled by the theme to the display density.
        indicatorIconDimension = (int)t.scaleToDisplayDensity(10);
        indicatorIconColor = t.colorForKey("Help.Indicator.Icon.Color", Color.WHITE);
        indicatorIconBorderColor = t.colorForKey("Help.Indicator.Icon.BorderColor", Color.BLACK);
        selectedIndicatorIconColor = t.colorForKey("Help.Indicator.SelectedIcon.Color", Color.BLACK);
        selectedIndicatorIconBorderColor = t.colorForKey("Help.Indicator.SelectedIcon.BorderColor", Color.BLACK);

        progressContainer = view.findViewById(R.id.page_indicator);

        ImageView mClose = view.findViewById(R.id.slideshow_close);
        PPTheme.setIconForegroundColor(mClose, t.colorForKey("Help.IconColor", Color.BLACK));
        mClose.setOnClickListener(mCloseListener);

        mPager = view.findViewById(R.id.pager);

        // Must run before the adapter is built, because it sets maxImageSize and imageSampleSize
        // and getItem passes the sample size to every page.
        mPager.setLayoutParams(setLayoutParameters(PPTheme.currentTheme().isTablet() ));
        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(pagerAdapter);
        mPager.addOnPageChangeListener(this);

        mPager.setCurrentItem(currentPosition);
        // ViewPager does not call its listener when the item already equals the current one, as
        // for page 0, so this direct call draws the dots and logs the first page.
        onPageSelected(currentPosition);

        return view;
    }

    private void updatePageIndicator(int currentPage)
    {
        // Every dot is rebuilt on each call instead of being recoloured.
        progressContainer.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(indicatorIconDimension,indicatorIconDimension);
        // Example: a dimension of 20 px gives 4 px margins on each side, so each dot takes 28 px
        // of the row.
        layoutParams.leftMargin = indicatorIconDimension/5;
        layoutParams.rightMargin = layoutParams.leftMargin;
        // One dot for each asset image; all of them share the same layout params object.
        for(int i = 0; i<SlideshowActivity.assetImages().length; i++){
            View view = new View(getContext());
            view.setLayoutParams(layoutParams);
            if(i == currentPage) {
                DeprecatedUtils.setBackground( view,createCircle( selectedIndicatorIconColor, selectedIndicatorIconBorderColor ));
            }
            else {
                DeprecatedUtils.setBackground( view,createCircle( indicatorIconColor, indicatorIconBorderColor ));
            }
            progressContainer.addView(view);
        }
    }

    private GradientDrawable createCircle( int fillColor, int borderColor ){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        // Draws a 2 px border around the filled oval.
        gradientDrawable.setStroke(2, borderColor);
        gradientDrawable.setColor(fillColor);
        return gradientDrawable;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPager != null) {
            // Detaches the listener so that the old view's pager stops calling back into this
            // fragment.
            mPager.removeOnPageChangeListener(this);
        }
    }

    private FrameLayout.LayoutParams setLayoutParameters(boolean isTabletWithDialog)
    {
        FrameLayout.LayoutParams frameLayoutParams = null;

        final int margin_width = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_width);
        final int margin_height = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_height);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Starts from the full display size, which the full-screen case keeps.
        maxImageSize = new Size(size.x, size.y);

        if (!isTabletWithDialog) /* Normal full-screen */ {
            // Full screen: the pager wraps its content and images may use the whole display.
            frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else /* Dialog */
        {
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                // In landscape the height margin comes off the width and the width margin off the
                // height. Example: a 1280 x 800 display with margin_width 100 and margin_height
                // 200 gives a 1080 x 700 pager.
                maxImageSize = new Size( maxImageSize.width  - margin_height, maxImageSize.height - margin_width );
                frameLayoutParams = new FrameLayout.LayoutParams ( (int) maxImageSize.width, (int)maxImageSize.height );
            }
            else
            {
                // Portrait example: an 800 x 1280 display with the same margins gives a 700 x 1080
                // pager.
                maxImageSize = new Size( maxImageSize.width  - margin_width, maxImageSize.height - margin_height );
                frameLayoutParams = new FrameLayout.LayoutParams ( (int) maxImageSize.width, (int)maxImageSize.height );
            }
        }

        // Set scale factor
        setImageSampleSize();
        
        return frameLayoutParams;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) {
        updatePageIndicator(position);
        KGAnalyticsManager.sharedInstance().setScreenSlideshow(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    /**
     * Bitmap downsampling factor shared by all pages; stays 0 until setImageSampleSize runs.
     */
    private int				imageSampleSize = 0;
    
    private void setImageSampleSize()
    {
        if ( SlideshowActivity.assetImages().length > 1 ) {
            // Density is clamped to at least 1 so the target never grows. Example: a 1080 x 700
            // target at density 2 asks for 540 x 350.
            float dpScale = Math.max(PPTheme.currentTheme().displayDensity(), 1);
            // Only the first image is measured, and its sample size is applied to every page.
            String path = SlideshowActivity.assetImages()[0];
            imageSampleSize = PPBitmapUtils.optimalAssetInSampleSize(path, (int)(maxImageSize.width/dpScale), (int)(maxImageSize.height/dpScale));
            PPLog.Log("SlideshowFragment: setImageSampleSize %s -> scale %s (max required: %s x %s ; dp scale: %s)", path, imageSampleSize, (int)maxImageSize.width, (int)maxImageSize.height, dpScale);
        }
        else {
            // With zero or one image nothing is measured and images load at sample size 1.
            imageSampleSize = 1;
        }
    }

    /**
     * Builds pages on demand; this kind of adapter may drop off-screen page fragments and keep
     * only their saved state.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        
        @Override
        public Fragment getItem(int position)
        {
            SlideshowItemFragment sif = new SlideshowItemFragment();
            // Path and sample size go in through create rather than arguments, so
            // SlideshowItemFragment keeps them in its own saved state.
            sif.create(SlideshowActivity.assetImages()[position], imageSampleSize);
            return sif;
        }
        
        @Override
        public int getCount() {
            return SlideshowActivity.assetImages().length;
        }
    }
}
