/*
 * Feeds samples through check in sliding windows and, when successive difference signs disagree,
 * interpolates the extremum time and then its value, returning 1.
 */
package jp.gr.java_conf.hanitaro.tide;

public class Lagrange {
	
	double extremumTime, extremumValue;
	int k = 0;
	
	private final int[]sg = {0, 0, 0, 0, 0};
	private final double[]tt = {0.0, 0.0, 0.0, 0.0, 0.0};
	private final double[]tm = {0.0, 0.0, 0.0, 0.0, 0.0};
	private final double[]fx = {0.0, 0.0, 0.0, 0.0, 0.0};
	private final double[]df = {0.0, 0.0, 0.0, 0.0, 0.0};

	// 差分の符号変化から極値を検出し、その時刻(extremumTime)と値(extremumValue)をラグランジュ補間で求める
	int check(double t, double f)
	{
		k = k + 1;
		tm[1] = tm[2];
		tm[2] = tm[3];
		tm[3] = tm[4];
		tm[4] = t;
		fx[1] = fx[2];
		fx[2] = fx[3];
		fx[3] = fx[4];
		fx[4] = f;
		df[1] = df[2];
		df[2] = df[3];
		df[3] = fx[4] - fx[3];
		sg[1] = sg[2];
		sg[2] = sg[3];
		sg[3] = Lib.sgn(df[3]);
		
		// The fourth call is the first where sg[1] and sg[2] both hold signs of real sample
		// differences.
		if(k > 3)
		{
			if(sg[1] != sg[2])
			{
				double th = tm[4] - tm[3];
				tt[1] = tm[1] + th / 2;
				tt[2] = tm[2] + th / 2;
				tt[3] = tm[3] + th / 2;
				double ct = df[1];
				// Fraction where df falls linearly to zero between the first two midpoints, e.g.
				// df 2 then -2 gives 0.5, which the quadratic maps halfway between tt[1] and
				// tt[2].
				double at = (0 - ct) / (df[2] - ct);
				double bt = 1- at;
				double ct1 = 2 - at; 
				extremumTime = bt * ct1 * tt[1] / 2 + ct1 * at * tt[2] - bt * at * tt[3] / 2;
				if(extremumTime > 0)
				{
					double at2 = (extremumTime - tm[2]) / (tm[3] - tm[2]);
					double bt2 = 1 - at2;
					double ct1_2 = 2 - at2;
					extremumValue = bt2 * ct1_2 * fx[2] / 2 + ct1_2 * at2 * fx[3] - bt2 * at2 * fx[4] / 2;
					return 1;
				}
			}
		}
		return 0;
	}
}
