/*
 * Horizontal brightness (HSV value) slider. Its background is rebuilt on each draw from the hue
 * and saturation pushed in by the caller, darkest at the left and brightest at the right. The
 * cursor moves only along x, at mid-height.
 */
package jp.gr.java_conf.hanitaro.lib.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;

import jp.gr.java_conf.hanitaro.lib.util.AttributeSetUtil;

public class VColorView extends ColorView {
	private float hue = 0;
	private float saturation = 100;
	private int width;
	private final int widthPixcel;
	private final int heightPixcel;


	public VColorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ContextThemeWrapper c = (ContextThemeWrapper) context;
		widthPixcel = AttributeSetUtil.getLayoutWidth(attrs, c);
		heightPixcel = AttributeSetUtil.getLayoutHeight(attrs, c);

		cursorX = widthPixcel;
		cursorY = heightPixcel / 2;

		// Builds a first background from the layout sizes, before the view has been measured.
		drawColorImage(widthPixcel, heightPixcel);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilding here lets setHue and setSaturation take effect on the next invalidate,
		// without either of them regenerating the image.
		drawColorImage(getWidth(),getHeight());
		super.onDraw(canvas);
	}

	private void drawColorImage(int width, int height) {
		// Column x of the 101-wide strip has value x/100, so the strip runs from 0 to 1.0 before
		// it is scaled to the view size.
		this.width = 101;
		int maxLightValueHeight=21;
		Bitmap b = Bitmap.createBitmap(this.width, maxLightValueHeight, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < this.width; x++) {
			int color = Color.HSVToColor(
					new float[] {
							hue, saturation, x / 100f });
			for (int y = 0; y < maxLightValueHeight; y++) {
				b.setPixel(x, y, color);
			}
		}
		BitmapDrawable bmpDrawable = new BitmapDrawable(
				Bitmap.createScaledBitmap(b, width, height, false));
		setBackgroundDrawable(bmpDrawable);
	}
	public void setColor(int color){
		setBackgroundColor(color);
		invalidate();
	}
	public void setHue(float hue) {
		this.hue = hue;
	}

	public void setSaturation(float saturation) {
		this.saturation = saturation;
	}

	public float getValue() {
		// Maps the cursor onto the 101 columns, so a cursor halfway across gives 50.5 / 100 =
		// 0.505.
		float x = cursorX / widthPixcel * this.width;
		if (x > 100) {
			return 100;
		} else {
			return x / 100;
		}
	}

	@Override
	public void drawCursor(float x, float y) {
		if (x < 0) {
			x = 0;
		}
		if (x > widthPixcel) {
			x = widthPixcel;
		}
		super.drawCursor(x, heightPixcel / 2);
	}

	/**
	 * @param i value:0.0~1.0の範囲
	 */
	public void setValue(float i){
		drawCursor(i*widthPixcel, heightPixcel / 2);
	}
}
