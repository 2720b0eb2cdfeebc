/*
 * Robolectric tests of the paid tiers: how many cloud accounts the free tier accepts, the store
 * dialog that lists products with prices, and what a purchase or an owned product unlocks. Before
 * each test, setUp installs the store app's package in the shadow package manager and starts
 * MainActivity on a fresh home folder. The Cloud fixture made in setUp is stopped after each test.
 * Billing comes either from a Billing subclass assigned to the activity's billingService field or
 * from the shared Host.billing, whose owned products a restarted activity picks up.
 */
package com.garberix.filemanager;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garberix.filemanager.stubs.UnpaidBillingService;
import com.garberix.filemanager.utils.Prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Holds the home folder and the files handed to the Cloud fixture; JUnit deletes it after each
     * test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Cloud cloud;
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(tmp);
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        // The store app's package is registered before the activity starts, so the activity
        // already sees it installed at startup.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        a = Host.startMain(tmp.newFolder("home").getPath());
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the fixture made in setUp never outlives its test.
        cloud.stop();
    }

    /**
     * The billing service as bound, noting the products asked for, and listing the products in
     * the reverse of the order asked.
     */
    public static class Billing extends UnpaidBillingService {
        final List<String> asked = new ArrayList<>();

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle details = super.getSkuDetails(apiVersion, packageName, type, skusBundle);
            // The list is reversed inside the returned bundle, so the app receives products in the
            // opposite order from the parent service's answer.
            Collections.reverse(details.getStringArrayList("DETAILS_LIST"));
            return details;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // The SKU is recorded before delegating, so the list holds every purchase attempt in
            // order, whatever the parent answers.
            asked.add(sku);
            return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }
    }

    @Test
    public void theFreeTierHoldsTwoAccountsOneDriveAndOneDropboxThenOffersTheStore() throws Exception {
        Cloud.signIn(a, Cloud.DRIVE);
        Cloud.pick(a, Cloud.DRIVE);
        // Picking a kind already signed in is refused, and the message names that service.
        assertEquals(a.getString(R.string.limit_reached, a.getString(R.string.google_drive)), limitMessage());
        Cloud.signIn(a, Cloud.DROPBOX);
        Cloud.pick(a, Cloud.FACEBOOK);
        // With two accounts of different kinds, a third account of any kind gets the general
        // free-tier message instead.
        assertEquals(a.getString(R.string.free_mem_limit_reached), limitMessage());
        // A refusal starts no sign-in activity.
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());

        ((AlertDialog) Cloud.dialog(a, "limit_reached_dialog")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(Cloud.dialog(a, "store_dialog"));

        // A removed account frees its place.
        Cloud.remove(a, "drive://");
        // bookmark gives the entry's drawer position, or -1 when no entry has that URI.
        assertEquals(-1, Cloud.bookmark(a, "drive://"));
        Cloud.signIn(a, Cloud.FACEBOOK);
        assertNotEquals(-1, Cloud.bookmark(a, "facebook://"));
    }

    @Test
    public void theUpgradeEntryListsTheProductsWithPricesAndEachRowBuysItsOwnUnpaid() throws Exception {
        Billing billing = new Billing();
        // This is set before openStore, so the store dialog queries this instance.
        a.billingService = billing;
        ListView rows = openStore(a);
        assertEquals(Arrays.asList("Unlimited cloud storages $2.99", "No ads $1.99", "Everything $3.99"), texts(rows));
        // Row 0 is the storage product, and the parent service's answer ends in the not-completed
        // toast with nothing unlocked.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(Arrays.asList("android.clean.fm.storage"), billing.asked);
        assertEquals(a.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.isStorageUnlocked(a) || Prefs.isAdFreeUnlocked(a) || Prefs.isPremium(a) || Prefs.isPro(a));
    }

    @Test
    public void whatTheBillingServiceReportsOwnedIsUnlocked() throws Exception {
        Host.billing.setOwned("android.clean.fm.premium");
        MainActivity b = restart();
        // With the premium product owned, the no-ads row is gone; that product counts as ad-free
        // but not as unlocked storage.
        assertEquals(Arrays.asList("Everything $3.99", "Unlimited cloud storages $2.99"), texts(openStore(b)));
        assertTrue(Prefs.isAdFree(b) && !Prefs.isStorageUnlocked(b));

        // Google Play's answer to a purchase, as it hands it back.
        b.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"android.clean.fm.storage\"}"));
        // The purchase result uses request code 1001, response 0 and the storage product's data.
        // It unlocks storage alone, and pro stays off.
        assertTrue(Prefs.isStorageUnlocked(b) && !Prefs.isPro(b));

        Host.billing.setOwned("android.clean.fm.everything");
        b = restart();
        // This copy stays fixed for the lambda, since b is reassigned above.
        MainActivity shown = b;
        Cloud.settle(b, () -> Cloud.bookmark(shown, "button://upgrade") == -1);
        assertEquals(-1, Cloud.bookmark(b, "button://upgrade"));
        // Owning everything removes the upgrade entry, and a further start creates no interstitial
        // ad.
        assertNull(restart().interstitialAd);
    }

    /** A new start with the billing service already bound. */
    MainActivity restart() {
        // Built from the first activity's intent, then set up and made visible like a normal
        // launch.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, a.getIntent()).setup().visible().get();
        Host.waitForList(b);
        return b;
    }

    String limitMessage() {
        return Shadows.shadowOf((AlertDialog) Cloud.dialog(a, "limit_reached_dialog")).getMessage().toString();
    }

    /** Taps the drawer's highlighted upgrade entry. */
    static ListView openStore(MainActivity a) throws Exception {
        // Waits until the upgrade entry is the drawer's first row, because the click below targets
        // position 0.
        Cloud.settle(a, () -> Cloud.bookmark(a, "button://upgrade") == 0);
        Cloud.drawer(a).performItemClick(null, 0, 0);
        // The store's list is found by its numeric resource id.
        ListView rows = (ListView) Cloud.dialog(a, "store_dialog").findViewById(2131624113);
        // Rows exist only once the list has laid them out, so wait for at least one before
        // reading.
        Host.waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    static List<String> texts(ListView rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Name and price are joined by a space, as in "No ads $1.99"; only rows that are
            // currently laid out are read.
            texts.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " " + ((TextView) row.findViewById(R.id.text3)).getText());
        }
        return texts;
    }
}
