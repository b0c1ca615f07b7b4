package jp.gr.java_conf.hanitaro.lib.util;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

/**
 * The pixel size that a view's layout attributes give; the views that use it have fixed sizes.
 */
public class AttributeSetUtil {

	public static int getLayoutWidth(AttributeSet attrs, ContextThemeWrapper context) {
		return getDimensionPixelSize(attrs, context, android.R.attr.layout_width);
	}

	public static int getLayoutHeight(AttributeSet attrs, ContextThemeWrapper context) {
		return getDimensionPixelSize(attrs, context, android.R.attr.layout_height);
	}

	private static int getDimensionPixelSize(AttributeSet attrs, ContextThemeWrapper context, int attr) {
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { attr });
		int size = a.getDimensionPixelSize(0, 0);
		a.recycle();
		return size;
	}
}
