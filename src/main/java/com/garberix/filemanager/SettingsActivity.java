/*
 * Shows the preference screen from R.xml.app_settings and handles two clickable preferences: one
 * clears search history and one clears the cache. onCreate picks the theme, starts Crashlytics
 * with or without reporting, binds the preferences and loads an interstitial. When the user goes
 * back or up while that ad is loaded, the ad is shown instead, and its close callback finishes the
 * screen. Both startActivityForResult overloads catch launch failures and show a toast.
 */
package com.garberix.filemanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.SearchRecentSuggestions;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.garberix.filemanager.providers.SuggestionProvider;
import com.garberix.filemanager.services.ClearCacheService;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.fabric.sdk.android.Fabric;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener {

    private InterstitialAd interstitialAd;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppTheme is applied only for the light setting; otherwise the activity keeps its
        // declared theme. setTheme has to run before super.onCreate so that it applies to the
        // views built afterwards.
        if (!Prefs.isDarkTheme(this)) {
            setTheme(R.style.AppTheme);
        }

        super.onCreate(savedInstanceState);

        // When crash reporting is disabled, Fabric still gets a Crashlytics kit, but its core is
        // built disabled, so no reports are sent.
        if (Prefs.isCrashReportingDisabled(this)) {
            final CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(true).build();
            Fabric.with(this, new Crashlytics.Builder().core(core).build());
        } else {
            Fabric.with(this, new Crashlytics());
        }

        addPreferencesFromResource(R.xml.app_settings);
        // The activity is also passed as the third argument, as the OnPreferenceClickListener it
        // implements.
        Prefs.bindPreferences(this,
                getPreferenceManager(), this);
        loadInterstitial();
    }

    /**
     * The ad is built only when the user is not ad-free and interstitials are enabled. Otherwise
     * interstitialAd stays null, and the back and up handlers check for that before showing it.
     * The premium branch only logs.
     */
    private void loadInterstitial() {
        Tools.logMessage("Loading interstitial...");
        if (!Prefs.isAdFree(this) && Prefs.isInterstitialEnabled(this)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            // Closing the ad finishes the activity, so the ad takes the place of the normal back
            // step. onAdOpened records each showing through Prefs.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    finish();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    Prefs.registerInterstitialEvent(SettingsActivity.this);
                }
            });

            // The emulator is registered as a test device, so requests from an emulator get test
            // ads.
            final AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            interstitialAd.loadAd(adRequest);

            // loadAd is asynchronous, so this log marks the request as sent, not the ad as ready.
            // isLoaded() is what later reports readiness.
            Tools.logMessage("Loaded interstitial");
        } else if (Prefs.isPremium(this)) {
            Tools.logMessage("No need to load interstitial, user is premium");
        } else {
            Tools.logMessage("No need to load interstitial");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaves through the interstitial only when one exists, its isLoaded() check passes and
                // the activity is not already finishing. In every other case the screen finishes
                // directly.
                if (Prefs.isInterstitialEnabled(this) && interstitialAd != null
                        && interstitialAd.isLoaded() && !isFinishing()) {
                    interstitialAd.show();
                } else {
                    finish();
                }
                break;
        }
        // The super call runs after the switch for every item, including home.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Uses the same test as the up button. A loaded ad is shown and its close callback
        // finishes the screen; otherwise normal back handling runs.
        if (Prefs.isInterstitialEnabled(this) && interstitialAd != null
                && interstitialAd.isLoaded() && !isFinishing()) {
            interstitialAd.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Preference keys are matched against string resources. Clearing history wipes every saved
        // query of the suggestion provider named by SuggestionProvider's authority and mode.
        if (preference.getKey().equals(getResources().getString(R.string.clear_history_key))) {
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    SuggestionProvider.AUTHORITY, SuggestionProvider.MODE);
            suggestions.clearHistory();
            Toast.makeText(this, R.string.toast_history_removed, Toast.LENGTH_SHORT).show();
        } else if (preference.getKey().equals(getResources().getString(R.string.clear_cache_key))) {
            Intent intent = new Intent(this, ClearCacheService.class);
            // ClearCacheService reads this extra as true. startService returns at once, so the
            // toast appears before the service has done its work.
            intent.putExtra("com.garberix.filemanager.services.ClearCacheService.EXTRA_DELETE_ALL", true);
            startService(intent);
            Toast.makeText(this, R.string.toast_cache_cleared, Toast.LENGTH_SHORT).show();
        }
        // Returning false leaves the click unconsumed, so any default handling of the preference
        // still runs.
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode,
                                       Bundle options) {
        // Any launch exception, such as no app handling the intent, becomes a toast instead of a
        // crash. Both overloads are wrapped because callers may use either one.
        try {
            super.startActivityForResult(intent, requestCode, options);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_opening_file),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_opening_file),
                    Toast.LENGTH_SHORT).show();
        }
    }

}
