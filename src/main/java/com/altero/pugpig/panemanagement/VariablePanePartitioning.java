/*
 * Lets one document page span several screen-wide panes, measuring each page's content width in
 * panes from its web view and keeping a separate width table for each orientation. Widths live in
 * page arrays, and flat pane arrays of (page, offset) pairs are rebuilt from them whenever a width
 * changes, so pane numbers shift as pages are measured; every width change is also written to a
 * cache file that setDataSource reloads. layoutWebView measures or applies a width, displayWebView
 * places the view and scrolls it to the pane's offset, and the snapshot routines capture each pane
 * of a page in turn through deferred Dispatch calls. Orientation 2 selects the portrait tables and
 * any other value the landscape ones.
 */
package com.altero.pugpig.panemanagement;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class VariablePanePartitioning implements DocumentPaneManagement
  {
  protected DocumentDataSource dataSource;
  protected DocumentImageStore imageStore;
  /**
   * File holding both width tables; when null, widths are neither saved nor loaded.
   */
  protected String cachePath;
  protected int numberOfPages;
  /**
   * Indexed by page: width in panes (0 means not yet measured) and the index of the page's first
   * pane.
   */
  protected DocumentPageReference portraitPages[];
  protected DocumentPageReference landscapePages[];
  /**
   * Indexed by pane: the owning page and the pane's offset within it; length equals the matching
   * pane count.
   */
  protected DocumentPaneReference portraitPanes[];
  protected DocumentPaneReference landscapePanes[];
  protected int portraitPaneCount;
  protected int landscapePaneCount;
  /**
   * Seconds to wait before each pane capture; it stays 0 unless setSnapshotDelayTime is called.
   */
  protected float snapshotDelayTime;

  // Init
  public Object init()
    {
    return this;
    }

  public Object initWithPath(String path)
    {
    if (this != null)
      {
      // Relative paths become a "pagewidths-" file in the caches directory, absolute paths are
      // used as given.
      if (!path.startsWith("/"))
        setCachePath(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), String.format("pagewidths-%s", path)));
      else
        setCachePath(path);
      }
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
    // Setting the same source again is ignored, so widths already measured are not thrown away.
    if (dataSource != newDataSource)
      {
      dataSource = newDataSource;
      setNumberOfPages(dataSource != null ? dataSource.numberOfPages() : 0);
      // Rebuilds both tables from scratch and reloads cached widths, which are accepted only if
      // their page count matches.
      resetAllWidthsAndReload(true);
      }
    }

  public DocumentDataSource dataSource()
    {
    return dataSource;
    }
  
  private void setNumberOfPages(int newNumberOfPages)
    {
    numberOfPages = newNumberOfPages;
    }
  
  private int numberOfPages()
    {
    return numberOfPages;
    }

  private void setCachePath(String newCachePath)
    {
    cachePath = newCachePath;
    }

  private String cachePath()
    {
    return cachePath;
    }
  
  private void setPortraitPages(DocumentPageReference[] newPortraitPages)
    {
    portraitPages = newPortraitPages;
    }
  
  private DocumentPageReference[] portraitPages()
    {
    return portraitPages;
    }

  private void setLandscapePages(DocumentPageReference[] newLandscapePages)
    {
    landscapePages = newLandscapePages;
    }
  
  private DocumentPageReference[] landscapePages()
    {
    return landscapePages;
    }

  private void setPortraitPanes(DocumentPaneReference[] newPortraitPanes)
    {
    portraitPanes = newPortraitPanes;
    }
  
  private DocumentPaneReference[] portraitPanes()
    {
    return portraitPanes;
    }

  private void setLandscapePanes(DocumentPaneReference[] newLandscapePanes)
    {
    landscapePanes = newLandscapePanes;
    }
  
  private DocumentPaneReference[] landscapePanes()
    {
    return landscapePanes;
    }

  private void setPortraitPaneCount(int newPortraitPaneCount)
    {
    portraitPaneCount = newPortraitPaneCount;
    }
  
  private int portraitPaneCount()
    {
    return portraitPaneCount;
    }

  private void setLandscapePaneCount(int newLandscapePaneCount)
    {
    landscapePaneCount = newLandscapePaneCount;
    }
  
  private int landscapePaneCount()
    {
    return landscapePaneCount;
    }

  private void setSnapshotDelayTime(float newSnapshotDelayTime)
    {
    snapshotDelayTime = newSnapshotDelayTime;
    }
  
  private float snapshotDelayTime()
    {
    return snapshotDelayTime;
    }
  
  // Scrollbar Accounting
  public int numberOfPanesInOrientation(int orientation)
    {
    return orientation == 2 ? portraitPaneCount : landscapePaneCount;
    }

  public int pageForPaneNumber(int pane, int orientation)
    {
    // No bounds check: pane must be below numberOfPanesInOrientation for the same orientation.
    return orientation == 2 ? portraitPanes[pane].page : landscapePanes[pane].page;
    }

  public int paneForPageNumber(int page, int orientation)
    {
    return orientation == 2 ? portraitPages[page].pane : landscapePages[page].pane;
    }
  public boolean canScrollPageNumber(int page, int orientation)
    {
    // Only pages that fit in a single pane report true.
    return widthForPageNumber(page, orientation) <= 1;
    }
  
  // Layout
  public boolean layoutWebView(WebView webView, Size size, int orientation)
    {
    int page = ((Number)webView.getTag()).intValue();
    boolean result = false;

    // Tag must hold the page number; pages outside the document leave the view untouched and
    // return false.
    if (numberOfPages != 0 && page >= 0 && page < numberOfPages)
      {
      // Widths already known, or a zero-width size, reapply the stored width (at least 1) without
      // measuring.
      if (size.width == 0 || isWidthSetForPageNumber(page, orientation))
        {
        int width = widthForPageNumber(page, orientation);

        // Set the optimal contentWidth
        setContentWidth(width, webView);
        }
      else if (webView.getWidth() == size.width)
        {
        // Removing the width div can move the scroll position, so it is put back afterwards.
        Point saveOffset = webView.contentOffset();

        // Remove the width div so the natural content width can be measured
        setContentWidth(-1, webView); 
        String js = "document.body.scrollWidth/window.innerWidth";
        // Rounds up to whole panes, e.g. scrollWidth 2500 over innerWidth 1024 gives 2.44, so
        // width 3.
        int width = (int)Math.ceil(StringUtils.stringFloatValue(webView.stringByEvaluatingJavaScriptFromString(js)));
        // Stores the width, rewrites the cache file and renumbers the panes of this orientation.
        setWidth(width, page, orientation);
        setContentWidth(width, webView);
        // True tells the caller a new width was measured and pane numbering may have changed.
        result = true;

        webView.setContentOffset(saveOffset);
        }
      }

    return result;
    }

  public void displayWebView(WebView webView, int pane, Size size, int orientation)
    {
    int x = 0;
    int y = 0;
    
    if (isVerticalLayout())
      {
      x = pageForPaneNumber(pane, orientation);
      y = offsetForPaneNumber(pane, orientation);
      }
    else
      x = pane;
    
    // Frame x is pane times view width, e.g. pane 7 at width 768 lands at 5376.
    ViewUtils.setViewFrame(webView, new Rect(x * size.width, y * size.height, size.width, size.height));
    
    // Scroll to offset for this pane
    int offset = offsetForPaneNumber(pane, orientation);
    // Inside a multi-pane page the content is scrolled by offset times view width, so pane 7 at
    // offset 2 shows the third screen of its page.
    scrollToOffset(offset, webView, size, orientation);
    }

  // Snapshots
  public boolean canTakeForegroundSnapshots()
    {
    // Capture scrolls the live view pane by pane, unlike SinglePanePartitioning.
    return false;
    }

  public void takeSnapshotsForWebView(WebView webView, Size size, int orientation, SnapshotProgressCallback progress, SnapshotCompletionCallback completion)
    {
    boolean scheduled = false;
    
    int page = ((Number)webView.getTag()).intValue();
    
    // Any check failing still ends with completion, so callers always get exactly one callback.
    if (page >= 0 && page < numberOfPages && interfaceOrientationMatchesOrientation(orientation))
      scheduled = scheduleSnapshotsForPageNumber(page, webView, size, orientation, progress, completion);
    
    if (!scheduled)
      completion.run(webView);
    }

  public boolean hasSnapshotsForPageNumber(int page, int orientation)
    {
    int width = widthForPageNumber(page, orientation);

    // Has this page been snapshotted?
    String variant = variantFromOrientation(orientation, width - 1);
    return imageStore.hasImageForPageNumber(page, variant);
    }
  
  public Bitmap snapshotForPaneNumber(int pane, int orientation, int options)
    {
    int page = pageForPaneNumber(pane, orientation);
    int offset = offsetForPaneNumber(pane, orientation);

    // Offset 0 shares the plain orientation key, so pages of width 1 use the same variants as
    // SinglePanePartitioning.
    String variant = variantFromOrientation(orientation, offset);
    return imageStore.imageForPageNumber(page, variant, options);
    }

  public void resetPageNumber(int page)  // Reset the widths of the specified page
    {
    // Zeroes both tables; orientation 1 reaches the landscape table because any value other than 2
    // selects it, and each changed width is saved and renumbered.
    setWidth(0, page, 1);
    setWidth(0, page, 2);
    }
  
  public void resetAllPages() // Reset the cache
    {
    resetAllWidthsAndReload(false);
    // Writes the zeroed widths so a later reload does not bring the old measurements back.
    saveWidthsToDiskCache(); // Re-save empty widths to disk
    }
  
  // Additional Properties
  public int paneFromFragment(String fragment, WebView webView, Size size, int orientation)
    {
    int pane = -1;
    
    int page = ((Number)webView.getTag()).intValue();
    
    // Fragments resolve only after the page width has been measured; otherwise the result is -1.
    if (page >= 0 && page < numberOfPages && isWidthSetForPageNumber(page, orientation))
      {
      // The script yields the element's left edge in view widths, or -1 when no element has that
      // id; the fragment is escaped for the single-quoted literal.
      String js = String.format("var el = document.getElementById('%s'); el == null ? - 1 : ((el.getBoundingClientRect().left + document.body.scrollLeft) / window.innerWidth)", escapeJavaScriptString(fragment));
      int offset = (int)Math.floor(StringUtils.stringFloatValue(webView.stringByEvaluatingJavaScriptFromString(js)));

      // Floors the position to a pane, e.g. 2.3 becomes offset 2, and drops positions beyond the
      // page's width.
      if (offset >= 0 && offset < widthForPageNumber(page, orientation))
        pane = paneForPageNumber(page, orientation) + offset;
      } 
    return pane;
    }
  
  public float fractionalPageFromPane(float pane, int orientation)
    {
    // Negative panes are returned as they are.
    if (!(pane < 0))
      {
      int ipane = (int)pane;
      int page;
      int offset;
      int width;
      
      if (orientation == 2)
        {
        page = portraitPanes[ipane].page;
        offset = portraitPanes[ipane].offset;
        width = Math.max(portraitPages[page].width, 1);
        }
      else
        {
        page = landscapePanes[ipane].page;
        offset = landscapePanes[ipane].offset;
        width = Math.max(landscapePages[page].width, 1);
        }
      
      // Only the last pane of a page carries its fraction onward: pane 9.4 at offset 2 of page 5
      // (width 3) gives 5.4, any earlier offset gives 5.0.
      if (offset == width - 1)
        pane = (float)page + (pane - ipane);
      else
        pane = (float)page;
      }

    return pane;
    }

  // State Restoration
  public Object persistentStateForPaneNumber(int pane, int orientation)
    {
    Dictionary dicState;
    // An empty document has no pane tables to read, so no state is saved.
    if (numberOfPages == 0)
      dicState = null;
    else
      {
      int page = pageForPaneNumber(pane, orientation);
      int offset = offsetForPaneNumber(pane, orientation);
      int width = widthForPageNumber(page, orientation);

      dicState = new Dictionary();
      dicState.setInteger(page, "page");
      dicState.setInteger(offset, "offset");
      // Width is kept so the offset can be rescaled if the page measures differently after
      // restore.
      dicState.setInteger(width, "width");
      }
    return dicState;
    }
  
  public int paneFromPersistentState(Object state, int orientation)
    {
    // Expects the Dictionary built by persistentStateForPaneNumber; any other type throws.
    Dictionary dicstate = (Dictionary)state;

    int page = dicstate.integerForKey("page");
    int offset = dicstate.integerForKey("offset");
    int width = dicstate.integerForKey("width");

    int newOffset = 0;

    if (width > 1)
      {
      // Keeps the relative position within the page: offset 2 of width 5 is 0.5, and with a new
      // width of 3 becomes floor(0.5 * 2 + 0.5) = 1.
      float fractionalPos = (float)offset / (float)(width - 1);

      int newWidth = widthForPageNumber(page, orientation);

      newOffset = (int)Math.floor(fractionalPos * (float)(newWidth - 1) + 0.5f);    
      }

    // Widths of 0 or 1 restore to the page's first pane.
    return paneForPageNumber(page, orientation) + newOffset;
    }

  // Properties for DocumentViewController
  public int offsetForPaneNumber(int pane, int orientation)
    {
    return orientation == 2 ? portraitPanes[pane].offset : landscapePanes[pane].offset; 
    }
  
  public boolean canChangeWidth()
    {
    return true;
    }

  public int widthForPageNumber(int page, int orientation)
    {
    // Unmeasured pages (width 0) count as one pane.
    return orientation == 2 ? Math.max(portraitPages[page].width, 1) : Math.max(landscapePages[page].width, 1);
    }

  public boolean isVerticalLayout()
    {
    return false;
    }
  
  // Width Cache Management
  public boolean isWidthSetForPageNumber(int page, int orientation)
    {
    boolean result = true;
    
    if (orientation == 2)
      {
      // Width 0 or below means the page has not been measured yet.
      if (portraitPages[page].width <= 0)
        result = false;
      }
    else
      if (landscapePages[page].width <= 0)
        result = false;
    return result;
    }
  
  public void setWidth(int panes, int page, int orientation)
    {
    // Remember the new width
    DocumentPageReference[] pages;
    
    if (orientation == 2)
      pages = portraitPages;
    else
      pages = landscapePages;
    
    // Unchanged widths skip the disk write and the pane rebuild.
    if (pages[page].width != panes)
      {
      pages[page].width = panes;
      
      // Save the new widths to disk
      saveWidthsToDiskCache();
    
      // Update orientation panes
      if (orientation == 2)
        {
        if (portraitPanes != null)
          portraitPanes = null;
        
        // Only the changed orientation is renumbered; the other table keeps its panes.
        portraitPaneCount = countPanesForPages(pages);
        portraitPanes = createPanesFromPages(pages, portraitPaneCount);
        }
      else
        {
        if (landscapePanes != null)
          landscapePanes = null;
        
        landscapePaneCount = countPanesForPages(pages);
        landscapePanes = createPanesFromPages(pages, landscapePaneCount);
        }
      }
    }
  
  // Width Cache Management Routines
  private DocumentPageReference[] createPages()
    {
    // The loop below writes into each element, so it relies on newInstance filling the array with
    // objects.
    DocumentPageReference[] pages = (DocumentPageReference[])ArrayUtils.newInstance(DocumentPageReference.class, numberOfPages);
    
    for (int i = 0; i < numberOfPages; ++i)
      {
      // Placeholder numbering; createPanesFromPages sets the real first-pane index.
      pages[i].pane = i;
      pages[i].width = 0;
      }
    
    return pages;
    }
  
  private int countPanesForPages(DocumentPageReference[] pages)
    {
    int paneCount = 0;
    for (int page = 0; page < numberOfPages; ++page)
      paneCount += Math.max(pages[page].width, 1);
    return paneCount;
    }
  
  private DocumentPaneReference[] createPanesFromPages(DocumentPageReference[] pages, int paneCount)
    {
    DocumentPaneReference[] panes = (DocumentPaneReference[])ArrayUtils.newInstance(DocumentPaneReference.class, paneCount);
    int pane = 0;
    for (int page = 0; page < numberOfPages; ++page)
      {
      // Also writes each page's first pane back into the page table, e.g. widths [0, 3, 1] give
      // first panes 0, 1 and 4.
      pages[page].pane = pane;
      int width = Math.max(pages[page].width, 1);
      for (int offset = 0; offset < width; ++offset)
        {
        panes[pane].page = page;
        panes[pane].offset = offset;
        ++pane;
        }
      }
    return panes;
    }
  
  private void resetAllWidthsAndReload(boolean reload)
    {
    if (portraitPages != null)
      portraitPages = null;
    if (landscapePages != null)
      landscapePages = null;

    // Create new page widths
    setPortraitPages(createPages());
    setLandscapePages(createPages());
    
    // Load saved page widths from disk
    if (reload)
      loadWidthsFromDiskCache();
    
    // Clear the old panes
    if (portraitPanes != null)
      portraitPanes = null;
    if (landscapePanes != null)
      landscapePanes = null;

    // Count the number of panes
    setPortraitPaneCount(countPanesForPages(portraitPages));
    setLandscapePaneCount(countPanesForPages(landscapePages));
    
    // Create the panes
    setPortraitPanes(createPanesFromPages(portraitPages, portraitPaneCount));
    setLandscapePanes(createPanesFromPages(landscapePages, landscapePaneCount));
    
    }

  private void saveWidthsToDiskCache()
    {
    if (cachePath != null)
      {
      // File layout: all portrait widths, then all landscape widths, 4 bytes each, e.g. 3 pages
      // take 24 bytes.
      int [] widths = new int[numberOfPages * 2];
      
      int i;
      for (i = 0; i < numberOfPages; ++i)
        widths[i] = portraitPages[i].width;
      for (i = 0; i < numberOfPages; ++i)
        widths[numberOfPages + i] = landscapePages[i].width;
      
      byte[] widthData = DataUtils.dataWithBytes(widths, numberOfPages * 2 * 4);
      DataUtils.writeToFile(widthData, cachePath);
      }
    }
      
  private void loadWidthsFromDiskCache()
    {
    if (cachePath != null)
      {
      byte[] widthData = DataUtils.dataWithContentsOfFile(cachePath);
      
      if (widthData != null)
        {
        int wcount = widthData.length / 2 / 4;
        // A file written for a different page count is ignored and every width stays 0.
        if (wcount == numberOfPages)
          {
          int[] widths = DataUtils.intArrayFromData(widthData);
          
          int i;
          for (i = 0; i < numberOfPages; ++i)
            portraitPages[i].width = widths[i];
          for (i = 0; i < numberOfPages; ++i)
            landscapePages[i].width = widths[numberOfPages+i];
          }
        }
      }
    }
  
  // Snapshot Routines
  private String variantFromOrientation(int orientation, int offset)
    {
    // Offset 0 gives "2", offset 3 gives "2-3".
    return offset != 0 ? String.format("%d-%d", orientation, offset) : String.format("%d", orientation);
    }
  
  private boolean scheduleSnapshotsForPageNumber(int page, WebView webView, Size size, int orientation, final SnapshotProgressCallback progress, final SnapshotCompletionCallback completion)
    {
    boolean scheduled = true;
    boolean needToTakeSnapshot = true;      
    int width = widthForPageNumber(page, orientation);
      
    // Search for the next pane to snapshot in this page
    for (int offset = 0; offset < width; ++offset)
      {
      // Has this pane already been snapshotted?
      String variant = variantFromOrientation(orientation, offset);
      needToTakeSnapshot = !imageStore.hasImageForPageNumber(page, variant);
            
      // If we need to take a snapshot, schedule this pane to be snapshotted
      if (needToTakeSnapshot)
        {
        // Progress gets the pane offset and false before capture; the matching true call follows
        // once the image is saved.
        progress.run(offset, false);
              
        ArrayList parms = new ArrayList(Arrays.asList(webView, size, orientation, page, offset, progress, completion));
        // Dispatch finds the method by this name, so it must stay in step with
        // takeSnapshotWithParms; the argument order must match the reads there.
        Dispatch.performSelectorAfterDelay(this, "takeSnapshotWithParms", parms, snapshotDelayTime);

        return scheduled;
        }
      }
          
    // Every pane already has an image, so the caller runs completion.
    scheduled = false;
    return scheduled;
    }
      
  private void takeSnapshotWithParms(ArrayList parms)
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
    // Skips capture if the view now shows another page or the orientation test fails, ending the
    // chain with completion.
    if (inflightPageNumber == page && interfaceOrientationMatchesOrientation(orientation))
      {
      // Remember where the page was scrolled to
      Point saveOffset = webView.contentOffset();
          
      // Scroll webview to the pane and take snapshot
      scrollToOffset(offset, webView, size, orientation);
      // Captures one view-sized rectangle at the pane's horizontal position in the content.
      Bitmap snapShot = webView.getImageFromViewInRect(new Rect(offset * size.width, 0, size.width, size.height));

      // Restore the previous contentOffset
      webView.setContentOffset(saveOffset);

      // Save the snapshot
      String variant = variantFromOrientation(orientation, offset);
      imageStore.saveImage(snapShot, page, variant);
      
      progress.run(offset, true);
            
      // Check whether we need to schedule another pane to snapshot
      scheduled = scheduleSnapshotsForPageNumber(page, webView, size, orientation, progress, completion);
      }
    
    if (!scheduled)
      completion.run(webView);
    }
    
  // Content Layout
  private void scrollToOffset(int offset, WebView webView, Size size, int orientation)
    {
    webView.setContentOffset(new Point(offset * size.width, 0));
    }
  
  private void setContentWidth(int paneCount, WebView webView)
    {
    // The old width div is always removed first, so paneCount -1 leaves only the page's natural
    // width.
    String js = "var div = document.getElementById('KGContentWidth'); if (div) document.body.removeChild(div); true;";
    
    if (paneCount != -1)
      {
      // Transparent 1px-high div set to paneCount view widths, forcing the body to scroll that
      // wide.
      String style = String.format("'position:absolute;top:0;left:0;height:1px;margin:0;padding:0;width:' + (%d * window.innerWidth) + 'px;background-color:transparent;'", paneCount);
      js = String.format("%s div = document.createElement('div'); div.id='KGContentWidth'; div.setAttribute('style',%s); document.body.appendChild(div); true;", js, style);
      }
    
    webView.stringByEvaluatingJavaScriptFromString(js);
    }

  // Escapes a value for use inside a single-quoted JavaScript string literal
  private static String escapeJavaScriptString(String value)
    {
    // Null passes through and String.format then writes the text "null" into the script.
    if (value == null)
      return null;
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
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
