/*
 * Derives language and height units from the default locale and the data_units preference.
 */
package jp.gr.java_conf.hanitaro.tide.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class EnvManager {

	private static EnvManager instance = new EnvManager();

	private EnvManager(){

	}

	public static EnvManager getInstance() {
		return instance;
	}

	public boolean isEnglish(){
		// Any default locale other than Locale.JAPAN, even plain ja without a country, counts as
		// English.
		return !Locale.JAPAN.equals(Locale.getDefault());
	}

	public boolean isFeet(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ContextManager.getInstance().getApplicationContext());
		// Without a saved data_units value, non-Japan locales default to feet and Japan defaults
		// to meters. Any stored value other than feet gives false.
		String unit = isEnglish() ? sp.getString("data_units", "feet") : sp.getString("data_units", "meters");
		return ("feet".equals(unit));
	}

	public String getUnitName(){
		if(isFeet())
			return "ft";
		else
			return "cm";
	}

	public double getUnitConv(){
		if(isFeet())
			return 0.03280839895013123;
		else
			return 1d;
	}

	public int getUnitScale(){
		if(isFeet())
			return 2;
		else
			return 0;
	}
}
