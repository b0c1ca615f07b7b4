/*
 * Holds one tide station's position, mean level and timezone, and predicts a day of tide levels
 * plus its high and low water times from 45 harmonic constituents. tide() loads the constituent
 * amplitudes and lags once through buildHarmonic, works out each constituent's astronomical
 * argument, node correction and amplitude factor for the date, then sums the constituents at each
 * sample into tl. Each sample is also passed to a Lagrange checker, whose extremes fill
 * chancetable. The getters scale stored levels by the unit factor captured at construction, and
 * getSiona maps chancetable.age to a label, so tide must run before tl, flood, ebb or the label
 * carry values for a date.
 */
package jp.gr.java_conf.hanitaro.tide;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.TimeZone;

import jp.gr.java_conf.hanitaro.tide.manager.DatabaseManager;
import jp.gr.java_conf.hanitaro.tide.manager.EnvManager;
import jp.gr.java_conf.hanitaro.tide.util.PreferenceUtl;

/**
 ***********************************************************************
 *
 * 地点 クラス
 *
 ***********************************************************************
 */
public class Port {
	/** 地点ID **/
	private final int id;
	/** 地点名 **/
	private final String name;
	/** 緯度 **/
	private final double latitude;
	/** 経度 **/
	private final double longitude;
	/** 平均水面 **/
	private final double level;
	/** タイムゾーン **/
	private final String timezone;
	/** 基準経線 **/
	private final int baselon;
	/** 表示単位への変換係数 **/
	private final double unitConv;
	/** 調和常数を構築済みか **/
	private boolean buildedHarmonics = false;
	/** 満潮の水面 **/
	private double flood;
	/** 干潮の水面 **/
	private double ebb;
	/** 調和分解した振幅 **/
	private final double[] hr = new double[45];
	/** 調和分解した遅角 **/
	private final double[] pl = new double[45];
	/** 潮位推算で求めたその日の満干潮の時刻や水面高 **/
	public Chancetable chancetable;
	/** 潮位表の推算値 **/
	private final double[] tl = new double[285];

