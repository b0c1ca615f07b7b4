/*
 * Vertical opacity slider: the cursor stays centred horizontally, and its height maps linearly to
 * alpha, 255 at the top edge and 0 at the bottom. Both pixel sizes are read from the layout
 * attributes.
 */
package jp.gr.java_conf.hanitaro.lib.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import jp.gr.java_conf.hanitaro.lib.util.AttributeSetUtil;

public class AlphaColorView extends ColorView {
	private final int heightPixcel;
	private final int widthPixcel;

	public AlphaColorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ContextThemeWrapper c = (ContextThemeWrapper) context;
		heightPixcel = AttributeSetUtil.getLayoutHeight(attrs, c);
		widthPixcel = AttributeSetUtil.getLayoutWidth(attrs, c);
		
		cursorX = (widthPixcel / 2.0f);
	}

	@Override
	public float getAlpha() {
		// Inverse of setAlpha: a cursor 0.8 of the way down gives 255 × 0.2 = 51.
		return (int) (255.0f * (1.0f - (cursorY / heightPixcel)));
	}

	@Override
	public void setAlpha(int alpha) {
		float y = (255 - alpha) / 255.0f * heightPixcel;
		drawCursor((widthPixcel / 2), y);// X座標は中心とする
	}

	@Override
	public void drawCursor(float x, float y) {
		if (y < 0) {
			y = 0;
		}
		if (y > heightPixcel) {
			y = heightPixcel;
		}
		super.drawCursor((widthPixcel / 2), y);
	}

}
