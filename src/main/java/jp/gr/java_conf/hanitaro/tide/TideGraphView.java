/*
 * Draws one day of tide for a port as an Android View. The constructor reads the colors, fixes a
 * 361×460 logical canvas and derives the view's pixel size and text size from the requested
 * height. It also asks the port to compute tide samples at 20-minute steps for the date.
 * onSizeChanged and onMeasure keep the pixel size tied to the height, so the width follows the
 * canvas's aspect ratio. onDraw scales the canvas so every coordinate is logical, then paints the
 * background, daylight band, grid, tide bars with the current slot highlighted, sun times, axis
 * labels, level lines and the high/low time labels. The helpers format times for the default
 * locale.
 */
package jp.gr.java_conf.hanitaro.tide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.gr.java_conf.hanitaro.tide.calendar.CalendarManager;
import jp.gr.java_conf.hanitaro.tide.manager.ColorManager;
import jp.gr.java_conf.hanitaro.tide.manager.PortManager;
import jp.gr.java_conf.hanitaro.tide.util.PreferenceUtl;

public class TideGraphView extends View {
	private final static String TAG = "TideGraphView";
	
	public String getPortName() {
		return portName;
	}

    private static final long serialVersionUID = 1L;
	//グラフ描画可否フラグ
	private boolean isDraw = false;
	//汎用グラフのパラメータ
	//ｘ軸の素刻み(0-1440min 20分間隔
	int err = 0,dialog = 0;
	/**
	 * itv is minutes per tide sample and cox is logical pixels per sample, so one minute spans
	 * 0.25 px. inc is a sample count: 1440/20 is integer division (72), plus 2 gives 74.
	 */
	double itv = 20,inc = 1440/20+2,cox = 20*0.25;
	String[][] portData = new String[50][3];
	private final int canvasWidth;
	private final int canvasHeight;
	private final int gMarginTop;
	private final int gMarginRight;
	private final int gMarginBottom;
	private final int gMarginLeft;
	private static final float baseScaledTextSize = 16.0f;
	private float scaledTextSize = baseScaledTextSize;
	private boolean measured = false;
	//共通色リソース
	private int outlineColor;
	//色リソースの定数（コンストラクタで初期化）
	//ビュー全体の背景色
	private int c_tide_back;
	//グラフ全体の背景色(日中)
	private int c_graph_back;
	//グラフ全体の背景色（夜・限定非表示）
	private int c_graph_night;
	//潮汐のレベル線（横線）
	private int c_graph_h_line;
	//時刻集計線（縦線）
	private int c_graph_v_line;
	//満潮時刻の横線
	private int c_graph_h_flood_line;
	//干潮時刻の横線
	private int c_graph_h_ebb_line;
	//平均潮位の横線
	private int c_graph_h_ave_line;
	//グラフ横軸の数字
	private int c_graph_s_text;
	//グラフに書き込む文字
	private int c_graph_text;
	//日出・日没時刻色
	private int c_graph_sun_text;
	//グラフの水位バー
	private int c_graph_bar;
	//グラフの水位バーの背景
	private int c_graph_bar_back;
	//満潮時刻文字色
	private int c_graph_flood_text;
	//干潮時刻文字色
	private int c_graph_ebb_text;

	private final float scaledDensity;
	/**
	 * Factor from logical canvas units to view pixels; onDraw applies it with canvas.scale before
	 * drawing anything.
	 */
	private float scale;
	private int viewWidth;
	private int viewHeight;
	
	//現在のポート情報
	Port pt;
	//表示している日にち
	int year,month,day;
	
	private final String portName;
	
