/*
 * Maps document pages one-to-one onto horizontally laid-out panes, each page exactly one screen
 * wide, and keeps one snapshot image per page and orientation. Because pane and page numbers are
 * the same, the scrollbar, layout and state-restoration methods just pass numbers through, and the
 * pane count comes straight from the data source. Snapshot capture is a deferred chain:
 * takeSnapshotsForWebView checks the page held in the web view's tag,
 * scheduleSnapshotForPageNumber queues takeSnapshotWithParms through Dispatch, and that method
 * saves the bitmap and rechecks before the completion callback runs. The image store must be set
 * before any snapshot method is called.
 */
package com.altero.pugpig.panemanagement;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;
import java.util.Arrays;

public class SinglePanePartitioning implements DocumentPaneManagement
  {
  /**
   * Read only for its page count; with no data source there are zero panes and no snapshots are
   * attempted.
   */
  protected DocumentDataSource dataSource;
  protected DocumentImageStore imageStore;
    
  // Init
  public Object init()
    {
    return this;
    }

  public Object initWithPath(String path)
    {
    return this;
    }
  
  public void setImageStore (DocumentImageStore newImageStore)
    {
    imageStore = newImageStore;
    }

  public DocumentImageStore imageStore()
    {
    return imageStore;
    }
  
  public void setDataSource(DocumentDataSource newDataSource)
    {
    dataSource = newDataSource;
    }

  public DocumentDataSource dataSource()
    {
    return dataSource;
    }

  // Scrollbar Accounting
  public int numberOfPanesInOrientation(int orientation)
    {
    // One pane per page, so a document of 12 pages scrolls through 12 panes.
    return dataSource != null ? dataSource.numberOfPages() : 0;
    }

  public int pageForPaneNumber(int pane, int orientation)
    {
    return pane;
    }

  public int paneForPageNumber(int page, int orientation)
    {
    return page;
    }
  
  public boolean canScrollPageNumber(int page, int orientation)
    {
    return true;
    }

  // Layout
  public boolean layoutWebView(WebView webView, Size size, int orientation)
    {
    return false;
    }

  public void displayWebView(WebView webView, int pane, Size size, int orientation)
    {
    // Frame starts a whole view width per pane to the right, e.g. pane 3 at width 768 sits at x =
    // 2304.
    float x = pane * size.width;
    float y = 0;
    ViewUtils.setViewFrame(webView, new Rect(x, y, size.width, size.height)); 
    }

  // Snapshots
  public boolean canTakeForegroundSnapshots()
    {
    return true;
    }
  
  public void takeSnapshotsForWebView(WebView webView, Size size, int orientation, SnapshotProgressCallback progress, SnapshotCompletionCallback completion)
    {
    boolean scheduled = false;
    if (dataSource != null)
      {
      // The view's tag must hold its page number as a Number; a missing or non-numeric tag throws
      // here.
      int page = ((Number)webView.getTag()).intValue();
      
      // Out-of-range pages and orientation mismatches fall through so the completion callback
      // still runs exactly once.
      if (page >= 0 && page < dataSource.numberOfPages() && interfaceOrientationMatchesOrientation(orientation))
        scheduled = scheduleSnapshotForPageNumber(page, webView, orientation, progress, completion);
      }
    
    if (!scheduled)
      completion.run(webView);
    }
  
  public boolean hasSnapshotsForPageNumber(int page, int orientation)
    {
    // Has this page been snapshotted?
    String variant = String.format("%d", orientation);
    // Variant key is just the orientation number, e.g. "2"; imageStore must be non-null.
    return imageStore.hasImageForPageNumber(page, variant);
    }

  public Bitmap snapshotForPaneNumber(int pane, int orientation, int options)
    {
    String variant = String.format("%d", orientation);
    return imageStore.imageForPageNumber(pane, variant, options);
    }
  
  public void resetPageNumber(int page) 
    {
    // No-op for SinglePaneLayout as widths remain unchanged.
    }
  
  public void resetAllPages()
    {
    // No-op for SinglePaneLayout as widths remain unchanged.
    }

  // Additional Properties
  public int paneFromFragment(String fragment, WebView webView, Size size, int orientation)
    {
    // Fragments are not supported
    return -1;
    }

  public float fractionalPageFromPane(float pane, int orientation)
    {
    return pane;
    }

  // State Restoration
  public Object persistentStateForPaneNumber(int pane, int orientation)
    {
    // The pane number alone is enough to restore position because panes never change width here.
    return new Integer(pane);
    }
  
  public int paneFromPersistentState(Object state, int orientation)
    {
    return ((Number)state).intValue();
    }
  
  // Properties for DocumentViewController
  public int offsetForPaneNumber(int pane, int orientation)
    {
    return 0;
    }
  
  public int widthForPageNumber(int page, int orientation)
    {
    // Every page is exactly one pane wide, so callers never see multi-pane pages.
    return 1;
    }
  
  public boolean canChangeWidth()
    {
    return false;
    }
  
  public boolean isVerticalLayout()
    {
    return false;
    }
  
  // Snapshot Routines
  private boolean scheduleSnapshotForPageNumber(int page, WebView webView, int orientation, final SnapshotProgressCallback progress, final SnapshotCompletionCallback completion)
    {
    boolean scheduled = true;
    boolean needToTakeSnapshot = true;      

    // Has this page already been snapshotted?
    String variant = String.format("%d", orientation);
    // Already-saved pages end the chain at once, letting the caller run completion.
    needToTakeSnapshot = !imageStore.hasImageForPageNumber(page, variant);
          
    // If we need to take a snapshot, schedule this page to be snapshotted
    if (needToTakeSnapshot)
      {
      // Offset is always 0 since a page has only one pane to capture.
      progress.run(0, false);

      ArrayList parms = new ArrayList(Arrays.asList(webView, orientation, page, progress, completion));
      // Dispatch looks the method up by this name string, so renaming takeSnapshotWithParms breaks
      // the chain silently; delay 0 defers capture to a later pass of the dispatch queue.
      Dispatch.performSelectorAfterDelay(this, "takeSnapshotWithParms", parms, 0);
      }
    else
      scheduled = false;
    
    return scheduled;
    }
      
  private void takeSnapshotWithParms(ArrayList parms)
    {
    WebView webView = (WebView)parms.get(0);
    int orientation = ((Number)parms.get(1)).intValue();
    int page = ((Number)parms.get(2)).intValue();
    SnapshotProgressCallback progress = (SnapshotProgressCallback)parms.get(3);
    SnapshotCompletionCallback completion = (SnapshotCompletionCallback)parms.get(4);
    boolean scheduled = false;
    
    // Check webview is still displaying the same page and orientation
    int inflightPageNumber = ((Number)webView.getTag()).intValue();
    // The tag is re-read because the view may have been reused for another page while the call was
    // queued.
    if (inflightPageNumber == page && interfaceOrientationMatchesOrientation(orientation))
      {
      Bitmap snapShot = webView.getImageFromView();
      String variant = String.format("%d", orientation);
      imageStore.saveImage(snapShot, page, variant);
      
      // Rescheduling now finds the saved image and returns false, so completion runs immediately
      // after this.
      progress.run(0, true);      

      // Check whether this page still needs a snapshot
      scheduled = scheduleSnapshotForPageNumber(page, webView, orientation, progress, completion);
      }
    
    if (!scheduled)
      completion.run(webView);
    }
      
  private boolean interfaceOrientationMatchesOrientation(int orientation)
    {
    int interfaceOrientation = Application.orientation();
    // True when Application.orientation() is portrait and the argument is landscape, or the
    // reverse, or when the interface reports square.
    return (interfaceOrientation == Configuration.ORIENTATION_PORTRAIT && orientation == Configuration.ORIENTATION_LANDSCAPE) || 
           (interfaceOrientation == Configuration.ORIENTATION_LANDSCAPE && orientation == Configuration.ORIENTATION_PORTRAIT) || 
           interfaceOrientation == Configuration.ORIENTATION_SQUARE;
    }
  }
