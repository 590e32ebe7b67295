/*
 * Displays one slideshow image as an asset bitmap decoded with a given sample size. The pager
 * adapter calls create with the path and sample size before the fragment is shown. Because these
 * are plain fields, onSaveInstanceState writes them to the state bundle, and onCreateView reads
 * them back when the fragment was recreated without create being called.
 */
package com.altero.pugpig.products.slideshow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

public class SlideshowItemFragment extends Fragment
{
    /**
     * Asset path, such as one from SlideshowActivity.assetImages; null leaves the image view
     * empty.
     */
    private String	mImagePath;
    /**
     * Decoding downsampling factor, passed straight to PPBitmapUtils.
     */
    private int		mImageSampleSize;

    private static final String STATE_IMAGE_PATH = "imagePath";
    private static final String STATE_IMAGE_SAMPLE_SIZE = "imageSampleSize";

    public void create(final String imagePath, final int imageSampleSize)
    {
        mImagePath = imagePath;
        mImageSampleSize = imageSampleSize;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_IMAGE_PATH, mImagePath);
        outState.putInt(STATE_IMAGE_SAMPLE_SIZE, mImageSampleSize);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state )
    {
        // Restores only when create was not called, so values given to create take precedence over
        // saved ones.
        if ( mImagePath == null && state != null ) {
            mImagePath = state.getString(STATE_IMAGE_PATH);
            mImageSampleSize = state.getInt(STATE_IMAGE_SAMPLE_SIZE);
        }
        final Resources resources = getResources();
        final int margin = (int) (resources.getDimension(R.dimen.slideshow_indicator_margin));
        final int radius = (int) (resources.getDimension(R.dimen.slideshow_indicator_radius));

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(radius, radius);
        layoutParams.setMargins(margin, margin, margin, margin);

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.slideshow_item, container, false);

        ImageView imageView = view.findViewById(R.id.slideshow_image);
        // If the layout lacks the image view, the page is returned without an image.
        if ( imageView != null ) {
            if ( mImagePath != null ) {
                PPLog.Log("SlideshowItemFragment: loadScaledAssetBitmap %s (scale %s)", mImagePath, mImageSampleSize);
                // Decodes on the main thread each time the page view is created.
                Bitmap b = PPBitmapUtils.loadScaledAssetBitmap(mImagePath, mImageSampleSize);
                imageView.setImageBitmap(b);
            }
            else {
                // Clears the image when no path is known.
                imageView.setImageDrawable(null);
            }
        }
        return view;
    }
}