	public int getViewWidth() {
		return viewWidth;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The scale is recomputed from the new height only, so a width change alone leaves the
		// drawing size unchanged.
		scale = (float) h / (float) canvasHeight;

		viewWidth = (int) ((float) canvasWidth * scale);
		viewHeight = (int) ((float) canvasHeight * scale);
		measure(0, 0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Width is trimmed by the integer part of scaledDensity, e.g. 3 px at density 3.0.
		setMeasuredDimension(
				viewWidth - (int) scaledDensity,
				viewHeight
		);
		
		// 初回のみレイアウトする
		if (!measured) {
			// The flag limits this self-layout at (0,0) to the first measure pass.
			measured = true;
			layout(0,0,viewWidth - (int) scaledDensity,viewHeight);
		}
	}
	
	/**
	 * 潮汐グラフを描画するためのビュー
	 */
    public TideGraphView(Context context, int h, Date date, int portindex) {
        super(context);
        
        ColorManager cm = new ColorManager(context);
        outlineColor = cm.getColor(R.color.text_outline);
        c_tide_back = cm.getColor(R.color.tide_view_back);
        c_graph_back = cm.getColor(R.color.graph_back);
        c_graph_night = cm.getColor(R.color.graph_night);
        c_graph_h_line = cm.getColor(R.color.graph_h_line);
        c_graph_v_line = cm.getColor(R.color.graph_v_line);
        c_graph_h_flood_line = cm.getColor(R.color.graph_h_flood_line);
        c_graph_h_ebb_line = cm.getColor(R.color.graph_h_ebb_line);
        c_graph_h_ave_line = cm.getColor(R.color.graph_h_ave_line);
        c_graph_s_text = cm.getColor(R.color.graph_scale_text);
        c_graph_text = cm.getColor(R.color.graph_text);
        c_graph_sun_text = cm.getColor(R.color.graph_sun_text);
        c_graph_bar = cm.getColor(R.color.graph_bar);
        c_graph_bar_back = cm.getColor(R.color.graph_bar_back);
        c_graph_flood_text = cm.getColor(R.color.graph_flood_text);
        c_graph_ebb_text = cm.getColor(R.color.graph_ebb_text);

        canvasHeight = 460;
		// (int)(74 × 5) − 9 gives 361 logical units of width, against 360 for 24 hours of samples.
		canvasWidth = (int) (inc * cox) - 9;
        
        gMarginLeft = 0;
        gMarginRight = 0;
		gMarginTop = 0;
		gMarginBottom = 25;

		final DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity; any other Context fails this cast with
		// ClassCastException.
		Activity activity = (Activity) context;
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);


		scaledDensity = metrics.scaledDensity;

        scale = (float) h / (float) canvasHeight;

		viewWidth = (int) ((float) canvasWidth * scale);
		viewHeight = (int) ((float) canvasHeight * scale);

		// Recomputing the scale from the truncated pixel width keeps the drawing inside it.
		// Example: h = 920 gives scale 2.0, viewWidth 722 and scale 2.0 again.
		scale =  (float) viewWidth / (float) canvasWidth;

		// The size is divided by scale because canvas.scale multiplies it back in onDraw. Only
		// half of the system font-scale change is applied: fontScale 1.3 gives a factor of 1.15.
		scaledTextSize = baseScaledTextSize * (1 + (getResources().getConfiguration().fontScale - 1) * 0.5f)
				* scaledDensity / scale;

        PortManager pm = PortManager.getInstance();
		pt = pm.getPort(portindex);
        Calendar c = CalendarManager.getCalendarInstance(portindex);

        c.setTime(date);
        //平日ならば次の土曜日に設定
        day = c.get(Calendar.DATE);
        int i = c.get(Calendar.DAY_OF_WEEK);		// 日曜日が１，土曜日が７の値
        if(!(i >= 7 || i <= 1)) { 
        	c.set(Calendar.DATE, day+(7-i));
        }
        
        //日付設定
        c.set(Calendar.DATE,day);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH)+1;
        day = c.get(Calendar.DATE);
        //年月日で潮汐を計算させる
        pt.tide(itv, inc, year, month, day);

		portName = pm.getPort(portindex).getName();

		measure(0,0);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.scale(scale, scale);
    	Paint p = new Paint();
    	p.setAntiAlias(true);
		// 日出・日没時刻
        double[] srh = new double[2];

    	//グラフ色で全体を塗りつぶす
    	p.setColor(c_tide_back);
    	// convRect takes a width and height, not right and bottom corners.
    	canvas.drawRect(convRect(0,0,canvasWidth,canvasHeight),p);
    	
