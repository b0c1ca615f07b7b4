package jp.gr.java_conf.hanitaro.tide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Start and consent (MainActivity) and the privacy screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void withoutConsentPrivacyOpensAndAcceptStoresItAndOpensTheSearchedPort() {
        pref.edit().putInt(PreferenceKey.SEARCH_PORT_ID, 1001).apply();
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        Intent privacyIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PrivacyActivity.class.getName(), privacyIntent.getComponent().getClassName());

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, privacyIntent).setup().get();
        privacy.findViewById(R.id.acceptButton).performClick();
        ShadowActivity shadowPrivacy = shadowOf(privacy);
        assertTrue(privacy.isFinishing());
        assertEquals(PrivacyActivity.RESULT_ACCEPT, shadowPrivacy.getResultCode());
        shadowOf(main).receiveResult(privacyIntent, shadowPrivacy.getResultCode(), null);

        assertEquals(1, pref.getInt(PreferenceKey.PRIVACY, 0));
        Intent tide = shadowOf(main).getNextStartedActivity();
        assertEquals(TideActivity.class.getName(), tide.getComponent().getClassName());
        assertEquals(1001, tide.getIntExtra(MainActivity.PORT_ID, -1));
        assertFalse(main.isFinishing());
    }

    @Test
    public void closeOnThePrivacyScreenEndsTheApp() {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        Intent privacyIntent = shadowOf(main).getNextStartedActivity();
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, privacyIntent).setup().get();
        privacy.findViewById(R.id.closeButton).performClick();
        assertEquals(PrivacyActivity.RESULT_REJECT, shadowOf(privacy).getResultCode());
        shadowOf(main).receiveResult(privacyIntent, PrivacyActivity.RESULT_REJECT, null);
        assertTrue(main.isFinishing());
        assertEquals(0, pref.getInt(PreferenceKey.PRIVACY, 0));
    }

    @Test
    public void linkOpensItsPortAndLeavingTheTideScreenEndsTheApp() {
        pref.edit().putInt(PreferenceKey.PRIVACY, 1).putInt(PreferenceKey.SEARCH_PORT_ID, 1001)
                .putString("display_theme", "dark").apply();
        MainActivity main = start(new Intent(Intent.ACTION_VIEW, Uri.parse("tidenavi://322")));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Intent tide = shadowOf(main).getNextStartedActivity();
        assertEquals(TideActivity.class.getName(), tide.getComponent().getClassName());
        assertEquals(322, tide.getIntExtra(MainActivity.PORT_ID, -1));

        shadowOf(main).receiveResult(tide, 0, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void themeSettingLightOrOtherwiseTheSystem() {
        pref.edit().putString("display_theme", "light").apply();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        pref.edit().putString("display_theme", "system").apply();
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void privacyPageLoadsOnlineFallsBackToTheBundledPageAndOpensOtherLinksOutside() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView webView = privacy.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals(privacy.getString(R.string.link_privacy), shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("https://app.example/privacy"));

        shadowWebView.getWebViewClient().onReceivedError(webView, -2, "offline", privacy.getString(R.string.link_privacy));
        assertEquals("file:///android_asset/privacy.html", shadowWebView.getLastLoadedUrl());

        assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.example/privacy/more"));
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://other.example/"));
        Intent outside = shadowOf(privacy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.example/", outside.getDataString());
    }
}
