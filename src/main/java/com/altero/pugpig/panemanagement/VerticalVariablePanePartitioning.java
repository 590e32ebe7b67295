package com.altero.pugpig.panemanagement;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Variable partitioning where a page's panes lie one below the other: pages follow each other
 * horizontally and a page's width in panes is how many screen heights its content takes. The pane
 * tables and the width cache are those of VariablePanePartitioning.
 */
public class VerticalVariablePanePartitioning extends VariablePanePartitioning implements DocumentPaneManagement
  {
  // Layout
  public boolean layoutWebView(WebView webView, Size size, int orientation)
    {
    // The tag must hold a Number, the page the view shows.
    int page = ((Number)webView.getTag()).intValue();
    boolean result = false;

    // Content flows downwards on its own, so only an unmeasured page needs work: its height is
    // measured once the view has the pane's height.
    if (numberOfPages != 0 && page >= 0 && page < numberOfPages && size.height != 0
        && !isWidthSetForPageNumber(page, orientation) && webView.getHeight() == size.height)
      {
      // The ratio is rounded up to whole panes: 2500 / 1024 = 2.44 gives 3 panes.
      String js = "document.body.scrollHeight/window.innerHeight";
      int height = (int)Math.ceil(StringUtils.stringFloatValue(webView.stringByEvaluatingJavaScriptFromString(js)));
      // Setting the width changes the pane count, hence the result is true. A short page, for
      // example 800 / 1024 = 0.78, still gets 1 pane.
      setWidth(height, page, orientation);
      result = true;
      }

    return result;
    }

  public void displayWebView(WebView webView, int pane, Size size, int orientation)
    {
    // Pages sit side by side, one screen wide each, and a pane's offset moves it down. With 768 x
    // 1024 panes, page 2 offset 1 is framed at (1536, 1024).
    int x = pageForPaneNumber(pane, orientation);
    int y = offsetForPaneNumber(pane, orientation);

    // The frame moves down by y heights and the content scrolls by the same amount, so this pane's
    // part of the page shows inside the frame.
    ViewUtils.setViewFrame(webView, new Rect(x * size.width, y * size.height, size.width, size.height));

    // Scroll to offset for this pane
    webView.setContentOffset(new Point(0, y * size.height));
    }

  public boolean isVerticalLayout()
    {
    return true;
    }

  // Snapshots
  public void takeSnapshotsForWebView(WebView webView, Size size, int orientation, SnapshotProgressCallback progress, SnapshotCompletionCallback completion)
    {
    boolean scheduled = false;

    int page = ((Number)webView.getTag()).intValue();

    // Snapshots draw the live view, so they are only taken while the screen is in the orientation
    // asked for.
    if (page >= 0 && page < numberOfPages && interfaceOrientationMatchesOrientation(orientation))
      scheduled = scheduleVerticalSnapshotsForPageNumber(page, webView, size, orientation, progress, completion);

    // With nothing to take, completion runs at once.
    if (!scheduled)
      completion.run(webView);
    }

  // Snapshot Routines
  private String variantFromOrientation(int orientation, int offset)
    {
    // Same keys as the horizontal partitioning: "2" for the first pane, "2-1" for the next.
    return offset != 0 ? String.format("%d-%d", orientation, offset) : String.format("%d", orientation);
    }

  private boolean scheduleVerticalSnapshotsForPageNumber(int page, WebView webView, Size size, int orientation, SnapshotProgressCallback progress, SnapshotCompletionCallback completion)
    {
    int width = widthForPageNumber(page, orientation);

    // Schedules the first pane of the page without a snapshot; the capture chains the next one.
    for (int offset = 0; offset < width; ++offset)
      {
      // Panes already in the store are skipped, so an interrupted page resumes where it stopped.
      if (!imageStore.hasImageForPageNumber(page, variantFromOrientation(orientation, offset)))
        {
        progress.run(offset, false);

        // The arguments travel boxed in one list because the call is made by name after a delay.
        ArrayList parms = new ArrayList(Arrays.asList(webView, size, orientation, page, offset, progress, completion));
        // This string must match the method name below; renaming one without the other breaks the
        // chain.
        Dispatch.performSelectorAfterDelay(this, "takeVerticalSnapshotWithParms", parms, snapshotDelayTime);
        return true;
        }
      }

    return false;
    }

  private void takeVerticalSnapshotWithParms(ArrayList parms)
    {
    WebView webView = (WebView)parms.get(0);
    Size size = (Size)parms.get(1);
    int orientation = ((Number)parms.get(2)).intValue();
    int page = ((Number)parms.get(3)).intValue();
    int offset = ((Number)parms.get(4)).intValue();
    SnapshotProgressCallback progress = (SnapshotProgressCallback)parms.get(5);
    SnapshotCompletionCallback completion = (SnapshotCompletionCallback)parms.get(6);
    boolean scheduled = false;

    // Check webview is still displaying the same page and orientation
    int inflightPageNumber = ((Number)webView.getTag()).intValue();
    if (inflightPageNumber == page && interfaceOrientationMatchesOrientation(orientation))
      {
      // The scroll is restored after capture, so taking the snapshot does not move the page the
      // user sees.
      Point saveOffset = webView.contentOffset();

      // Scroll the pane into view and capture what shows; a direct draw leaves out the scroll, so
      // the canvas is moved up by it as getImageFromViewInRect does sideways.
      float top = offset * size.height;
      webView.setContentOffset(new Point(0, top));
      // One pane's worth of bitmap: size.width by size.height.
      Bitmap snapShot = BitmapUtils.createBitmap(size.width, size.height, BitmapUtils.preferredConfig);
      if (snapShot != null)
        {
        Canvas canvas = new Canvas(snapShot);
        // White fills any part the content does not cover.
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, -top);
        webView.draw(canvas);
        }
      webView.setContentOffset(saveOffset);

      // A view with no size gives no bitmap; the chain then ends rather than retry the pane.
      if (snapShot != null)
        {
        imageStore.saveImage(snapShot, page, variantFromOrientation(orientation, offset));

        // Progress is reported only after the image is stored.
        progress.run(offset, true);

        scheduled = scheduleVerticalSnapshotsForPageNumber(page, webView, size, orientation, progress, completion);
        }
      }

    if (!scheduled)
      completion.run(webView);
    }

  private boolean interfaceOrientationMatchesOrientation(int orientation)
    {
    // Pane orientation 2 is portrait and 1 landscape, the reverse of Configuration's numbers.
    int interfaceOrientation = Application.orientation();
    return (interfaceOrientation == Configuration.ORIENTATION_PORTRAIT && orientation == Configuration.ORIENTATION_LANDSCAPE) ||
           (interfaceOrientation == Configuration.ORIENTATION_LANDSCAPE && orientation == Configuration.ORIENTATION_PORTRAIT) ||
           interfaceOrientation == Configuration.ORIENTATION_SQUARE;
    }
  }