		// 満干潮時刻線描画の為の数値(先に設定しなければ…)
		// 目盛り間隔yitaを潮位の桁数から決める
		double yita = 0.1;
		// The tick step starts at the power of ten of the level's integer digits. A level of 150
		// has 3 digits and gives 100.
		if (pt.getLevel() > 1)
			yita = Math.pow(10, (String.valueOf((int) pt
				.getLevel()).length() - 1));
		else if (pt.getLevel() > 0.1)
			yita = 0.1;
		else
			yita = 0.01;
		// 1mを何ピクセルにするか
		double co = 60 / pt.getLevel();
		// 0mの位置の補正値
		double origin = pt.getLevel() - pt.getLevel() * 2.5;
		// 0mのY座標
		int zeroY = 435 - (int) (-origin * co);
		// yitaの値を整数にさせる
		double ytest = pt.getLevel() / yita;
		// co puts the mean level 60 px above the zero line, and origin = −1.5 × level puts zeroY
		// at 435 − 90 = 345 whatever the level. Here the step is widened: for level 150, ytest =
		// 1.5 gives a step of 200.
		if (ytest > 7) {
			yita *= 10;
		} else if (ytest > 3) {
			yita *= 5;
		} else if (ytest > 0.7) {
			yita *= 2;
		}
    	// Decimal hours become minutes, and minutes × cox / itv is the x position. 6.5 h gives 390
    	// min and x = 97.
    	srh[0] = sun_minute(pt.chancetable.sun_event[2]);
    	srh[1] = sun_minute(pt.chancetable.sun_event[4]);
  	    //日中の背景を塗りつぶす
		p.setColor(c_graph_back);
		// The band spans sunrise to sunset and stops at 435, the top of the 25-unit bottom margin.
		canvas.drawRect(convRect((int)(srh[0]*cox/itv), 0, (int)(srh[1]*cox/itv)-(int)(srh[0]*cox/itv),435), p);
		
    	//縦線描画 2時間ずつ引く
		p.setColor(c_graph_v_line);
		p.setStrokeWidth(0.5f);
		// The step is 5 × 3 × 40 / 20 = 30 units, i.e. 2 hours. With the bound 370 this draws 13
		// lines, at 0 to 360.
		for(int i=0;i<=inc*cox;i+=cox*3*40/itv) {
			canvas.drawLine(i, 0, i, 435, p);
		}		
    	
