/*
 * Reads a boolean from the default shared preferences through ContextManager's application
 * context, so it works only after TideApplication has set that context.
 */
package jp.gr.java_conf.hanitaro.tide.util;

import androidx.preference.PreferenceManager;

import jp.gr.java_conf.hanitaro.tide.manager.ContextManager;

/**
 * Reads the app's default shared preferences.
 */
public class PreferenceUtl {

    public static boolean getBoolean(String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(ContextManager.getInstance().getApplicationContext())
                .getBoolean(key, defValue);
    }
}
