/*
 * Shows a help slideshow. The activity inflates its layout, puts a SlideshowFragment into the
 * container view and locks orientation through the theme. The pager position goes round a loop:
 * the fragment reports it through saveCurrentPosition when paused, onSaveInstanceState stores it
 * under SAVE_POSITION, and on recreation the saved bundle becomes the new fragment's arguments.
 * assetImages lists the image paths under the "Help" asset folder once and caches them in a static
 * array that the activity and its fragments share.
 */
package com.altero.pugpig.products.slideshow;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

public class SlideshowActivity extends FragmentActivity implements SlideshowFragment.SaveStateListener
{
    /**
     * Bundle key that the activity writes when saving state and SlideshowFragment reads from its
     * arguments.
     */
    static final String SAVE_POSITION = "current_position";

    private int 	mCurrentPosition ;
    /**
     * Filled lazily by assetImages and never reset afterwards, even when it holds the empty array
     * left by a failure.
     */
    private static String mImages [] = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slideshowview);

        instantiateFragment(savedInstanceState);
        PPTheme.currentTheme().setOrientation(this, "Splash.LockOrientation");
    }


    private void instantiateFragment(Bundle savedInstanceState)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();

        SlideshowFragment newFragment = new SlideshowFragment();
        // On a first launch savedInstanceState is null, so the fragment gets no arguments and
        // starts at page 0.
        newFragment.setArguments(savedInstanceState);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        transaction.replace(R.id.containerView, newFragment).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishes the activity whatever the superclass did with the back press.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_POSITION, mCurrentPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void saveCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

    public static String [ ] assetImages() {
        if (mImages == null) {
            try {
                String basePath = "Help";
                mImages = Application.assets().list(basePath);
                basePath += "/";

                /* Prepend base directory */
                for ( int i = 0; i< mImages.length; i++ ) {
                    mImages[i] = StringUtils.stringByAppendingPathComponent(basePath, mImages[i]);
                }
            }
            catch (Exception e) {
                // Any failure while listing or prefixing leaves an empty array, so the slideshow
                // has no pages and the listing is not retried.
                mImages = new String[]{};
            }
        }
        return mImages;
    }
}