	/**
	 *******************************************************************
	 * 地点のコンストラクタ<br>
	 * @param id
	 * @param name
	 * @param latitude
	 * @param longitude
	 * @param level
	 * @param timezone
	 * @param baselon
	 *******************************************************************
	 */
	public Port(int id, String name, double latitude, double longitude, double level, String timezone, int baselon) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.level = level;
		this.timezone = timezone;
		this.baselon = baselon;
		// The unit factor is read once here, so a later unit change in EnvManager does not reach
		// this Port's level getters.
		this.unitConv = EnvManager.getInstance().getUnitConv();
		// The table is created with a reference back to this Port, but its times and levels are
		// filled only by tide().
		chancetable = new Chancetable(this);
	}
	
	/**
	 *******************************************************************
	 * 指定の年月日に対して潮位推算を行う<br>
	 * @param minutes 推算間隔(分)
	 * @param period 推算する点数
	 * @param year
	 * @param month
	 * @param day
	 *******************************************************************
	 */
	public void tide(double minutes, double period, int year, int month, int day) {
		// 指定の年、月、日と、タイムゾーンを設定
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		// Calendar months are zero-based, so March (3) is set as 2; the time of day stays at the
		// current clock time from getInstance.
		cal.set(year, month - 1, day);
		// タイムゾーンから時間オフセットを算出(サマータイムを考慮)
		double h = TimeZone.getTimeZone(timezone).getRawOffset()/1000/60/60;
		// One hour is added only when the daylight_saving preference (default true) is on and the
		// zone is in daylight time at cal's instant.
		if (PreferenceUtl.getBoolean("daylight_saving", true) == true) {
			if (TimeZone.getTimeZone(timezone).inDaylightTime(cal.getTime()) == true) {
				h += 1;
			}
		}
		// Each hour of offset is 15 degrees of longitude, so an offset of +9 hours gives 135
		// degrees.
		double reciph = h * 15;	// タイムゾーンの基準経度
		// 各分潮のパラメータを構築
		buildHarmonic();
		// ラグランジュ補間のオブジェクト
		Lagrange lag = new Lagrange();
		// 月の日数
		int[] m2 = {31,31,28,31,30,31,30,31,31,30,31,30,31};
		// 閏年の判断
		Calendar cal2 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal2.set(Calendar.YEAR,year);
		cal2.set(Calendar.MONTH,2);	// (3月)
		cal2.set(Calendar.DATE,0); // (前月末日の日付)
		// Setting March with day 0 rolls back to the last day of February, so m2[2] becomes 29 in
		// a leap year and 28 otherwise. m2[0] is never read, because serial indexes m2 by month
		// number from 1.
		m2[2] = cal2.get(Calendar.DATE);
		// 経度に掛ける係数
		int n4[] = {0,0,0,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,2,2,2,2,2,3,3,3,3,4,4,6,6,1,1,1,4,4};
		// 各分潮の角速度
		double an[] = {0.0410686,0.0821373,0.5443747,1.0158958,1.0980331,13.3986609,13.4715145,13.9430356,
				14.0251729,14.4920521,14.9178647,14.9589314,15.0000000,15.0410686,15.0821353,15.1232059,
				15.5854433,16.0569644,16.1391017,27.8953548,27.9682084,28.4397295,28.5125831,28.9019669,
				28.9841042,29.4556253,29.5284789,29.9589333,30.0000000,30.0410667,30.0821373,31.0158958,
				42.9271398,43.4761563,44.0251729,45.0410686,57.9682084,58.9841042,86.9523127,87.9682084,
				12.8542862,14.4966939,14.9589314,57.4238337,60.0000000};
		// 各分潮の位相
		double w[] = new double[45];
		// 各分潮の振幅係数
		double po[] = new double[45];
		// 各分潮の天文引数
		double v[] = new double[45];
		// 各分潮の補正角
		double u[] = new double[45];
		// 振幅係数
		double f[] = new double[10];
		// 補正角
		double ep[] = new double[10];
		// 経過日数
		int dj = serial(month, day, m2) + (int) Lib.fix((year + 3) / 4) - 500;
		// 2000年からの経過年
		double yt = year - 2000;
		// dj is 0 on 1 January 2000: serial gives 0 and (2000+3)/4 = 500. yt is also 0 then, so
		// each longitude reduces to its constant there.
		// 平均月黄経
		double moonlon = Lib.rnd36(Lib.rnd36(129.38471 * yt) + 211.728 + Lib.rnd36(13.176396 * dj));
		// 平均太陽黄経
		double sunlon = Lib.rnd36(Lib.rnd36(-0.23871 * yt) + 279.974 + Lib.rnd36(0.985647 * dj));
		// 平均月近点黄経
		double moonorb = Lib.rnd36(Lib.rnd36(40.66229 * yt) + 83.298 + Lib.rnd36(0.111404 * dj));
		// 月の昇交点黄経
		double node = Lib.rnd36(Lib.rnd36(yt * -19.32812) + 125.071 + Lib.rnd36(dj * -0.052954));
		// Each v[i] is constituent i's argument in degrees, built from the four mean longitudes
		// plus a constant; entries equal to another one copy it. Wrapping happens later, once u[i]
		// is added.
		v[0] = sunlon;
		v[1] = 2 * sunlon;
		v[2] = moonlon - moonorb;
		v[3] = 2 * moonlon - 2 * sunlon;
		v[4] = 2 * moonlon;
		v[5] = -3 * moonlon + sunlon + moonorb + 270;
		v[6] = -3 * moonlon + 3 * sunlon - moonorb + 270;
		v[7] = -2 * moonlon + sunlon + 270;
		v[8] = -2 * moonlon + 3 * sunlon - 270;
		v[9] = -moonlon + sunlon + 90;
		v[10] = -2 * sunlon + 192;
		v[11] = -sunlon + 270;
		v[12] = 180;
		v[13] = sunlon + 90;
		v[14] = 2 * sunlon + 168;
		v[15] = 3 * sunlon + 90;
		v[16] = moonlon + sunlon - moonorb + 90;
		v[17] = 2 * moonlon - sunlon - 270;
		v[18] = 2 * moonlon + sunlon + 90;
		v[19] = -4 * moonlon + 2 * sunlon + 2 * moonorb;
		v[20] = -4 * moonlon + 4 * sunlon;
		v[21] = -3 * moonlon + 2 * sunlon + moonorb;
		v[22] = -3 * moonlon + 4 * sunlon - moonorb;
		v[23] = -2 * moonlon + 180;
		v[24] = -2 * moonlon + 2 * sunlon;
		v[25] = -moonlon + moonorb + 180;
		v[26] = -moonlon + 2 * sunlon - moonorb + 180;
		v[27] = -sunlon + 282;
		v[28] = 0;
		v[29] = sunlon + 258;
		v[30] = 2 * sunlon;
		v[31] = v[3];
		v[32] = -4 * moonlon + 3 * sunlon + 270;
		v[33] = -3 * moonlon + 3 * sunlon + 180;
		v[34] = -2 * moonlon + 3 * sunlon + 90;
		v[35] = v[13];
		v[36] = v[20];
		v[37] = v[24];
		v[38] = -6 * moonlon + 6 * sunlon;
		v[39] = v[20];
		v[40] = -4 * moonlon + sunlon + 2 * moonorb + 270;
		v[41] = v[9];
		v[42] = v[11];
		v[43] = -5 * moonlon + 4 * sunlon + moonorb;
		v[44] = 0;
		// 昇交点黄経による補正角
		double nodeRad = node * Lib.DR;
		double node2 = node * 2.0;
		double node3 = node * 3.0;
		double sinN = Math.sin(nodeRad);
		double sin2N = Math.sin(Lib.rnd36(node2) * Lib.DR);
		double sin3N = Math.sin(Lib.rnd36(node3) * Lib.DR);
		ep[0] = 0;
		// ep[1] to ep[7] are node corrections in degrees from sin N, sin 2N and sin 3N of the node
		// longitude.
		ep[1] = -23.74 * sinN + 2.68 * sin2N - 0.38 * sin3N;
		ep[2] = 10.8 * sinN - 1.34 * sin2N + 0.19 * sin3N;
		ep[3] = -8.86 * sinN + 0.68 * sin2N - 0.07 * sin3N;
		ep[4] = -12.94 * sinN + 1.34 * sin2N - 0.19 * sin3N;
		ep[5] = -36.68 * sinN + 4.02 * sin2N - 0.57 * sin3N;
		ep[6] = -2.14 * sinN;
		ep[7] = -17.74 * sinN + 0.68 * sin2N - 0.04 * sin3N;
		double moonorb2 = moonorb * 2.0;
		double rad1 = moonorb2 * Lib.DR;
		double rad2 = (moonorb2 - node) * Lib.DR;
		double rad3 = (moonorb2 - node2) * Lib.DR;
		double ep8Cos = 1.0 - Math.cos(rad1) * 0.2505 - Math.cos(rad2) * 0.1102 - Math.cos(rad3) * 0.0156
				- Math.cos(nodeRad) * 0.037;
		double ep8Sin = Math.sin(rad1) * -0.2505 - Math.sin(rad2) * 0.1102 - Math.sin(rad3) * 0.0156
				- Math.sin(nodeRad) * 0.037;
		// atan2 keeps the angle in the right quadrant even when ep8Cos is negative; f[8] later
		// takes the length of the same vector.
		ep[8] = Math.atan2(ep8Sin, ep8Cos) * Lib.RD;
		double rad4 = moonorb * Lib.DR;
		double rad5 = (moonorb - node) * Lib.DR;
		double ep9Cos = Math.cos(rad4) * 2.0 + Math.cos(rad5) * 0.4;
		double ep9Sin = Math.sin(rad4) + Math.sin(rad5) * 0.2;
		// ep[9] is built the same way from the perigee angle and the perigee minus node angle.
		ep[9] = Math.atan2(ep9Sin, ep9Cos) * Lib.RD;
		// 各分潮の補正角
		u[0] = 0;    u[1] = 0;    u[2] = 0;    u[3] = -ep[6];    u[4] = ep[1];
		u[5] = ep[2];u[6] = ep[2];u[7] = ep[2];u[8] = ep[6];     u[9] = ep[9];
		u[10]= 0;    u[11] = 0;   u[12] = 0;   u[13] = ep[3];    u[14] = 0;
		u[15]= 0;    u[16] = ep[4];u[17] = -ep[2];u[18] = ep[5]; u[19] = ep[6];
		u[20]= ep[6];u[21] = ep[6];u[22] = ep[6];             u[23] = ep[2];
		u[24]= ep[6];u[25] = ep[6];                           u[26] = ep[8];
		u[27]= 0;    u[28] = 0;                               u[29] = 0;
		u[30]= ep[7];u[31] = -ep[6]; u[32]= ep[6]+ep[2];u[33] = 1.5*ep[6];u[34] = ep[6]+ep[3];
		u[35]= ep[3];u[36] = 2*ep[6];u[37]= ep[6]; u[38] = 3*ep[6]; u[39] = 2*ep[6]; u[40]= ep[2];
		u[41]= ep[9];u[42] = 0;      u[43]= 2*ep[6];                  u[44]= 0;
		// 各分潮の位相を算出
		for (int i = 0; i < 45; i++) {
			v[i] = Lib.rnd36(v[i] + u[i]);
			// With baselon 135 the station longitude times n4[i] is added, so at longitude 139.7 a
			// constituent with n4 = 1 gains 139.7 degrees and one with n4 = 2 gains 279.4. Any
			// other baselon leaves out the longitude term. an[i]*reciph/15 moves the phase to zone
			// time: for index 24 (28.9841042 degrees per hour) and reciph 135 the shift is about
			// 260.86 degrees.
			if(baselon == 135){
			    w[i] = Lib.rnd36(v[i] + longitude*n4[i] - an[i]*reciph/15.0 - pl[i]);
			}else{
			    w[i] = Lib.rnd36(v[i] - an[i]*reciph/15.0 - pl[i]);
			}
		}
		// 振幅係数
		double cosN = Math.cos(nodeRad);
		double cos2N = Math.cos(Lib.rnd36(node2) * Lib.DR);
		double cos3N = Math.cos(Lib.rnd36(node3) * Lib.DR);
		// f[0] to f[7] are node amplitude factors near 1 that scale each constituent's amplitude
		// for the year.
		f[0] = 1.0 - 0.13 * cosN + 0.0013 * cos2N;
		f[1] = 0.4135 * cosN + 1.0429 - 0.004 * cos2N;
		f[2] = 0.1871 * cosN + 1.0089 - 0.0147 * cos2N + 0.0014 * cos3N;
		f[3] = 0.115 * cosN + 1.006 - 0.0088 * cos2N + 0.0006 * cos3N;
		f[4] = 0.1676 * cosN + 1.0129 - 0.017 * cos2N + 0.0016 * cos3N;
		f[5] = 0.6504 * cosN + 1.1027 + 0.0317 * cos2N - 0.0014 * cos3N;
		f[6] = 1.0004 - 0.0373 * cosN + 0.0002 * cos2N;
		f[7] = 0.2863 * cosN + 1.0241 + 0.0083 * cos2N - 0.0015 * cos3N;
		// Multiplying by Lib.RD and then Lib.DR cancels, so this equals the length of (ep8Cos,
		// ep8Sin). f[9] does the same for ep9.
		f[8] = ep8Sin / Math.sin(Math.atan2(ep8Sin, ep8Cos) * Lib.RD * Lib.DR);
		f[9] = ep9Cos / Math.cos(Math.atan2(ep9Sin, ep9Cos) * Lib.RD * Lib.DR);
		// 各分潮の振幅係数
		po[0] = 1;     po[1] = 1;     po[2] = f[0];  po[3] = f[6];  po[4] = f[1];
		po[5] = f[2];  po[6] = f[2];  po[7] = f[2];  po[8] = f[6];  po[9] = f[9];
		po[10] = 1;    po[11] = 1;    po[12] = 1;    po[13] = f[3]; po[14] = 1;
		po[15] = 1;    po[16] = f[4]; po[17] = f[2]; po[18] = f[5]; po[19] = f[6];
		po[20] = f[6]; po[21] = f[6]; po[22] = f[6]; po[23] = f[2];
		po[24] = f[6]; po[25] = f[6];                po[26] = f[8];
		po[27] = 1;    po[28] = 1;                   po[29] = 1;
		po[30] = f[7]; po[31] = f[6]; po[32] = f[6]*f[2]; po[33] = Math.pow(f[6], 1.5); po[34] = f[6]*f[3];
		po[35] = f[3]; po[36] = Math.pow(f[6], 2.0); po[37] = f[6]; po[38] = Math.pow(f[6], 3.0);
		po[39] = Math.pow(f[6], 2.0); po[40] = f[2];
		po[41] = f[9]; po[42] = 1;    po[43] = Math.pow(f[6], 2.0);  po[44] = 1;
		// The date is set again and read back here, with MONTH + 1 undoing the zero-based month,
		// before chancetable.setDate gets it.
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH,month-1);
		cal.set(Calendar.DATE,day);
		// 満潮／干潮時刻・水面高を推算
		chancetable.setDate(
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH)+1,
				cal.get(Calendar.DAY_OF_MONTH),
				reciph,
				latitude,
				longitude,
				timezone);
		// Resetting lag.k clears the checker's state from any earlier run; k is the next slot of
		// the eight in chancetable, and d counts the day boundaries already crossed.
		lag.k = 0;
		int k = 0;
		int i = 0;
		int d = 0;
		// Samples run from n = 0 to period + 1 inclusive, and sample n stands for (n - 2) *
		// minutes from midnight, so the first two samples lie before midnight. tl holds 285
		// values, so period + 1 must stay below 285.
		for(int n=0;n<=period+1;n++){
			tl[n] = level;	// 平均水準を表す調和定数
			for(i=0;i<45;i++){
				// The phase advances by speed times elapsed hours: with minutes 10 and n = 8, (n -
				// 2)/(60/10) = 1 hour, so each constituent adds an[i] degrees.
				tl[n] += po[i]*hr[i]*Math.cos((w[i] + an[i]*(n-2)/(60/minutes))*Lib.DR);
			}
			// extremumTime is used as minutes from midnight and extremumValue as the level.
			if(lag.check((n-2)*minutes,tl[n])==1){
				// An extreme at or after 1440 minutes belongs to the next day; for example 1500
				// minutes gives floor(1500/1440) = 1 > d. Slots k to 7 then get hour 99, and once
				// d is 1 no further extremes are recorded.
				if(d < Math.floor((lag.extremumTime/60/24))){
					for(i=k;i<8;i++){
						chancetable.hour[i]=99;
					}
					d++;
					k=0;
				}
				if(d < 1){
					// At most eight extremes are stored, though k keeps counting past them.
					if(k < 8){
						// An extreme at 745.6 minutes gives hour 12 and minute (int)(745.6 - 720)
						// = 25, and its level is stored truncated to an int.
						chancetable.hour[k] = (int) Math.floor((lag.extremumTime/60)) - d*24;
						chancetable.minute[k] = (int)(lag.extremumTime - (chancetable.hour[k]+d*24)*60);
						chancetable.setLeveld(k, (int)lag.extremumValue);
					}
					k++;
				}
			}
		}
		// If the samples never crossed midnight, the unused slots are set to hour 99 here instead.
		if(d < 1){
			for(i=k;i<8;i++){
				chancetable.hour[i]=99;
			}
		}
	}

	/**
	 *******************************************************************
	 * 調和定数を構築する<br>
	 *******************************************************************
	 */
	private void buildHarmonic() {
		// The database is opened on every call, even once the constants are cached.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Amplitudes and lags are loaded only on the first call for this Port, and later calls
		// reuse pl and hr.
		if(buildedHarmonics == false){
			Cursor c = db.query("harmonics", new String[] {"_id","amplitudes","lags"}, "_id = "+id, null, null, null, null);
			c.moveToFirst();
			String amplitudes = c.getString(c.getColumnIndex("amplitudes"));
			String lags = c.getString(c.getColumnIndex("lags"));
			c.close();
			// Values fill pl and hr from index 0 in comma order; a constituent with no value stays
			// 0 and adds nothing to the sum.
			String[] temp = lags.split(",");
			for(int i = 0;i < temp.length;i++){
				pl[i] = Double.parseDouble(temp[i]);
			}
			temp = amplitudes.split(",");
			for(int i = 0;i < temp.length;i++){
				hr[i] = Double.parseDouble(temp[i]);
			}
			// flood and ebb are the level plus and minus the amplitude at index 24, so level 100
			// and hr[24] 50 give 150 and 50.
			flood = level + hr[24];
			ebb = level - hr[24];
			buildedHarmonics = true;
		}
	}

	/**
	 *******************************************************************
	 * 通日
	 * @param month 月
	 * @param day 日
	 * @param m2 月ごとの日数
	 * @return 通日
	 *******************************************************************
	 */
	private int serial(int month, int day, int[] m2) {
		// Returns the zero-based day of the year: 1 March in a common year is m2[1] + m2[2] + 0 =
		// 31 + 28 = 59.
		int ret = 0;
		for(int i = 1;i < month;i ++){
			ret += m2[i];
		}
		ret += day - 1;
		return ret;
	}

	public String getName() {
		return name;
	}

	public double getLatitude() {
		// Rounds half up to two decimals, so 35.6789 becomes 35.68; BigDecimal(double) works on
		// the exact binary value, so a value like 1.005 can round down.
		return new BigDecimal(latitude).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public double getLongitude() {
		return new BigDecimal(longitude).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public int getLatitudeE6(){
		// The cast truncates toward zero, so 35.6789012 becomes 35678901.
		return (int)(latitude * 1e6);
	}

	public int getLongitudeE6(){
		return (int)(longitude * 1e6);
	}

	double getLevel() {
		return level * unitConv;
	}

	double getFlood() {
		return flood * unitConv;
	}

	double getEbb() {
		return ebb * unitConv;
	}

	public String getTimezone() {
		return timezone;
	}

	/**
	 * Valid i is 0 to 284, and sample i stands for (i - 2) * minutes from midnight of the
	 * predicted day.
	 */
	double getTl(int i) {
		return tl[i] * unitConv;
	}

	public String getSiona(Context c) {
		String[] kanji = new String[13];
		kanji[0] = c.getString(R.string.siona_oosio);
		kanji[1] = c.getString(R.string.siona_nakasio);
		kanji[2] = c.getString(R.string.siona_kosio);
		kanji[3] = c.getString(R.string.siona_nagasio);
		kanji[4] = c.getString(R.string.siona_wakasio);
		kanji[5] = c.getString(R.string.siona_nakasio);
		kanji[6] = c.getString(R.string.siona_oosio);
		kanji[7] = c.getString(R.string.siona_nakasio);
		kanji[8] = c.getString(R.string.siona_kosio);
		kanji[9] = c.getString(R.string.siona_nagasio);
		kanji[10] = c.getString(R.string.siona_wakasio);
		kanji[11] = c.getString(R.string.siona_nakasio);
		kanji[12] = c.getString(R.string.siona_oosio);
		// Ages fall into thirteen bands that run back to the same labels at both ends, so age 10
		// gives index 4 and age 0 or 30 gives index 0 or 12. An age above 30.5 keeps index 0.
		int age = 0;
		if(chancetable.age <= 1.5){
			age = 0;
		}else if(chancetable.age <= 5.5){
			age = 1;
		}else if(chancetable.age <= 8.5){
			age = 2;
		}else if(chancetable.age <= 9.5){
			age = 3;
		}else if(chancetable.age <= 10.5){
			age = 4;
		}else if(chancetable.age <= 12.5){
			age = 5;
		}else if(chancetable.age <= 16.5){
			age = 6;
		}else if(chancetable.age <= 20.5){
			age = 7;
		}else if(chancetable.age <= 23.5){
			age = 8;
		}else if(chancetable.age <= 24.5){
			age = 9;
		}else if(chancetable.age <= 25.5){
			age = 10;
		}else if(chancetable.age <= 27.5){
			age = 11;
		}else if(chancetable.age <= 30.5){
			age = 12;
		}
		return kanji[age];
	}

}
