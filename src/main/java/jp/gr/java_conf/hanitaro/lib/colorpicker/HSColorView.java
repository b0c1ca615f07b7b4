/*
 * Hue–saturation plane: a 361×101 bitmap, with hue along x and saturation rising from bottom to
 * top at full value, is stretched to the layout's pixel size as the background. The clamped cursor
 * position is read back as hue and saturation.
 */
package jp.gr.java_conf.hanitaro.lib.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import jp.gr.java_conf.hanitaro.lib.util.AttributeSetUtil;

public class HSColorView extends ColorView {

	private final int height = 101;
	private final int width = 361;
	private final int widthPixcel;
	private final int heightPixcel;
	
	public HSColorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ContextThemeWrapper c = (ContextThemeWrapper) context;
		widthPixcel = AttributeSetUtil.getLayoutWidth(attrs, c);
		heightPixcel = AttributeSetUtil.getLayoutHeight(attrs, c);

		// Row y from the bottom gets saturation y/100, so the top row is 1.0 and the bottom row is
		// 0.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				b.setPixel(x, height - y - 1,
						Color.HSVToColor(new float[] { x, y / 100f, 1 }));
			}
		}
		BitmapDrawable bmpDrawable = new BitmapDrawable(
				Bitmap.createScaledBitmap(b, widthPixcel, heightPixcel, false));
		setBackgroundDrawable(bmpDrawable);
	}

	public float getHue() {
		return cursorX / widthPixcel * width;
	}

	public float getSaturation() {// saturation
		// Scales the cursor to the 101-row grid. cursorY 0 gives (101 − 0 − 1)/100 = 1.0, and the
		// bottom edge gives y = 101, which returns 0.
		float y = cursorY / heightPixcel * height;
		if (y > 100) {
			return 0;
		} else {
			return (height - y - 1) / 100;
		}
	}

	/**
	 * @param h hue:0.0~360.0の範囲
	 * @param s Saturation:0.0~1.0の範囲
	 */
	public void setHueSaturation(float h, float s) {
		drawCursor(h / 360.f * widthPixcel, (1.f - s) * heightPixcel);
	}

	/**
	 * Clamps both coordinates to the view, so getHue and getSaturation only read positions inside
	 * the stretched bitmap.
	 */
	@Override
	public void drawCursor(float x, float y) {
		if (x < 0) {
			x = 0;
		}
		if (x > widthPixcel) {
			x = widthPixcel;
		}

		if (y < 0) {
			y = 0;
		}
		if (y > heightPixcel) {
			y = heightPixcel;
		}

		super.drawCursor(x, y);
	}
}
