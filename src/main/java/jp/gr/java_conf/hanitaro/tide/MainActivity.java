/*
 * Routes each launch to exactly one screen. onCreate applies the saved display theme and picks a
 * port id from the launch URI or from preferences. onStart then opens either the privacy screen or
 * the tide screen. The routed flag, set in onCreate and onStart, limits this to one screen per
 * launch. onActivityResult finishes this activity when the tide screen returns or consent is
 * refused. Accepting stores consent and opens the tide screen with the same port id.
 */
package jp.gr.java_conf.hanitaro.tide;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

public class MainActivity extends Activity {
    /**
     * Extra key under which portId is handed to TideActivity.
     */
    static final String PORT_ID = "PORT_ID";
    /**
     * Request codes that tell the two child screens apart in onActivityResult.
     */
    static final int REQUEST_TIDE = 0;
    static final int REQUEST_PRIVACY = 1;
    private int portId;
    private boolean routed;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has already opened its screen.
        routed = savedInstanceState != null;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final int searchPortId = pref.getInt(PreferenceKey.SEARCH_PORT_ID, 0);
        // Any value other than "dark" or "light", including the default "system", falls through to
        // following the system night mode.
        final String theme = pref.getString("display_theme", "system");
        if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if ("light".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
        final Intent launchIntent = getIntent();
        // Without URI data, or when its port is not a number, the last searched port is used, or 0
        // if none was ever saved.
        if (launchIntent.getDataString() == null) {
            portId = searchPortId;
        } else {
            try {
                portId = Integer.parseInt(launchIntent.getDataString().replace("tidenavi://", ""));
            } catch (NumberFormatException e) {
                portId = searchPortId;
            }
        }
        Log.d("tide", "portId:" + portId);
        Log.d("tide", "launchIntent:" + launchIntent.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // One launch opens one screen; coming back into view opens none.
        if (routed) {
            return;
        }
        routed = true;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // PRIVACY stays 0 until consent is written in onActivityResult, so a first launch always
        // opens the privacy screen.
        final int privacy = pref.getInt(PreferenceKey.PRIVACY, 0);
        if (privacy > 0) {
            Intent intent = new Intent(this, TideActivity.class);
            intent.putExtra(PORT_ID, portId);
            startActivityForResult(intent, REQUEST_TIDE);
        } else {
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivityForResult(intent, REQUEST_PRIVACY);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the tide screen, including a back press, ends this activity instead of
        // leaving a blank screen behind.
        if (requestCode == REQUEST_TIDE) {
            finish();
        }

        if (requestCode == REQUEST_PRIVACY) {
            // Only RESULT_ACCEPT counts as consent; it is saved so later starts skip the privacy
            // screen.
            if (resultCode == PrivacyActivity.RESULT_ACCEPT) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit().putInt(PreferenceKey.PRIVACY, 1).apply();
                Intent intent = new Intent(this, TideActivity.class);
                intent.putExtra(PORT_ID, portId);
                startActivityForResult(intent, REQUEST_TIDE);
            } else {
                // Any other result code, such as a cancel from back, finishes without saving
                // consent, so the next launch shows the privacy screen again.
                finish();
            }
        }
    }
}
