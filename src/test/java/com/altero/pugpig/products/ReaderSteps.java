package com.altero.pugpig.products;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import org.robolectric.shadows.ShadowWebView;

/** Steps on the reading screen for the table of contents, search and thumbnail tests. */
final class ReaderSteps {

    private ReaderSteps() {
    }

    /** Runs the main looper with its clock moving on, drawing the window so that drawer animations run. */
    static void run(Activity activity, long millis) {
        // The bitmap is a fixed 320 x 480 and need not match the window. Drawing is only there to
        // move animations on, and anything outside the bitmap is clipped.
        Bitmap bitmap = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        // 20 ms steps: a 600 ms run draws 30 frames.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /** Taps the document toolbar's icon with the given title (it may sit in the overflow menu). */
    static void tapIcon(Activity reader, String title) {
        Menu menu = ((PPToolbar) reader.findViewById(R.id.documentToolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The first visible item with the title is used; a hidden item with that title is
            // skipped. Overflow items are in the same menu, so they are found too.
            if (menu.getItem(i).getTitle().toString().equals(title) && menu.getItem(i).isVisible()) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no toolbar icon " + title);
    }

    /** Types the term into the search toolbar and presses the search key. */
    static void search(Activity reader, String term) {
        EditText edit = (EditText) reader.findViewById(R.id.search_view);
        edit.setText(term);
        // Runs the editor action listener as the keyboard's search key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Depth-first, in child order. It returns the view itself if it matches, the first match below
     * otherwise, and null when there is none.
     */
    static <T> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of each row of a list, its labels joined by "|" ("" for a row without text). */
    static ArrayList<String> rows(ListView list) {
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder text = new StringBuilder();
            // A null convertView builds a fresh row for each position, so reading rows does not
            // disturb rows on screen.
            collectText(list.getAdapter().getView(i, null, list), text);
            rows.add(text.toString());
        }
        return rows;
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            // The separator goes only between labels: "Title" and "summary" give "Title|summary".
            // An empty first label leaves no separator before the next.
            text.append(text.length() == 0 ? "" : "|").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Taps row i of a list. */
    static void tapRow(ListView list, int i) {
        // The click carries a null view and uses the position as the id, so a listener reading the
        // clicked view gets null.
        list.performItemClick(null, i, i);
    }

    /** The page shown in the reader's web view and its HTML as loaded. */
    static ShadowWebView.LoadDataWithBaseURL page(DocumentViewController reader) {
        return shadowOf((WebView) reader.pageControl().innerPagedDocControlEx().currentPageView()).getLastLoadDataWithBaseURL();
    }

    /** Robolectric's WebView never reports a finished load: reports each load of the web views under view once. */
    static void finishLoads(View view, HashSet<String> finished) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            ShadowWebView.LoadDataWithBaseURL load = shadowOf(web).getLastLoadDataWithBaseURL();
            // The key joins the web view's identity, its base URL and its tag. Repeated calls
            // report a load once, while a new URL or tag on the same view is reported again.
            if (load != null && finished.add(System.identityHashCode(web) + load.baseUrl + web.getTag())) {
                shadowOf(web).getWebViewClient().onPageFinished(web, load.baseUrl);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishLoads(((ViewGroup) view).getChildAt(i), finished);
            }
        }
    }
}