       	//横線描画
		p.setColor(c_graph_h_line);
		p.setStrokeWidth(0.5f);
		for (int i = -5; i < 12; i++) {
			// A line is drawn only if its label baseline (y + 5) would fall between 15 and 432.
			// (int)(yita × co) is truncated before it is multiplied by i.
			if(15 < (zeroY - (int) (yita * co) * i + 5) && (zeroY - (int) (yita * co) * i + 5) < 432)
				canvas.drawLine(0, zeroY
				- (int) (yita * co) * i, canvasWidth, zeroY
				- (int) (yita * co) * i, p);
		}
       	// 時刻バー描画
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(pt.getTimezone()));
		int iyear,imonth,iday,ihour,iminute;
		iyear = now.get(Calendar.YEAR);
		imonth = now.get(Calendar.MONTH)+1;
		iday = now.get(Calendar.DATE);
		ihour = now.get(Calendar.HOUR_OF_DAY);
		iminute = now.get(Calendar.MINUTE);

		int inow =0;
		// inow is the 1-based index of the 20-minute bar holding the current time. At 13:25, 13 ×
		// 3 + 2 = 41, the bar covering 800–820 minutes.
		if(iminute >= 20) {
			if(iminute >= 40) {
				inow = (ihour * 3 + 3);}
			else {
				inow = (ihour * 3 + 2);
			}
		}else {
			inow = (ihour * 3 + 1);
		}
		Log.d(TAG, "minute:"+iminute+" inow:"+inow);
		
		String dateiz = pt.getTimezone();
    	//夏時間を使わない設定なら現在位置を1時間分戻す
		if(PreferenceUtl.getBoolean("daylight_saving", true) == false) {
			TimeZone tz = TimeZone.getTimeZone(dateiz);
			boolean bdate = tz.inDaylightTime(now.getTime());
			if (bdate)
				inow-=3;
		}

        Path tidePath;
		p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0);
		int oldx = 0, oldy = 0;
		// Bar i spans x = (i − 1) × 5 to i × 5 and ends at tide sample i + 2. Passes with i < 0
		// draw nothing.
		for (int i = -2; i <= inc - 2; i++) {
        	
			// Pass 0 only seeds the starting point, with sample 2 at x = 0.
			if (i == 0) {
				oldx = 0;
				oldy = zeroY
					- (int) ((pt.getTl(i + 2)) * co);
			}

        	if(i > 0) {
        		// The bound is 505, so the 72 bars of a day always pass.
        		if(i < 10080/itv+1) {
        			int newx = (int) (i * cox);
        			int newy = zeroY - (int) ((pt.getTl(i+2)) * co);

        			// 潮位バー
        			tidePath = new Path();
        			// Each bar is a quadrilateral from the previous sample point down to the
        			// baseline at 435 and up to the new point.
        			tidePath.moveTo(oldx, oldy);
        			tidePath.lineTo(oldx,435);
        			tidePath.lineTo(newx,435);
        			tidePath.lineTo(newx,newy);
        			tidePath.close();
        			//現在時刻のバーを強調する
        			if(inow >0 && (i == inow&&year==iyear && month==imonth && day==iday)) {
        				p.setColor(Color.parseColor("#EEFF4500"));
        				canvas.drawPath(tidePath, p);
        			}
        			else if(i == inc -2 +inow && year==iyear && month==imonth && day == iday-1) {
        				p.setColor(Color.parseColor("#EEFF4500"));
        				canvas.drawPath(tidePath, p);
        			}
        			else {
        				p.setColor(c_graph_bar);
        			}        
        			canvas.drawPath(tidePath, p);
        			oldx = newx;
        			oldy = newy;
        		}
        	}
        }
	
        // 日出日没の文字表示
        p.setColor(c_graph_sun_text);
        p.setTextSize(scaledTextSize);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        for (int i = 0; i < 2; i++) {
			double d;
			// Minute values past a day are folded back into 0–24 h before labelling.
			d = srh[i] / 60;
			if (d > 24)
				d = d - 24;
			// The label is shifted 20 units left of the band edge and sits just above the
			// baseline.
			canvas.drawText(sun_print(d), (int) (srh[i]*cox/itv) - 20, 431, p);
		}
        p.setTypeface(Typeface.DEFAULT);

		//横軸(昼より小さい文字)
		p.setColor(c_graph_s_text);
		p.setTextSize((int)(scaledTextSize*0.8));
		int hh = 0;
		//時刻目盛りの作成
		for (int i = 0; i <= inc * cox; i += cox * 3*40/itv) {
			// Japanese locale shows 0–22 hour marks; the last mark at x = 360 wraps to 0.
			if(Locale.JAPAN.equals(Locale.getDefault())) {
				if (hh < 10) {
					canvas.drawText("" + hh, i - (int) (scaledTextSize*0.2), 450, p);
				} else {
					canvas.drawText("" + hh, i - (int) (scaledTextSize*0.4), 450, p);
				}
			}
			else {
				// Other locales use a 12-hour clock: 0 shows as 12 and 14 as 2. The offsets 0.2
				// and 0.4 of the text size shift one- and two-digit labels.
				int tt = hh;
				if(hh > 12) tt = tt-12;
				if(hh == 0) tt = 12;
				if(tt < 10) {
					canvas.drawText(""+tt,i - (int)(scaledTextSize*0.2),450,p);
				}
				else {
					canvas.drawText(""+tt,i - (int)(scaledTextSize*0.4),450,p);
				}
			}
			hh += 2;
			if (hh == 24)
				hh = 0;
		}
		//縦軸数字
		for (int i = -5; i < 12; i++) {
		if(15 < (zeroY - (int) (yita * co) * i + 5) && (zeroY - (int) (yita * co) * i + 5) < 432)
		{
			// Values past ±9 are shown as integers; smaller ones keep yita * i to two decimals.
			if (i *yita > 9 || i *yita < -9) {canvas.drawText(String.valueOf((int) (yita * i)), 4,(zeroY
						- (int) (yita * co) * i + 5), p);}
			else {canvas.drawText(String.valueOf(Math.round(yita * i * 100) / 100.0), 4,(zeroY
						- (int) (yita * co) * i + 5), p);}
		}
	}
	
	//平均潮位横線描画
	p.setColor(c_graph_h_ave_line);
	p.setTextSize(scaledTextSize);
	p.setStrokeWidth(0.8f);
	// With zeroY = 345 this mean-level line lands near y = 285.
	canvas.drawLine(1, zeroY - (int) (pt.getLevel() * co), canvasWidth, zeroY - (int) (pt.getLevel() * co), p);
	//満潮時刻横線描画(縦線含まない)
	p.setColor(c_graph_h_flood_line);
	canvas.drawLine(1, zeroY - (int) (pt.getFlood() * co), canvasWidth, zeroY - (int) (pt.getFlood() * co), p);
	//干潮時刻横線描画(縦線含まない)
	p.setColor(c_graph_h_ebb_line);
	canvas.drawLine(1, zeroY - (int) (pt.getEbb() * co), canvasWidth, zeroY - (int) (pt.getEbb() * co), p);

    	//満潮時刻・干潮時刻線描画
		p.setTextSize(scaledTextSize);
    	p.setTypeface(Typeface.DEFAULT_BOLD);
		boolean iscomp = true;
		for (int i = 0; i < 4; i++) {
			// An hour of 99 marks an absent high/low entry, and it is skipped.
			if (pt.chancetable.hour[i] != 99) {
				// The first entry's kind sets the alternation. It is low if it lies below the next
				// entry, or, without a pair, below the mean level.
				if (i == 0) {
					if ((pt.chancetable.getLeveld(i) != null) && (pt.chancetable.getLeveld(i + 1) != null)) {
						if (pt.chancetable.getLeveld(i) < pt.chancetable.getLeveld(i + 1)) {
							iscomp = false;
						}
					} else if (pt.getLevel() > pt.chancetable
							.getLeveld(i)) {
						iscomp = false;
					}
				}
				int ch;
				if (iscomp) {
					// High labels sit 5 units above their point, and low labels 15 below.
					ch = -5;
				} else {
					ch = 15;
				}
				if (iscomp) {
					p.setColor(c_graph_flood_text);
				} else {
					p.setColor(c_graph_ebb_text);
				}
				iscomp = !iscomp;
				float w = (float)((pt.chancetable.hour[i]*60+pt.chancetable.minute[i])*cox/itv) -20;
				// x is clamped so a label of about 4.5 text sizes stays on the canvas.
				if(w<0) w =0;
				if(w>canvasWidth-4.5*scaledTextSize) w=(float) (canvasWidth-4.5*scaledTextSize);
				drawOutlinedText(canvas, timeLabel(
								pt.chancetable.hour[i],
								pt.chancetable.minute[i]
							),
						w,
						(float) (zeroY - (pt.chancetable.getLeveld(i))*co + ch),
						p);
			}
		}

    	p.setTypeface(Typeface.DEFAULT);
    }

	/**
	 * Japanese locale gives 24-hour "H:MM". Others give 12-hour: 0:05 → "12:05 AM", 12:30 → "12:30
	 * PM", 13:30 → "1:30 PM".
	 */
	private String timeLabel(int hour, int minute) {
		if(Locale.JAPAN.equals(Locale.getDefault())) {
			return hour + ":" + dd(minute);
		}
		else {
			if(hour >12) {
				return hour-12 + ":" + dd(minute) + " PM";
			}
			else if(hour == 0) {
				return hour+12 + ":" + dd(minute) + " AM";
			}
			else if(hour == 12) {
				return hour + ":" + dd(minute) + " PM";
			}
			else
				return hour + ":" + dd(minute) + " AM";
		}
	}

    /**
     * A 2-unit stroke in the outline color is drawn first, then the fill in the caller's color on
     * top.
     */
    private void drawOutlinedText(final Canvas canvas, final String text, final float x, final float y, final Paint paint) {
    	float textSize = paint.getTextSize();
    	int textColor = paint.getColor();
    	paint.setTextSize(textSize);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2.f);
		paint.setColor(outlineColor);
		canvas.drawText(text, x, y, paint);
		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, x, y, paint);
		// The paint is left in FILL_AND_STROKE with stroke width 2, and later labels in the
		// caller's loop inherit this.
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

   private Rect convRect(int px,int py,int rx,int ry) {
       Rect cr = new Rect();
       cr.left = px;
       cr.top = py;
       cr.right = px + rx;
       cr.bottom = py + ry;
       return cr;
   }

   //日出没の描画用分単位出し
    private int sun_minute(double d) {
    	// Decimal hours become whole minutes. 6.75 gives 6 × 60 + 45 = 405.
    	double hour = Math.floor(d);
    	double minute = (d-hour)*60;
    	return (int)(hour*60 + minute);
    }

    //日出没の描画用時間に変換
    private  String sun_print(double d) {
    	// Minutes are truncated: 18.5 gives 18:30, shown as "6:30 PM" outside the Japanese locale.
    	double hour = Math.floor(d);
    	int ihour = (int)hour;
    	double minute = (d-hour)*60;
    	int iminute = (int)minute;
    	return timeLabel(ihour, iminute);

    }
    /**
     * Pads minutes to two digits, e.g. 5 → "05".
     */
    private String dd(int n) {
    	if(n < 10) {
    		return "0"+n;}
    	else return ""+n;
    }

}
