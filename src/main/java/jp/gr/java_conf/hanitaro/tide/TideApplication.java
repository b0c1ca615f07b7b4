/*
 * Hands the application context to ContextManager when the process starts, before any activity
 * runs.
 */
package jp.gr.java_conf.hanitaro.tide;

import android.app.Application;

import jp.gr.java_conf.hanitaro.tide.manager.ContextManager;

public class TideApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ContextManager.getInstance().setApplicationContext(this);
    }
}
