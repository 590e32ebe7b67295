/*
 * Drives the app to the document picker, then polls until the picker has built its hero promo and
 * promo slots from the feed. It then checks which promos were kept and that the hero's image
 * loads. Clicking a promo must start an ACTION_VIEW intent for the promo's link. Choosing the
 * downloaded filter must clear the promos, and choosing all issues must bring them back. Each wait
 * repeats DocumentPickerTest.run(100) until the condition holds or 100 rounds have passed.
 */
package com.altero.pugpig.promoslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.altero.pugpig.products.DocumentPickerTest.run;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ImageView;

import com.altero.pugpig.TestApp;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPFiltersMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the feed's promos link gives promo slots in the picker. */
@RunWith(RobolectricTestRunner.class)
public class PromoSlotsTest {

    @Test
    public void feedPromosShowInThePicker() throws Exception {
        DocumentPickerViewController screen = TestApp.startToPicker();
        PPDocumentPicker picker = (PPDocumentPicker) screen.findViewById(R.id.documentPicker);
        // The wait is bounded at 100 rounds, so if the promos never appear, the assertions below
        // fail instead of the test hanging.
        for (int i = 0; i < 100 && (picker.heroPromo() == null || picker.promoSlots() == null); i++) {
            run(100);
        }
        PromoSlot hero = picker.heroPromo();
        assertEquals("spring-hero", hero.identifier());
        // the iOS-only promo is left out, the subscription one is shown to a non-subscriber
        assertEquals(1, picker.promoSlots().size());
        PromoSlot subscribe = picker.promoSlots().get(0);
        assertEquals("subscribe", subscribe.identifier());
        // The hero's image arrives after the slot itself, so a second bounded wait polls for its
        // drawable.
        for (int i = 0; i < 100 && ((ImageView) hero.findViewById(R.id.promoImage)).getDrawable() == null; i++) {
            run(100);
        }
        assertNotNull(((ImageView) hero.findViewById(R.id.promoImage)).getDrawable());
        // Both slots must have a parent view, which means they were placed in the picker's layout
        // and not only built.
        assertTrue(hero.getParent() != null && subscribe.getParent() != null);

        // pressing a promo opens its link, in the device's browser (the config's default)
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(hero.link().toString()));
        // A resolvable activity is registered for the VIEW intent that carries the hero's link, so
        // the click has a browser to open.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(view, browser);
        // Any activities started earlier are drained here, so the next call returns the one that
        // the click starts.
        while (TestApp.nextStartedActivity() != null) {
        }
        hero.performClick();
        Intent opened = TestApp.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(view.getData(), opened.getData());

        // the downloaded filter shows no promos, the all-issues filter brings them back
        PPFiltersMenu filters = (PPFiltersMenu) screen.findViewById(R.id.filtersMenu);
        // The filter is chosen by position with a null view: position 1 here and position 0 below.
        filters.performItemClick(null, 1, 1);
        run(1000);
        assertNull(picker.heroPromo());
        assertNull(picker.promoSlots());
        filters.performItemClick(null, 0, 0);
        run(1000);
        // The hero shown again must equal the one captured before the filter change.
        assertEquals(hero, picker.heroPromo());
    }
}
