/*
 * Dialog preference that edits one ARGB colour through linked controls: a hue–saturation plane, a
 * value strip, an opacity strip, four ARGB seek bars and a hex label. The three colour views hold
 * the colour only as cursor positions, and getAlphaColor and getColor rebuild it from them on
 * demand. Touches and seek bar moves update those cursors, then refresh the previews, bars and
 * label from the rebuilt colour. The views exist only after onBindDialogView, and a positive close
 * writes the colour under the preference key.
 */
package jp.gr.java_conf.hanitaro.lib.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import jp.gr.java_conf.hanitaro.lib.R;

/**
 * カラーピッカーのPreference
 *
 */
public class ColorPickerPreference extends DialogPreference implements
		OnTouchListener, OnSeekBarChangeListener {
	private HSColorView hsColorView;
	private VColorView vColorView;
	private AlphaColorView aColorView;
	private ImageView colorView;

	private SeekBar opaSeekBar;
	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;
	private TextView textView;
	/**
	 * Static, so every instance shares it, and each constructor reassigns it to the default
	 * preferences of its own context.
	 */
	private static SharedPreferences sp;
	/**
	 * Kept here instead of being passed to the superclass, so in this class only onDialogClosed
	 * calls it, after the new colour is committed.
	 */
	private OnPreferenceChangeListener changeListener;
	
	private final int defaultColor;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		setDialogLayoutResource(R.layout.color_picker_preference);// レイアウト設定
		TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.ColorPickerPreference);
		// Falls back to white when the defaultColor attribute is absent, and is used only when
		// nothing is stored under the key.
		defaultColor=a.getColor(R.styleable.ColorPickerPreference_defaultColor, Color.WHITE);
		Log.d("AAA",defaultColor+"");
		a.recycle();
	}

	@Override
	public void setOnPreferenceChangeListener(OnPreferenceChangeListener l) {
		changeListener = l;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {//保存かキャンセルか
			Editor edit = sp.edit();
			edit.putInt(getKey(), getAlphaColor());
			edit.commit();
			if (changeListener != null) {
				changeListener.onPreferenceChange(this, getAlphaColor());
			}
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// Hue-Saturation
		hsColorView = view.findViewById(R.id.HSColorView);
		hsColorView.setOnTouchListener(this);

		// Value
		vColorView = view.findViewById(R.id.VColorView);
		vColorView.setOnTouchListener(this);

		// Alpha
		aColorView = view.findViewById(R.id.AlphaColorView);
		aColorView.setBackgroundColor(getAlphaColor());
		aColorView.setOnTouchListener(this);

		colorView = view.findViewById(R.id.ColorView);
		colorView.setBackgroundColor(getColor());

		opaSeekBar = view.findViewById(R.id.opacitySeekBar);
		opaSeekBar.setOnSeekBarChangeListener(this);

		redSeekBar = view.findViewById(R.id.rSeekBar);
		redSeekBar.setOnSeekBarChangeListener(this);

		greenSeekBar = view.findViewById(R.id.gSeekBar);
		greenSeekBar.setOnSeekBarChangeListener(this);

		blueSeekBar = view.findViewById(R.id.bSeekBar);
		blueSeekBar.setOnSeekBarChangeListener(this);

		textView = view.findViewById(R.id.colorTextView);
		
		// The stored colour wins over the default. The order below matters because the bars and
		// label are derived from the cursors that are set first.
		int color=sp.getInt(getKey(), defaultColor);
		Log.d("AAA",String.format("%x", color));
		setColor2ColorView(color);
		setColor2Progress();
		setColor2Text();
	}

	private void setColor2Text() {
		// Each channel is two hex digits in ARGB order, so half-transparent red 0x80FF0000 prints
		// as #80FF0000.
		String text = "#" + String.format("%02x%02x%02x%02x", Color.alpha(getAlphaColor()), Color.red(getAlphaColor()), Color.green(getAlphaColor()), Color.blue(getAlphaColor()));
		textView.setText(text.toUpperCase());
	}

	private void setColor2Progress() {
		opaSeekBar.setProgress(Color.alpha(getAlphaColor()));
		redSeekBar.setProgress(Color.red(getAlphaColor()));
		greenSeekBar.setProgress(Color.green(getAlphaColor()));
		blueSeekBar.setProgress(Color.blue(getAlphaColor()));
	}

	public int getAlphaColor() {
		return Color.HSVToColor(
				(int) aColorView.getAlpha(),//alpha
				new float[] {//hue saturation value
						hsColorView.getHue(),
						hsColorView.getSaturation(),
						vColorView.getValue() });
	}

	public int getColor() {
		return Color.HSVToColor(
				new float[] {//hue saturation value
						hsColorView.getHue(),
						hsColorView.getSaturation(),
						vColorView.getValue() });
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every registered view is a ColorView subclass, and its override clamps the touch point.
		ColorView cv = (ColorView) v;
		cv.drawCursor(event.getX(), event.getY());

		// The value strip's gradient depends on hue and saturation, so both are pushed to it
		// before its redraw.
		if (v instanceof HSColorView) {
			vColorView.setHue(hsColorView.getHue());
			vColorView.setSaturation(hsColorView.getSaturation());
			
			vColorView.invalidate();
			
			aColorView.setBackgroundColor(getAlphaColor());
			aColorView.invalidate();
			colorView.setBackgroundColor(getColor());
			colorView.invalidate();
		}

		if (v instanceof VColorView) {
			aColorView.setBackgroundColor(getAlphaColor());
			aColorView.invalidate();
			
			colorView.setBackgroundColor(getColor());
			colorView.invalidate();
		}

		if (v instanceof AlphaColorView) {
			aColorView.setBackgroundColor(getAlphaColor());
			aColorView.invalidate();
		}

		setColor2Progress();
		setColor2Text();
		// Returning true consumes the gesture, so move events keep arriving while the user drags.
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
		// setColor2Progress moves the bars programmatically, which reports fromUser as false.
		// Skipping those calls keeps the bars from feeding the colour back into the views.
		if (fromUser) {
			if (seekBar == opaSeekBar) {
				aColorView.setAlpha(i);
				aColorView.setBackgroundColor(getAlphaColor());
				aColorView.invalidate();
			} else {
				// An RGB change is converted back to HSV, so the cursors jump to match. For a
				// grey, hue and saturation come out as 0.
				setColor2ColorView(Color.argb(opaSeekBar.getProgress(), redSeekBar.getProgress(),
						greenSeekBar.getProgress(), blueSeekBar.getProgress()));
			}
			setColor2Text();
		}
	}

	private void setColor2ColorView(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsColorView.setHueSaturation(hsv[0], hsv[1]);
		vColorView.setHue(hsv[0]);
		vColorView.setSaturation(hsv[1]);
		vColorView.setValue(hsv[2]);
		aColorView.setAlpha(Color.alpha(color));

		// The cursors are positioned before the backgrounds below, because those backgrounds read
		// them back through getAlphaColor and getColor.
		aColorView.setBackgroundColor(getAlphaColor());
		aColorView.invalidate();
		colorView.setBackgroundColor(getColor());
		colorView.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
