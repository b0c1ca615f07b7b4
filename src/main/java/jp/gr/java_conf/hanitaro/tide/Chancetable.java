package jp.gr.java_conf.hanitaro.tide;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jp.gr.java_conf.hanitaro.tide.manager.EnvManager;

/**
 ***********************************************************************
 *
 * 潮汐表 クラス
 * One day of a port: its high and low tides (filled by Port.tide), weekday, moon age, sunrise
 * and sunset.
 *
 ***********************************************************************
 */
public class Chancetable {
	/** 満干潮の時刻(時)。99は空き **/
	public int[] hour = new int[8];
	/** 満干潮の時刻(分) **/
	public int[] minute = new int[8];
	/** 満干潮の水面(cm)。未設定はnull **/
	private final Integer[] leveld = new Integer[8];
	/** 正午の月齢 **/
	public double age;
	/** 曜日(0:日曜〜6:土曜) **/
	public int w;
	public int month;
	public int day;
	/** [2]日出、[4]日没(地点の時間帯の時、小数) **/
	public double[] sun_event = new double[5];
	/** 表示単位への変換係数と小数桁数 **/
	private final double unitConv;
	private final int unitScale;

	public Chancetable(Port port) {
		// Read once, as Port reads its factor, so the levels keep the unit the Port was built in.
		EnvManager envManager = EnvManager.getInstance();
		unitConv = envManager.getUnitConv();
		unitScale = envManager.getUnitScale();
	}

	/**
	 *******************************************************************
	 * 日付を設定し、曜日・月齢・日出没を求め、水面をクリアする<br>
	 * @param reciph 時間帯の基準経度(15度で1時間)
	 * @param latitude 緯度
	 * @param longitude 経度(東が正)
	 *******************************************************************
	 */
	public void setDate(int year, int month, int day, double reciph, double latitude, double longitude, String timezone) {
		this.month = month;
		this.day = day;
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(year, month - 1, day);
		w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		// ユリウス日(その日の0時UTC)と時間帯のずれ(日)
		double jd0 = cal.getTimeInMillis() / 86400000.0 + 2440587.5;
		double zone = reciph / 15.0 / 24.0;
		age = moonAge(jd0 + 0.5 - zone);
		sun_event[2] = sunEvent(jd0, latitude, longitude, -1) / 60.0 + reciph / 15.0;
		sun_event[4] = sunEvent(jd0, latitude, longitude, 1) / 60.0 + reciph / 15.0;
		Arrays.fill(leveld, null);
	}

	public void setLeveld(int i, int level) {
		leveld[i] = level;
	}

	/**
	 * The level in the display unit, or null while the slot is unset.
	 */
	public Double getLeveld(int i) {
		if (leveld[i] == null) {
			return null;
		}
		return leveld[i] * unitConv;
	}

	public String getFormatedLeveld(int i) {
		return BigDecimal.valueOf(getLeveld(i)).setScale(unitScale, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * 月齢: days since the latest new moon before jd.
	 */
	private static double moonAge(double jd) {
		double k = Math.floor((jd - 2451550.09766) / 29.530588861) + 1;
		while (newMoon(k) > jd) {
			k--;
		}
		return jd - newMoon(k);
	}

	/**
	 * The Julian day of new moon number k after that of 6 January 2000 (Meeus, Astronomical
	 * Algorithms, ch. 49, its main periodic terms).
	 */
	private static double newMoon(double k) {
		double t = k / 1236.85;
		double e = 1 - 0.002516 * t;
		double m = (2.5534 + 29.10535670 * k) * Lib.DR;
		double mp = (201.5643 + 385.81693528 * k) * Lib.DR;
		double f = (160.7108 + 390.67050284 * k) * Lib.DR;
		double node = (124.7746 - 1.56375588 * k) * Lib.DR;
		return 2451550.09766 + 29.530588861 * k + 0.00015437 * t * t
				- 0.40720 * Math.sin(mp) + 0.17241 * e * Math.sin(m) + 0.01608 * Math.sin(2 * mp)
				+ 0.01039 * Math.sin(2 * f) + 0.00739 * e * Math.sin(mp - m) - 0.00514 * e * Math.sin(mp + m)
				+ 0.00208 * e * e * Math.sin(2 * m) - 0.00111 * Math.sin(mp - 2 * f) - 0.00057 * Math.sin(mp + 2 * f)
				+ 0.00056 * e * Math.sin(2 * mp + m) - 0.00042 * Math.sin(3 * mp) + 0.00042 * e * Math.sin(m + 2 * f)
				+ 0.00038 * e * Math.sin(m - 2 * f) - 0.00024 * e * Math.sin(2 * mp - m) - 0.00017 * Math.sin(node);
	}

	/**
	 * 日出(sign -1)・日没(sign 1)の時刻: minutes from 0h UTC of jd0, with the standard refraction
	 * (the sun's centre 0.833 degrees below the horizon). Each pass takes the sun's place at the
	 * time found by the pass before.
	 */
	private static double sunEvent(double jd0, double latitude, double longitude, int sign) {
		double t = 720 - 4 * longitude;
		for (int i = 0; i < 3; i++) {
			double jc = (jd0 + t / 1440.0 - 2451545.0) / 36525.0;
			double l0 = Lib.rnd36(280.46646 + 36000.76983 * jc) * Lib.DR;
			double m = (357.52911 + 35999.05029 * jc) * Lib.DR;
			double e = 0.016708634 - 0.000042037 * jc;
			double c = (1.914602 - 0.004817 * jc) * Math.sin(m) + (0.019993 - 0.000101 * jc) * Math.sin(2 * m)
					+ 0.000289 * Math.sin(3 * m);
			double node = (125.04 - 1934.136 * jc) * Lib.DR;
			double lambda = l0 + (c - 0.00569 - 0.00478 * Math.sin(node)) * Lib.DR;
			double eps = (23.439291 - 0.0130042 * jc + 0.00256 * Math.cos(node)) * Lib.DR;
			double dec = Math.asin(Math.sin(eps) * Math.sin(lambda));
			double y = Math.tan(eps / 2) * Math.tan(eps / 2);
			// 均時差(分)
			double eot = 4 * Lib.RD * (y * Math.sin(2 * l0) - 2 * e * Math.sin(m)
					+ 4 * e * y * Math.sin(m) * Math.cos(2 * l0) - 0.5 * y * y * Math.sin(4 * l0)
					- 1.25 * e * e * Math.sin(2 * m));
			double cosH = (Math.sin(-0.833 * Lib.DR) - Math.sin(latitude * Lib.DR) * Math.sin(dec))
					/ (Math.cos(latitude * Lib.DR) * Math.cos(dec));
			t = 720 - 4 * longitude - eot + sign * 4 * Math.acos(cosH) * Lib.RD;
		}
		return t;
	}
}
