/*
 * Base view for the picker's touch surfaces: it stores a cursor position that subclasses clamp and
 * interpret. On every draw it paints that position as a black ring inside a white ring, so the
 * cursor stays visible on light or dark backgrounds.
 */
package jp.gr.java_conf.hanitaro.lib.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

/**
 * カラービュー
 *
 */
public class ColorView extends ImageView {
	private final float scaledDensity;

	protected float cursorX;
	protected float cursorY;
	
	public ColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a ContextThemeWrapper, or this cast throws ClassCastException.
		ContextThemeWrapper c = (ContextThemeWrapper) context;
		this.scaledDensity = c.getResources().getDisplayMetrics().scaledDensity;
		Log.d("Tide4Android","ColorView#ColorView:"+scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);// アンチエイリアス
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(scaledDensity*1.0f);
		paint.setStyle(Paint.Style.STROKE);// 線設定
		canvas.drawCircle(cursorX, cursorY, scaledDensity*5.0f, paint);// CursorX, CursorY
																	// は座標
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(scaledDensity*1.0f);
		paint.setStyle(Paint.Style.STROKE);// 線設定
		canvas.drawCircle(cursorX, cursorY, scaledDensity*6.0f, paint);// CursorX, CursorY
																	// は座標
	}

	/**
	 * Subclasses override this to clamp the coordinates before calling it, and invalidate
	 * schedules onDraw to move the rings.
	 */
	public void drawCursor(float x, float y) {
		cursorX = x;
		cursorY = y;
		invalidate();
	}
}
