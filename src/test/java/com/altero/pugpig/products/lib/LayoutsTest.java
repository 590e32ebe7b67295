/*
 * Inflates each layout named in LAYOUTS into a fresh FrameLayout inside a Host activity and checks
 * every lookup in its spec against the result. Layout and id names are turned into resource ids by
 * reflection on the generated R.layout and R.id classes, and class names go through type().
 * Mismatches and inflate failures are collected rather than asserted one by one, so a single run
 * reports all of them together. Host supplies the Callbacks that the settings list fragment asks
 * its activity for.
 */
package com.altero.pugpig.products.lib;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpig.products.settings.MenuOptions;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every layout the code names inflates in an activity with the app's theme, and holds each
 * id the code looks up in it, as the class the code casts it to ("-" is the layout's root; a
 * Fragment class is looked up as the fragment with that id; "id^Class": the class the code casts
 * the view's parent, or its layout params, to; "id/2/0:Class": the view's child 0 of its child 2).
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /**
     * Package prefixes that keep the specs short: UI and its toolbar subpackage TB, the support
     * library root V4, and the V7 widget package.
     */
    static final String UI = "com.altero.pugpig.ui.", TB = UI + "toolbar.", V4 = "android.support.v4.", V7 = "android.support.v7.widget.";
    /**
     * Starts with a space so it can be appended to another spec; "searchToolbar/2/0" goes to child
     * 2 of searchToolbar, then to that child's child 0.
     */
    static final String SEARCH = " searchToolbar:" + TB + "PPSearchToolbar searchToolbar/2/0:EditText search_view:EditText";
    /**
     * Shared by documentview and scrapbook. tableOfContentsContainer is checked twice: once for
     * its own class, and once with ^ for its parent, which must be a DrawerLayout.
     */
    static final String CONTENT = "popoversContainer:FrameLayout addtolayout:View tableOfContentsContainer:RelativeLayout"
            + " tableOfContentsContainer^" + V4 + "widget.DrawerLayout promoSlotContainer:LinearLayout containerView:FrameLayout"
            + " backgroundImage:ImageView tableOfContentsToolbar:" + TB + "PPToolbar tableOfContentsRefresh:" + UI + "Label"
            + " tableOfContentsPlaceHolder:View documentToolbar:" + TB + "PPToolbar soundsToolbar:" + TB + "PPToolbar" + SEARCH;

    /**
     * Each row holds a layout resource name, then space-separated lookups; a class name without a
     * dot is resolved by type().
     */
    static final String[][] LAYOUTS = {
        {"documentview", CONTENT},
        {"scrapbook", CONTENT},
        {"documentpickerview", "container:View popoversContainer:FrameLayout drawer_layout:" + V4 + "widget.DrawerLayout"
                + " documentPicker:" + UI + "PPDocumentPicker filtersMenu:" + UI + "PPFiltersMenu documentPickerToolbar:" + TB
                + "PPToolbar filtersToolbar:" + TB + "PPToolbar documentPickerBackground:ImageView" + SEARCH},
        {"filter_item", "-:TextView"},
        {"startview", "splashScreenLayout:RelativeLayout loadingMessage:TextView loadingMessage^RelativeLayout"
                + " loadingProgress:ProgressBar deepLinkProgress:ProgressBar loadingRetry:Button settingsIcon:ImageView"},
        {"plainview", "root:RelativeLayout"},
        {"userdetails", "container:View userdetails_title_container:View userdetails_title:TextView"
                + " userdetails_title_image:ImageView userdetails_copy:TextView userdetails_help_title:TextView"
                + " userdetails_help_copy:TextView userdetails_submitbutton:Button userdetails_skipbutton:Button"
                + " userdetails_fields:LinearLayout"},
        {"settings", "container:View settings_toolbar:" + TB + "PPToolbar settings_list_container:ViewGroup"
                + " settings_detail_container:ViewGroup settings_list:com.altero.pugpig.products.settings.ListFragment"},
        {"settings_detail", "container:View settings_toolbar:" + TB + "PPToolbar settings_detail_container:FrameLayout"},
        {"settings_general", "-:ViewGroup text_resize_label:View text_resize:" + UI + "PPSegmentedControl"
                + " text_resize_continuous:LinearLayout text_resize_minimum:ImageView text_resize_seekbar:SeekBar"
                + " text_resize_maximum:ImageView nightmodeLabel:View nightmodeSwitch:Switch autoArchiveLabel:View"
                + " autoArchiveDuration:Button autoArchiveCopy:View allowAutoDownloadsLabel:TextView allowAutoDownloadsCopy:TextView"
                + " allowAutoDownloadsWarningCopy:TextView allowMobileDownloadsSwitch:Switch allowWifiDownloadsSwitch:Switch"
                + " reset_title:TextView reset_copy:TextView reset_button:Button more_help:Button more_help^LinearLayout"
                + " feedback_copy:TextView version:TextView"},
        {"settings_privacy", "-:ViewGroup policy_label:TextView policy_copy:TextView analytics_label:TextView"
                + " analytics_toggle:CompoundButton analytics_copy:TextView"},
        {"settings_webcontent", "-:ViewGroup webView:android.webkit.WebView"},
        {"account_existing_subscribers", "-:ViewGroup settings_title:TextView pugpig_copy_existingsubscriber:TextView"
                + " userIDRow:LinearLayout userID:EditText passwordRow:LinearLayout password:EditText loginButton:Button"
                + " loginMessage:TextView pugpig_heading_subscriberhelp:TextView pugpig_copy_subscriberhelp:TextView"},
        {"account_inapp_purchases", "-:ViewGroup settings_title:TextView pugpig_copy_settings_subscribe:TextView purchaseButton:Button"},
        {"teststore_login", "-:ViewGroup userID:TextView password:TextView"},
        {"document_actions_button", "-:Button"},
        {"popover_wishlist", "wishlistToolbar:" + TB + "PPToolbar wishlistView:com.altero.pugpig.shopping.WishlistView"},
        {"shopping_wishlist", "recycler_view:" + V7 + "RecyclerView message:" + UI + "PPTextView"},
        {"shopping_wishlist_item", "title:" + UI + "PPTextView variant:" + UI + "PPTextView price:" + UI + "PPTextView"
                + " description:" + UI + "PPTextView image:ImageView link:ImageView delete:ImageView share:ImageView"},
        {"promo_slot", "promoImage:ImageView promoProgress:View"},
        {"slideshowview", "containerView:FrameLayout"},
        {"slideshow", "pager:" + V4 + "view.ViewPager pager^FrameLayout slideshow_close:ImageView page_indicator:LinearLayout"},
        {"slideshow_item", "-:ViewGroup slideshow_image:ImageView"},
        {"tableofcontents_tiled", "recycler_view:" + V7 + "RecyclerView"},
        {"tableofcontents_tiled_section_item", "sectionTitle:TextView expand_group:ImageView drag_section:ImageView"
                + " horizontal_list:HorizontalScrollView linear_layout:LinearLayout"},
        {"tableofcontents_tiled_article_item", "card_view:" + V7 + "CardView article_title:" + UI + "PPTextView"},
    };

    /** The settings menu fragment in the settings layout asks its activity for the menu. */
    public static class Host extends AppCompatActivity implements Callbacks {
        public void onItemSelected(String id) {
        }

        /**
         * A MenuOptions built with its defaults is enough for the menu fragment to inflate.
         */
        public MenuOptions menuOptions() {
            return new MenuOptions();
        }
    }

    /**
     * A dotted name is used as given; otherwise android.widget is tried first, then android.view.
     * For example, "Button" resolves to android.widget.Button, while "ViewGroup" fails there and
     * resolves to android.view.ViewGroup. If neither package has the name, the exception leaves
     * the test at once.
     */
    static Class<?> type(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        try {
            return Class.forName("android.widget." + name);
        } catch (ClassNotFoundException e) {
            return Class.forName("android.view." + name);
        }
    }

    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
        // setup() takes the activity through create, start and resume, so its theme and fragment
        // manager are ready before anything is inflated.
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        ArrayList<String> wrong = new ArrayList<>();
        for (String[] layout : LAYOUTS) {
            // A new parent for each layout keeps lookups from finding views of an earlier layout,
            // and makes child 0 that layout's root.
            FrameLayout parent = new FrameLayout(activity);
            try {
                // An unknown layout name throws NoSuchFieldException and a failing inflate throws
                // its own error; either is recorded and the layout's lookups are skipped.
                LayoutInflater.from(activity).inflate(R.layout.class.getField(layout[0]).getInt(null), parent, true);
            } catch (Exception e) {
                wrong.add(layout[0] + ": " + e);
                continue;
            }
            for (String lookup : layout[1].split(" ")) {
                // For "searchToolbar/2/0:EditText", splitting on ':' or '^' keeps
                // "searchToolbar/2/0", which the '/' split turns into ["searchToolbar", "2", "0"];
                // "loadingMessage^RelativeLayout" gives ["loadingMessage"].
                String[] path = lookup.split("[:^]")[0].split("/");
                String id = path[0];
                // The class name is whatever follows '^' when the lookup has one, and otherwise
                // whatever follows the first ':'.
                Class<?> cls = type(lookup.substring(lookup.indexOf(lookup.contains("^") ? '^' : ':') + 1));
                Object found;
                if (id.equals("-")) {
                    found = parent.getChildAt(0);
                } else if (Fragment.class.isAssignableFrom(cls)) {
                    // Fragments are found through the activity's fragment manager, not among the
                    // views. An unknown id here or below throws rather than being recorded.
                    found = activity.getSupportFragmentManager().findFragmentById(R.id.class.getField(id).getInt(null));
                } else {
                    found = parent.findViewById(R.id.class.getField(id).getInt(null));
                    // For ^ lookups the found view is replaced by its parent; a missing view stays
                    // null and is reported as missing.
                    found = lookup.contains("^") && found != null ? ((View) found).getParent() : found;
                    // Each later path part is a child index; the walk stops when a step is not a
                    // ViewGroup, and an index out of range gives null.
                    for (int i = 1; i < path.length && found instanceof ViewGroup; i++) {
                        found = ((ViewGroup) found).getChildAt(Integer.parseInt(path[i]));
                    }
                }
                // isInstance is false for null, so a missing view is recorded as "missing", and a
                // view of the wrong type is recorded with its actual class name.
                if (!cls.isInstance(found)) {
                    wrong.add(layout[0] + "/" + id + ": " + (found == null ? "missing" : found.getClass().getName()));
                }
            }
        }
        assertTrue(wrong.toString(), wrong.isEmpty());
    }
}
