package jp.gr.java_conf.hanitaro.tide.manager;

import android.content.Context;

/**
 * Holds the application context for the managers, which are singletons without a context of their
 * own. TideApplication sets it when the app starts.
 */
public class ContextManager {

	private static final ContextManager instance = new ContextManager();

	private Context applicationContext;

	private ContextManager() {
	}

	public static ContextManager getInstance() {
		return instance;
	}

	public void setApplicationContext(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public Context getApplicationContext() {
		return applicationContext;
	}
}
