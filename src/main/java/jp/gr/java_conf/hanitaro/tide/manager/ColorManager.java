/*
 * Resolves display colors as ARGB ints, letting a color saved in the default shared preferences
 * override the packaged resource color. The preferences and the resources are both captured once
 * from the context given to the constructor, so a ColorManager can be kept and queried repeatedly.
 * Callers pass either a resource id or a color name. The name is used both as the preference key
 * and to pick the matching resource default.
 */
package jp.gr.java_conf.hanitaro.tide.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;

import jp.gr.java_conf.hanitaro.tide.R;

public class ColorManager {

	private final Resources resources;
	private final SharedPreferences sp;

	public ColorManager(Context context){
		resources = context.getResources();
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Reads the resource color only. Saved preferences are not consulted on this path.
	 */
	public int getColor(int id) {
		return resources.getColor(id);
	}

	/**
	 * Each known name is looked up with sp.getInt under the same string as its key, so a color
	 * written under that key wins and the resource color is only the fallback. name must not be
	 * null, since equals is called on it.
	 */
	public int getColor(String name) {
		// Opaque blue, returned as is for any name that matches none of the branches below, for
		// example a misspelled key.
		int color = Color.argb(255, 0, 0 ,255);
		// Names are compared case-sensitively with equals, so "Title_Back" falls through to the
		// default.
		if (name.equals("tide_view_back_top")) {
			color = sp.getInt("tide_view_back_top", resources.getColor(R.color.tide_view_back_top));
		} else if (name.equals("tide_view_back_center")) {
			color = sp.getInt("tide_view_back_center", resources.getColor(R.color.tide_view_back_center));
		} else if (name.equals("tide_view_back_bottom")) {
			color = sp.getInt("tide_view_back_bottom", resources.getColor(R.color.tide_view_back_bottom));
		} else if (name.equals("title_back")) {
			color = sp.getInt("title_back", resources.getColor(R.color.title_back));
		} else if (name.equals("title_text")) {
			color = sp.getInt("title_text", resources.getColor(R.color.title_text));
		} else if (name.equals("tide_view_back")) {
			color = sp.getInt("tide_view_back", resources.getColor(R.color.tide_view_back));
		} else if (name.equals("info_text")) {
			color = sp.getInt("info_text", resources.getColor(R.color.info_text));
		} else if (name.equals("info_sun_text")) {
			color = sp.getInt("info_sun_text", resources.getColor(R.color.info_sun_text));
		} else if (name.equals("info_sat_text")) {
			color = sp.getInt("info_sat_text", resources.getColor(R.color.info_sat_text));
		} else if (name.equals("info_flood_text")) {
			color = sp.getInt("info_flood_text", resources.getColor(R.color.info_flood_text));
		} else if (name.equals("info_ebb_text")) {
			color = sp.getInt("info_ebb_text", resources.getColor(R.color.info_ebb_text));
		} else if (name.equals("graph_back")) {
			color = sp.getInt("graph_back", resources.getColor(R.color.graph_back));
		} else if (name.equals("graph_night")) {
			color = sp.getInt("graph_night", resources.getColor(R.color.graph_night));
		} else if (name.equals("graph_scale_text")) {
			color = sp.getInt("graph_scale_text", resources.getColor(R.color.graph_scale_text));
		} else if (name.equals("graph_text")) {
			color = sp.getInt("graph_text", resources.getColor(R.color.graph_text));
		} else if (name.equals("graph_flood_text")) {
			color = sp.getInt("graph_flood_text", resources.getColor(R.color.graph_flood_text));
		} else if (name.equals("graph_ebb_text")) {
			color = sp.getInt("graph_ebb_text", resources.getColor(R.color.graph_ebb_text));
		} else if (name.equals("graph_h_line")) {
			color = sp.getInt("graph_h_line", resources.getColor(R.color.graph_h_line));
		} else if (name.equals("graph_v_line")) {
			color = sp.getInt("graph_v_line", resources.getColor(R.color.graph_v_line));
		} else if (name.equals("graph_h_ave_line")) {
			color = sp.getInt("graph_h_ave_line", resources.getColor(R.color.graph_h_ave_line));
		} else if (name.equals("graph_bar_back")) {
			color = sp.getInt("graph_bar_back", resources.getColor(R.color.graph_bar_back));
		} else if (name.equals("graph_bar")) {
			color = sp.getInt("graph_bar", resources.getColor(R.color.graph_bar));
		} else if (name.equals("calendar_title_back")) {
			color = sp.getInt("calendar_title_back", resources.getColor(R.color.calendar_title_back));
		} else if (name.equals("calendar_title_text")) {
			color = sp.getInt("calendar_title_text", resources.getColor(R.color.calendar_title_text));
		} else if (name.equals("calendar_week_back")) {
			color = sp.getInt("calendar_week_back", resources.getColor(R.color.calendar_week_back));
		} else if (name.equals("calendar_week_text")) {
			color = sp.getInt("calendar_week_text", resources.getColor(R.color.calendar_week_text));
		} else if (name.equals("calendar_back")) {
			color = sp.getInt("calendar_back", resources.getColor(R.color.calendar_back));
		} else if (name.equals("calendar_text")) {
			color = sp.getInt("calendar_text", resources.getColor(R.color.calendar_text));
		}
		return color;
	}
}
