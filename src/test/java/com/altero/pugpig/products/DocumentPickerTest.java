package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.ShadowScriptWebView;
import com.altero.pugpig.TestApp;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPFiltersMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job: the picker's editions with cover and title, its filters and search; an edition's actions view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2600dp-mdpi", shadows = ShadowScriptWebView.class) // every edition on one screen
public class DocumentPickerTest {

    /** Runs the main looper with its clock moving on, so delayed work (refreshes, fades) falls due. */
    public static void run(long millis) throws Exception {
        // The clock moves in 50 ms steps, so run(120) advances 150 ms. The 10 ms sleeps give
        // background threads real time to post results: run(1000) sleeps 200 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The picker's views of editions (with a title, tag 3), promo slots left out. */
    static ArrayList<View> editionViews(PPDocumentPicker picker) {
        ArrayList<View> views = new ArrayList<>();
        // The scroll view's single child holds one child per slot.
        ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.documentPickerScrollView)).getChildAt(0);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Only edition slots have a tag-3 title, so promo slots are skipped.
            if (content.getChildAt(i).findViewWithTag(3) != null) {
                views.add(content.getChildAt(i));
            }
        }
        return views;
    }

    static String title(View edition) {
        return ((TextView) edition.findViewWithTag(3)).getText().toString();
    }

    /** Title of each shown edition -> whether its cover (tag 2) has its image. */
    static Map<String, Boolean> covers(PPDocumentPicker picker) {
        // TreeMap orders entries by title, so equals does not depend on display order.
        Map<String, Boolean> covers = new TreeMap<>();
        for (View view : editionViews(picker)) {
            // Hidden views are left out, so filtered-out editions don't count.
            if (view.getVisibility() == View.VISIBLE) {
                covers.put(title(view), ((ImageView) view.findViewWithTag(2)).getDrawable() != null);
            }
        }
        return covers;
    }

    static String names(ArrayList<?> docs) {
        ArrayList<String> names = new ArrayList<>();
        for (Object doc : docs) {
            // Each element is cast to Document; any other type throws ClassCastException.
            names.add(((Document) doc).name());
        }
        return names.toString();
    }

    @Test
    public void pickerShowsEveryEditionFiltersAndSearches() throws Exception {
        DocumentPickerViewController screen = TestApp.startToPicker();
        PPDocumentPicker picker = (PPDocumentPicker) screen.findViewById(R.id.documentPicker);
        Map<String, Boolean> all = new TreeMap<>();
        for (String name : new String[]{"Autumn 2023", "Holiday Special 2023", "Spring 2024", "Winter 2024"}) {
            all.put(name, true);
        }
        // Covers load asynchronously. This polls up to 200 times 100 ms, 20 s of looper time, and
        // the assertion below then shows which cover is missing.
        for (int i = 0; i < 200 && !covers(picker).equals(all); i++) {
            run(100);
        }
        TestApp.screenshot(screen, "picker");
        assertEquals(all, covers(picker));

        // the downloaded filter shows the downloaded editions only
        TestApp.download(TestApp.edition("urn:sample:edition:holiday-2023"));
        PPFiltersMenu filters = (PPFiltersMenu) screen.findViewById(R.id.filtersMenu);
        // Item 1 is the downloaded filter.
        filters.performItemClick(null, 1, 1);
        run(1000);
        ArrayList<Document> downloaded = new ArrayList<>();
        // The expected list keeps the manager's order, so the picker's order must match it too.
        for (Document doc : DocumentManager.sharedManager().documents()) {
            if (PPDocumentUtils.isDownloaded(doc)) {
                downloaded.add(doc);
            }
        }
        assertTrue(names(downloaded).contains("Holiday Special 2023"));
        assertEquals(names(downloaded), names(picker.documents()));
        // a filter for each category group of the feed: "Special"
        filters.performItemClick(null, 3, 3);
        run(1000);
        assertEquals("[Holiday Special 2023]", names(picker.documents()));
        // Item 0 brings back all four editions.
        filters.performItemClick(null, 0, 0);
        run(1000);
        assertEquals(4, picker.documents().size());

        // picker search by name or description; an empty search restores the list
        EditText search = (EditText) screen.findViewById(R.id.search_view);
        // No title contains "harbour", so this match can only come from a description.
        search.setText("harbour");
        run(500);
        assertEquals("[Spring 2024]", names(picker.documents()));
        search.setText("2023");
        run(500);
        // The result keeps the picker's order, which is not alphabetical.
        assertEquals("[Holiday Special 2023, Autumn 2023]", names(picker.documents()));
        search.setText("");
        run(1000);
        assertEquals(4, picker.documents().size());
    }

    /** Taps the edition's cover in the picker: the reader opens on it. */
    static DocumentViewController tap(PPDocumentPicker picker, String name) throws Exception {
        for (View view : editionViews(picker)) {
            if (title(view).equals(name)) {
                // Tag 1 takes the click. A name matching no title clicks nothing, and
                // waitForScreen then waits for a reader that never opens.
                view.findViewWithTag(1).performClick();
            }
        }
        DocumentViewController reader = TestApp.waitForScreen(DocumentViewController.class);
        run(1000);
        return reader;
    }

    /** The buttons the reader's actions view shows. */
    static ArrayList<Button> actions(ViewGroup group, ArrayList<Button> buttons) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            // Only visible Buttons whose direct parent is a PPDocumentActionsView count. Buttons
            // in groups nested inside it are skipped.
            if (view instanceof Button && group instanceof PPDocumentActionsView && view.getVisibility() == View.VISIBLE) {
                buttons.add((Button) view);
            } else if (view instanceof ViewGroup) {
                actions((ViewGroup) view, buttons);
            }
        }
        return buttons;
    }

    static ArrayList<Button> actions(DocumentViewController reader) {
        return actions((ViewGroup) reader.getWindow().getDecorView(), new ArrayList<Button>());
    }

    static String titles(ArrayList<Button> buttons) {
        ArrayList<CharSequence> titles = new ArrayList<>();
        for (Button button : buttons) {
            titles.add(button.getText());
        }
        return titles.toString();
    }

    @Test
    public void actionsViewOffersWhatTheEditionsStateAllows() throws Exception {
        PPDocumentPicker picker = (PPDocumentPicker) TestApp.startToPicker().findViewById(R.id.documentPicker);
        run(1000);
        // A paid edition, not bought (no store here), offers sign-in only. (Another test in this
        // process may have left it downloaded: archive it first.)
        Document winter = TestApp.edition("urn:sample:edition:winter-2024");
        // Any non-zero state is archived first, so the edition starts from state 0 whatever ran
        // before.
        if (winter.state() != 0) {
            PPDocumentUtils.archiveDocument(winter);
            run(1000);
        }
        assertEquals("[Log In]", titles(actions(tap(picker, "Winter 2024"))));

        // a downloaded edition offers to archive it; archived, it offers the download again
        TestApp.download(TestApp.edition("urn:sample:edition:spring-2024"));
        DocumentViewController reader = tap(picker, "Spring 2024");
        assertEquals("[Archive]", titles(actions(reader)));
        // Archive asks for confirmation; the positive button confirms it.
        actions(reader).get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1500);
        assertEquals("[Download]", titles(actions(reader)));
    }
}
