/*
 * Static angle and sign helpers; sgn supplies the difference signs for the extremum search.
 */
package jp.gr.java_conf.hanitaro.tide;

public class Lib {

// 円周率
	public static final double PI = 3.14159265358979;
// ラジアンを度に変換する定数
    public static final double RD = 57.29577951308232;
// 度をラジアンに変換する定数
    public static final double DR = 0.0174532925199433;

/////////////////////////////////////////////////////
// aを符号誤差しないように
// 整数化する

  public static double fix(double a){
    // Truncates toward zero, so -2.7 gives -2.
    if(a >= 0)
      return Math.floor(Math.abs(a));
    else
      return - Math.floor(Math.abs(a));
  }

/////////////////////////////////////////////////////
// a度を[0, 360)の範囲に正規化する

  public static double rnd36(double a){

    // E.g. -30 gives -30 - (-1)*360 = 330.
    return a - Math.floor(a / 360) * 360;
  }

/////////////////////////////////////////////////////
// a度を[-180, 180]の範囲に正規化する

  public static double rnd18(double a){

		// Shifts by 180 toward a's sign before truncating: 190 gives 190 - 1*360 = -170, and -190
		// gives 170.
		return a - fix((a + sgn(a) * 180) / 360) * 360;
  }

/////////////////////////////////////////////////////
// aの符号を返す

  public static int sgn(double a){
    if(a < 0)
      return -1;
    else if(a > 0)
      return 1;
    else
      return 0;
  }

};
