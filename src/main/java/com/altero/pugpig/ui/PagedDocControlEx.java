/*
 * Extends the paged document control with font scaling, an image-viewer hook on figures, page
 * refresh after document updates, and search-term highlighting. Font size and highlights are
 * applied in two ways: injected into a page's HTML as it loads, through actions registered with
 * addActionForControlEvents, and, for the page already on screen, by running JavaScript in its web
 * view. The refresh methods take a bit mask: 1 reloads the current page, 2 drops cached page
 * images, 4 resets pane layout, and 0 means all three. Highlights added with addHighlightString
 * wait in a list until the next foreground load, are wrapped in mark tags there, and the list is
 * then cleared; later calls find, scroll to, move to or recolor them by the class name
 * kgHLID<id>-<occurrence>.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.MarkupSearcher;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagedDocControlEx extends PagedDocControl
{
    /**
     * Matches the opening body tag with any attributes, in any case; setFontSizeOnLoad inserts its
     * script right after the match end, so the script is the first thing inside the body.
     */
    private static final Pattern bodyInsertRegEx = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    
    /**
     * Scale factor passed to the font script, where 1 is normal size; 0 means unset, and then no
     * script is injected or run.
     */
    protected float fontSize;
    protected String fontSizeScriptString;
    protected boolean imageViewing;
    protected boolean internalMonitorPageUpdates;
    /**
     * Pending Highlight objects for the next foreground page load; addHighlightingOnLoad sets this
     * back to null once it has marked them up.
     */
    protected ArrayList highlights;
    
    public PagedDocControlEx(Context context)
    {
        super(context);
    }
    
    public PagedDocControlEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagedDocControlEx(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Only a changed value is pushed to the visible page and triggers a refresh, but the load hook
     * is registered on every nonzero call, so pages loaded later also get the size.
     */
    public void setFontSize(float fontSize)
    {
    	if (fontSize != fontSize())
        {
            this.fontSize = fontSize;
            WebView activeWebView = (WebView) currentPageView();
            if (activeWebView != null && !isWebViewHidden(activeWebView))
            {
                setFontSize(fontSize, activeWebView);
            }
            // 6 is 2|4: drops cached page images and resets pane layout without reloading the
            // current page, because the script above has already resized its text.
            refreshAllPagesWithOptions(6);
        }
        
        if (fontSize != 0)
        {
            registerFontSizeLoadEvent();
        }
    }
    
    public float fontSize()
    {
        return fontSize;
    }
    
    public void setFontSizeScriptString(String scriptString)
    {
        this.fontSizeScriptString = scriptString;
    }
    
    /**
     * The script goes through String.format with the size, so a custom script needs one float
     * specifier and must write literal percent signs as %%; for example, the default at 1.5
     * produces "(1.500000*100) + '%'", which sets the root font size to 150%.
     */
    public String fontSizeScriptString()
    {
        String script = this.fontSizeScriptString;
        if (script == null)
        {
            script = "document.documentElement.style.fontSize = (%f*100) + '%%';";
        }
        return script;
    }
    
    /**
     * Turning the feature off only clears the flag: the load action stays registered, but
     * enableImageViewingForWebView does nothing while the flag is false.
     */
    public void setImageViewingEnabled(boolean imageViewingEnabled)
    {
        if (imageViewingEnabled != isImageViewingEnabled())
        {
            this.imageViewing = imageViewingEnabled;
            if (imageViewingEnabled)
            {
                addActionForControlEvents(this,
                        "enableImageViewingForWebView",
                        EventPageDidLoad);
                View pageView = currentPageView();
                if (pageView != null
                        && WebView.class.isAssignableFrom(pageView.getClass()))
                {
                    enableImageViewingForWebView((WebView) pageView);
                }
            }
        }
        
    }
    public boolean isImageViewingEnabled()
    {
        return imageViewing;
    }
    
    /**
     * The flag check stops the control from being added as an observer twice or removed when it
     * was never added; while subscribed, pageUpdateNotification refreshes each page the document
     * reports as updated.
     */
    public void setMonitorPageUpdates(boolean monitorPageUpdates)
    {
        if (monitorPageUpdates() != monitorPageUpdates)
        {
            if (monitorPageUpdates)
            {
                internalMonitorPageUpdates = true;
                NotificationCenter.addObserver(this, "pageUpdateNotification",
                        Document.PageUpdateNotification, null);
            }
            else
            {
                internalMonitorPageUpdates = false;
                NotificationCenter.removeObserver(this,
                        Document.PageUpdateNotification, null);
            }
        }
    }
    public boolean monitorPageUpdates()
    {
        return this.internalMonitorPageUpdates;
    }

    /**
     * Compares references and stores the list itself, so later changes by the caller show up in
     * the next load.
     */
    public void setHighlights(ArrayList highlights)
    {
        if (highlights() != highlights)
        {
            this.highlights = highlights;
        }
    }
    
    public ArrayList highlights()
    {
        return this.highlights;
    }
    
    public void cycleFontSizeFrom(float min, float max, float delta)
    {
        this.cycleFontSizeFrom(min, max, delta, false);
    }
    /**
     * A size of 0 counts as min before the step, so the first cycle gives min+delta. For example,
     * with min 0.8, max 1.6 and delta 0.2, a size of 1.6 becomes 1.8, which is above max, so it
     * wraps to 0.8, or stays at 1.6 when bounce is true.
     */
    public void cycleFontSizeFrom(float min, float max, float delta, boolean bounce)
    {
        float fontSize = fontSize();
        if (fontSize == 0)
        {
            fontSize = min;
        }
        fontSize += delta;
        if (fontSize < min)
        {
            if (bounce) {fontSize = min;}
            else {fontSize = max;}
        }
        if (fontSize > max)
        {
            if (bounce) {fontSize = max;}
            else {fontSize = min;}
        }
        setFontSize(fontSize);
    }
    
    /**
     * Stored under the key "fontSize", which initFontSizeFromUserDefaults reads; synchronize
     * writes the value out.
     */
    public void saveFontSizeToUserDefaults()
    {
        UserDefaults defaults = new UserDefaults();
        defaults.setFloat(fontSize(), "fontSize");
        defaults.synchronize();
    }
    
    public void initFontSizeFromUserDefaults()
    {
    	float fontSize = new UserDefaults().floatForKey("fontSize");
        // A stored 0 would mean unset, so it is replaced with 1, the normal scale, and that value
        // is always applied through setFontSize.
        if (fontSize == 0) {fontSize = 1;}
        setFontSize(fontSize);
    }
    
    /**
     * Refreshes one page with the same option bits as refreshAllPagesWithOptions. Only the current
     * page's web view is refreshed; for any other page only the snapshotter is restarted, so its
     * image can be rebuilt.
     */
    public void refreshPageNumber(int pageNumber, int options)
    {
        if (options == 0)
        {
            // 0 means everything: 7 is reload (1), images (2) and layout (4).
            options = 7;
        }
        if (!paneManager.canChangeWidth())
        {
            // Layout resets are dropped when the pane manager cannot change page widths.
            options &= ~4;
        }
        
        // Saved before any reset, because the layout changes below can move the scroll offset.
        Object pos = savePosition();
        
        if ((options & 4) != 0)
        {
            paneManager().resetPageNumber(pageNumber);
        }
        if ((options & 2) != 0)
        {
            imageStore().removeImagesForPageNumber(pageNumber);
        }
        
        // Dropping images or resetting layout both make existing snapshots stale, so the
        // snapshotter is paused while the caches change.
        boolean refreshingImages = ((options & 6) != 0);
        if (refreshingImages)
        {
            pauseSnapshotter();
        }
        
        if (dataSource() != null)
        {
            if (pageNumber == pageNumber())
            {
                refreshMainWebViewWithOptions(options);
            }
            else
            {
                if (refreshingImages)
                {
                    runSnapshotter();
                }
            }
            
            if ((options & 4) != 0)
            {
                refreshContentSize();
                // A page before the current one changes the offsets of the pages after it, so the
                // saved position is restored; a later page does not affect the current position.
                if (pageNumber < this.pageNumber) {restorePosition(pos);}
            }
        }
    }

    /**
     * Same steps as refreshPageNumber for every page, but here the main web view is always
     * refreshed, the snapshotter is always resumed after image work, and the position is restored
     * after any layout reset.
     */
    public void refreshAllPagesWithOptions(int options)
    {
        
        if (options == 0)
        {
            options = 7;
        }
        if (!paneManager.canChangeWidth())
        {
            options &= ~4;
        }
        
        Object pos = savePosition();
        
        if ((options & 4) != 0)
        {
            paneManager().resetAllPages();
        }
        if ((options & 2) != 0)
        {
            imageStore().removeAllImages();
        }
        
        boolean refreshingImages = ((options & 6) != 0);
        if (refreshingImages)
        {
            pauseSnapshotter();
        }
        
        if (dataSource() != null)
        {
            refreshMainWebViewWithOptions(options);
            if (refreshingImages)
            {
                runSnapshotter();
            }
            if ((options & 4) != 0)
            {
                refreshContentSize();
                restorePosition(pos);
            }
        }
    }    
    
    // *** PRIVATE METHODS

    private void registerFontSizeLoadEvent()
    {
        addActionForControlEvents(this,
                "setFontSizeOnLoad",
                EventLoadForeground | EventLoadBackground);
    }
    
    /**
     * Receives the page HTML before it is loaded; if the text has no body tag, or the size is 0,
     * the buffer is left as it is.
     */
    private void setFontSizeOnLoad(StringBuilder buffer)
    {
        float fontSize = fontSize();
        if (fontSize != 0)
        {
            Matcher insertMatch = bodyInsertRegEx.matcher(buffer);
            if (insertMatch.find())
            {
                // Locale.US keeps the decimal point as '.', which JavaScript needs; some locales
                // would use a comma.
                String script = String.format(Locale.US, fontSizeScriptString(), fontSize);
                buffer.insert(insertMatch.end(), String.format("<script>%s</script>", script));
            }
        }
    }
    
    /**
     * Applies the size to a page that is already loaded, with the same script and locale as the
     * load-time injection.
     */
    private void setFontSize(float fontSize, WebView webView)
    {
        if (fontSize != 0)
        {
            String script = String.format(Locale.US, fontSizeScriptString(), fontSize);
            webView.evaluateJavaScriptFromString(script, null);
        }
    }
    
    /**
     * Bit 1, a full reload of the current page, takes priority; otherwise bit 4 re-lays out the
     * existing web view at the control's current size without reloading it.
     */
    private void refreshMainWebViewWithOptions(int options)
    {
        if ((options & 1) != 0)
        {
            refreshCurrentPage();
        }
        else if ((options & 4) != 0)
        {
            WebView webView = (WebView) currentPageView();
            Number pNum = (Number) webView.getTag();
            // A web view whose tag is -1 is skipped, so it is not laid out and the event is not
            // sent.
            if (pNum.intValue() != -1)
            {
                Size newSize = new Size(getWidth(), getHeight());
                int orientation = orientationForSize(newSize);
                
                paneManager().layoutWebView(webView, newSize, orientation);
                sendActionsForControlEvents(67108864);
            }
        }
    }
    
    private void enableImageViewingForWebView(WebView webView)
    {
        // The action runs on every page load, so this check limits the script to the page being
        // shown, and only while image viewing is on.
        if (webView == this.currentPageView)
        {
            if (isImageViewingEnabled())
            {
            	// Makes each figure containing images open the image viewer on click or pinch
                String js =
                    "var figs = document.querySelectorAll('figure');"
                    + " for (var i = 0; i < figs.length; i++) { var fig = figs[i]; var figImages = fig.getElementsByTagName('img');"
                    + " if (figImages.length) {"
                    + " var figId = fig.id;"
                    + "  if (figId == '') {"
                    + "    figId = 'pugpigFigure'+i;"
                    + "    fig.setAttribute('id',figId);"
                    + "  }"
                    + "  if (fig.getAttribute('data-image-nozoom') == null) {"
                    + "    function openImage(id) {"
                    + "      var iframe = document.createElement('IFRAME');"
                    + "      iframe.setAttribute('style', 'width:0px;height:0px;');"
                    + "      iframe.setAttribute('src', 'pugpig://onImageClick/'+id);"
                    + "      document.documentElement.appendChild(iframe);"
                    + "      iframe.parentNode.removeChild(iframe);"
                    + "      iframe = null;"
                    + "    }"
                    + "    fig.addEventListener('gesturechange', function(e) {"
                    + "      e.preventDefault();"
                    + "      if (e.scale > 1.2) openImage(this.id);"
                    + "    }, true);"
                    + "    fig.addEventListener('click', function(e){"
                    + "      e.preventDefault();"
                    + "      openImage(this.id)"
                    + "    }, true);"
                    + "  }"
                    + "}}";
                webView.evaluateJavaScriptFromString(js, null);
            }
        }
    }

    
    public int addHighlightString(String string, int colorRef)
    {
        return addHighlightString(string, colorRef, -1);
    }
    
    /**
     * An occurrence of -1 marks every match of the string; any other value marks only the match at
     * that zero-based index. The returned id is the list size plus 1, so the first highlight is 1,
     * and numbering starts again at 1 after a page load clears the list.
     */
    public int addHighlightString(String string, int colorRef, int occurrence)
    {
        ArrayList highlights = this.highlights();
        if (highlights == null)
        {
            // Stored for the next page load
            highlights = new ArrayList();
            this.setHighlights(highlights);
        }
        
        int idNumber = highlights.size()+1;
        
        highlights.add((new Highlight()).initWithString(string, colorRef, occurrence, idNumber));

        // Registered on each call so the pending list is applied at the next foreground load and
        // shown after the next snapshot.
        registerHighlightingEvents();
        
        return idNumber;
    }
    
    /*
     Returns the document position of the highlight, or (-1,-1) if it cannot be found
     */
    public Point originOfHighlightNumber(int idNumber)
    {
        return originOfHighlightNumber(idNumber, 0);
    }
    /**
     * Occurrence-specific highlights are tagged with occurrence 0, and highlights with -1 are
     * tagged with each match's index, so 0 finds either a targeted match or the first of all
     * matches. The middle mark of the class is measured: with 3 marks, floor((3-1)/2) picks index
     * 1. Scroll offsets are added to give document coordinates.
     */
    public Point originOfHighlightNumber(int idNumber, int occurrence)
    {
        String classname = String.format("kgHLID%d-%d", idNumber, occurrence);
        String js = String.format("var els = document.getElementsByClassName('%s');"
                                  + "var el = els[Math.floor((els.length-1)/2)];"
                                  + "var rect = el.getBoundingClientRect();"
                                  + "var left = rect.left + document.body.scrollLeft;"
                                  + "var KGtop = rect.top + document.body.scrollTop;"
                                  + "left + ',' + KGtop", classname);
        String returnValue = stringByEvaluatingScript(js);
        ArrayList values = StringUtils.componentsSeparatedByString(returnValue, ",");
        
        Point retPoint = new Point(-1,-1);
        // Any result that does not split into exactly two comma-separated parts leaves (-1,-1).
        if (values != null && values.size() == 2)
        {
            retPoint.x = StringUtils.stringFloatValue((String)values.get(0));
            retPoint.y = StringUtils.stringFloatValue((String)values.get(1));
        }
        return retPoint;
    }
    
    public void scrollToHighlightNumber(int idNumber)
    {
        scrollToHighlightNumber(idNumber, 0);
    }

    public void scrollToHighlightNumber(int idNumber, int occurrence)
    {
        String classname = String.format("kgHLID%d-%d", idNumber, occurrence);
        // Half the visible height in page pixels: an 800 px view at scale 2 gives 200, so the
        // script scrolls the highlight to the vertical middle, and only when the target top is
        // positive.
        int yOffsetCancelOut = (int)(getHeight() / mainWebView.getScale() / 2.0f);
        String js = String.format("var els = document.getElementsByClassName('%s');"
                                  + "var el = els[Math.floor((els.length-1)/2)];"
                                  + "var rect = el.getBoundingClientRect();"
                                  + "var KGtop = rect.top + document.body.scrollTop;"
                                  + "KGtop -= %d;"
                                  + "if (KGtop > 0) window.scrollTo(document.body.scrollLeft, KGtop);",
                                  classname, yOffsetCancelOut);
        
        stringByEvaluatingScript(js);
    }
    
    public void moveToPaneforHighlightNumber(int idNumber, boolean animated)
    {
        moveToPaneforHighlightNumber(idNumber, 0, animated);
    }

    /**
     * Converts the highlight's x position into a pane within the current page. For example, x 1500
     * in a 600 px wide view gives offset 2, and the move happens only if the page has more than 2
     * panes in this orientation.
     */
    public void moveToPaneforHighlightNumber(int idNumber, int occurrence, boolean animated)
    {
        DocumentPaneManagement pm = paneManager();
        
        Point origin = originOfHighlightNumber(idNumber, occurrence);
        if (origin.x != -1)
        {
            int paneOffset = (int)Math.floor(origin.x / getWidth());
            int pageNumber = pageNumber();
            int orientation = orientationForSize(new Size(getWidth(), getHeight()));
            int paneScale = pm.widthForPageNumber(pageNumber, orientation);
            if (paneOffset >= 0 && paneOffset < paneScale)
            {
                int pane = pm.paneForPageNumber(pageNumber, orientation);
                setPaneNumber(pane+paneOffset, animated);
            }
        }
    }
    
    public void setColor(int colorInt, int idNumber)
    {
        setColor(colorInt, idNumber, 0);
    }

    /**
     * First clears the inline style of every mark on the page, so only this id and occurrence is
     * colored; the inline background overrides the class-based highlight style.
     */
    public void setColor(int colorInt, int idNumber, int occurrence)
    {
        String classname = String.format("kgHLID%d-%d", idNumber, occurrence);
        String cssColor = Highlight.transparentCssColorFromColor(colorInt);
        String js = String.format("var oldmarks = document.getElementsByTagName('mark');"
                                  + "for (i = 0; i < oldmarks.length; i++) {"
                                  + "oldmarks[i].setAttribute('style','');"
                                  + "}"
                                  + "var newmarks = document.getElementsByClassName('%s');"
                                  + "for (i = 0; i < newmarks.length; i++) {"
                                  + "newmarks[i].setAttribute('style','background-color:%s;');"
                                  + "}", classname, cssColor);
        
        stringByEvaluatingScript(js);
    }

    private void pageUpdateNotification(Notification notification)
    {
        // Pages that the data source cannot map return -1 and are ignored; a mapped page gets a
        // full refresh, since options 0 becomes 7.
        URL url = (URL) notification.userInfo().objectForKey("url");
        int pageNumber = dataSource().pageNumberForURL(url);
        if (pageNumber != -1)
        {
            this.refreshPageNumber(pageNumber, 0);
        }
    }
    
    public void registerHighlightingEvents()
    {
        addActionForControlEvents(this, "addHighlightingOnLoad", EventLoadForeground);
        addActionForControlEvents(this, "enableHighlightingAfterSnapshot", EventPageDidSnapshot);
    }
    
    /**
     * Runs on the page HTML before it loads. Each highlight searches the current buffer text,
     * which already holds the marks from earlier highlights. The match ranges are shifted by the
     * characters inserted so far, tracked in diff.
     */
    public void addHighlightingOnLoad(StringBuilder buffer)
    {
        Dictionary colorClasses = new Dictionary();
        
        ArrayList highlights = this.highlights();
        if (highlights != null && highlights.size() != 0)
        {
            for(int i=0; i < highlights.size(); i++)
            {
                Highlight highlight = (Highlight)highlights.get(i);
                int identifier = highlight.idNumber();
                String colorString = highlight.cssColor();
                int colorHash = 0;
                if (colorClasses.objectForKey(colorString) == null)
                {
                    // The class name comes from the identity hash of the color string, and the
                    // dictionary reuses the first hash recorded for that color, so highlights that
                    // share a color share one class.
                    colorHash = System.identityHashCode(colorString);
                }
                else
                {
                    colorHash = (Integer) colorClasses.objectForKey(colorString);
                }
                String colorClass = String.format("kgHLC%08X", colorHash);
                
                MarkupSearcher searcher = (MarkupSearcher) new MarkupSearcher()
                        .initWithNeedle(highlight.string(), buffer.toString());
                
                int index = 0;
                int occurrence = highlight.occurrence();
                // A one-element array so insertHighlightMarkers can keep adding up the offset
                // across every match of this highlight; it starts at 0 for each highlight because
                // the searcher reads a fresh copy of the buffer.
                int[] diff = new int[1]; diff[0] = 0;
                ArrayList rangeValue = null;
                while ((rangeValue = searcher.nextMatch()) != null)
                {
                    if (index == occurrence || occurrence == -1)
                    {
                        // When every match is marked, each match is tagged with its own index;
                        // when one match is targeted, it is tagged with occurrence 0.
                        int highlightOccurrence = (occurrence == -1) ? index : 0;
                        String tagName = String.format("kgHLID%d-%d %s", identifier, highlightOccurrence, colorClass);
                        insertHighlightMarkers(buffer, rangeValue, tagName, diff);
                        if (occurrence != -1)
                        {
                            break;
                        }
                    }
                    index++;
                }
                
                // The color is recorded only if marks were inserted, so the style block lists only
                // colors that are in use.
                if (diff[0] != 0)
                {
                    colorClasses.setObject(colorHash, colorString);
                }
            }
            
            // The rules only apply under body.kgHighlightsEnabled, a class added after the
            // snapshot, so snapshots are taken without visible highlights; with no closing html
            // tag, no style block is added.
            int finalHtml = buffer.lastIndexOf("</html>");
            if (finalHtml != -1)
            {
                StringBuilder styles = new StringBuilder();
                styles.append("<style>");
                for (Object icolor: colorClasses.allKeys())
                {
                    String color = (String) icolor;
                    int colorHash = (Integer) colorClasses.objectForKey(color);
                    String colorClass = String.format("kgHLC%08X", colorHash);
                    styles.append(String.format("body.kgHighlightsEnabled mark.%s { background-color:%s; }",colorClass,color));
                }
                styles.append("</style>");
                buffer.insert(finalHtml, styles);
            }
        }
        
        // Now highlights have been applied, reset them
        this.setHighlights(null);
    }
    
    public void enableHighlightingAfterSnapshot(WebView webView)
    {
        // Appends the class to the body's existing classes instead of replacing them.
        String js = "var bodyClass = document.body.getAttribute('class');"
                    + "document.body.setAttribute('class',bodyClass+' kgHighlightsEnabled');";
        
        stringByEvaluatingScript(js);
    }

    /**
     * Each marker is an int pair {start, end} in the unmodified text; diff turns these into
     * positions in the growing buffer. For example, with range [10,15], diff 0 and an opening tag
     * of length L, the opening tag goes at 10 and the closing tag at 15+L. Ranges must be in
     * ascending order and must not overlap for these offsets to stay correct.
     */
    public void insertHighlightMarkers(StringBuilder string, ArrayList markers, String markerClassName, int[] diff)
    {
        String begin = String.format("<mark class='%s'>", markerClassName);
        String end = "</mark>";
        int beginLen = begin.length();
        int endLen = end.length();
        for (int i=0; i < markers.size(); i++)
        {
            int[] intRange = (int[]) markers.get(i);
            string.insert(intRange[0] + diff[0], begin);
            diff[0] += beginLen;
            string.insert(intRange[1] + diff[0], end);
            diff[0] += endLen;
        }
    }


}
