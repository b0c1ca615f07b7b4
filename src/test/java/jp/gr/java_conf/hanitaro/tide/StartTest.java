/*
 * Checks under Robolectric how MainActivity routes a start. Without consent it opens the privacy
 * screen and waits for its result. With consent it opens the tide screen for the port from a link,
 * or else for the last searched port, and it finishes itself when that screen closes. Further
 * tests cover the theme preference's night mode and the privacy screen's page handling.
 * StartApp.screenClosed hands results back by restarting, feeding and resuming MainActivity as the
 * system would.
 */
package jp.gr.java_conf.hanitaro.tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Start and consent (MainActivity) and the privacy screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Tests write their preconditions here before starting MainActivity, which reads the same
     * store.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts MainActivity; like Android, pauses and stops it behind the screen it opens. */
    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().pause().stop();
    }

    @Test
    public void withoutConsentPrivacyOpensAndAcceptStoresItAndOpensTheSearchedPortOnce() {
        // A saved search port, so the tide screen opened after consent should show port 1001.
        pref.edit().putInt(PreferenceKey.SEARCH_PORT_ID, 1001).apply();
        ActivityController<MainActivity> main = launch(new Intent(Intent.ACTION_MAIN));
        Intent privacyIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacyIntent.getComponent().getClassName());

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, privacyIntent).setup().get();
        privacy.findViewById(R.id.acceptButton).performClick();
        ShadowActivity shadowPrivacy = shadowOf(privacy);
        assertTrue(privacy.isFinishing());
        // Accept finishes the privacy screen with RESULT_ACCEPT, and MainActivity then stores the
        // consent as 1 under PRIVACY.
        assertEquals(PrivacyActivity.RESULT_ACCEPT, shadowPrivacy.getResultCode());
        StartApp.screenClosed(main, privacyIntent, privacy);

        assertEquals(1, pref.getInt(PreferenceKey.PRIVACY, 0));
        Intent tide = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TideActivity.class.getName(), tide.getComponent().getClassName());
        assertEquals(1001, tide.getIntExtra(MainActivity.PORT_ID, -1));
        // Exactly one tide screen is started; the result causes no second start.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void closeOnThePrivacyScreenEndsTheApp() {
        ActivityController<MainActivity> main = launch(new Intent(Intent.ACTION_MAIN));
        Intent privacyIntent = shadowOf(main.get()).getNextStartedActivity();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, privacyIntent).setup().get();
        privacy.findViewById(R.id.closeButton).performClick();
        // RESULT_REJECT makes MainActivity finish, which ends the app, and no consent is stored,
        // so the default 0 is read back.
        assertEquals(PrivacyActivity.RESULT_REJECT, shadowOf(privacy).getResultCode());
        StartApp.screenClosed(main, privacyIntent, privacy);
        assertTrue(main.get().isFinishing());
        assertEquals(0, pref.getInt(PreferenceKey.PRIVACY, 0));
    }

    @Test
    public void linkOpensItsPortAndBackOnTheTideScreenEndsTheApp() {
        // Consent is already given, so the link goes straight to the tide screen; the dark theme
        // is checked along the way.
        pref.edit().putInt(PreferenceKey.PRIVACY, 1).putInt(PreferenceKey.SEARCH_PORT_ID, 1001)
                .putString("display_theme", "dark").apply();
        ActivityController<MainActivity> main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tidenavi://322")));
        // The dark setting is applied as MODE_NIGHT_YES while MainActivity starts.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Intent tideIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TideActivity.class.getName(), tideIntent.getComponent().getClassName());
        assertEquals(322, tideIntent.getIntExtra(MainActivity.PORT_ID, -1));

        TideActivity tide = Robolectric.buildActivity(TideActivity.class, tideIntent).setup().get();
        // Back finishes the tide screen; handing its result to MainActivity then makes
        // MainActivity finish as well, without starting any new screen.
        tide.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(tide.isFinishing());
        StartApp.screenClosed(main, tideIntent, tide);
        assertTrue(main.get().isFinishing());
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // A link whose port is not a number opens the searched port.
        main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tidenavi://322/")));
        // Worked case: 322 with a trailing slash is not taken as the id, so the 1001 saved at the
        // start of this test is opened.
        assertEquals(1001, shadowOf(main.get()).getNextStartedActivity().getIntExtra(MainActivity.PORT_ID, -1));
    }

    @Test
    public void themeSettingLightOrOtherwiseTheSystem() {
        // Each start reads display_theme again, so one test covers both mappings; system maps to
        // following the system setting.
        pref.edit().putString("display_theme", "light").apply();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        pref.edit().putString("display_theme", "system").apply();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void privacyPageLoadsOnlineFallsBackToTheBundledPageAndOpensOtherLinksOutside() {
        // Started without any extra, the screen loads the link_privacy string resource first.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView webView = privacy.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals(privacy.getString(R.string.link_privacy), shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("https://app.example/privacy"));

        // An error reported for the policy page's own address switches the view to the copy
        // bundled in the app's assets.
        shadowWebView.getWebViewClient().onReceivedError(webView, -2, "offline", privacy.getString(R.string.link_privacy));
        assertEquals("file:///android_asset/privacy.html", shadowWebView.getLastLoadedUrl());

        // Links under the policy address stay in the WebView (false); any other is handed to an
        // ACTION_VIEW intent and consumed (true).
        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.example/privacy/more"));
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/"));
        Intent outside = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/", outside.getDataString());

        // A link that no app opens leaves the policy screen as it is.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, no app resolves a mail link, yet the client still reports it
        // handled and the privacy screen stays open.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:privacy@app.example"));
        assertFalse(privacy.isFinishing());
    }
}
