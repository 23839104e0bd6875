/**
 * Signed 16.16 fixed-point arithmetic, where 65536 is 1.0, built on 64-bit intermediates.
 * Intermediates pass through the static scratch and sqrtResult fields, so the class keeps shared
 * mutable state between calls. length2 and length3 sum fixed-point squares and then take a
 * Newton-iteration square root.
 */
public final class FixedMath {
	public static long scratch;
	public static long sqrtResult;

	private static final long sqrtFixed(long value) {
		if (value == 0) {
			return 0L;
		}
		// Newton's method starts from (value + 1.0) / 2 and runs sixteen steps. For 4.0 (262144),
		// the start is 163840 (2.5), the next step gives 134348, and the steps converge on 131072
		// (2.0).
		sqrtResult = (value + 65536L) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		sqrtResult = (sqrtResult + divideLong(value, sqrtResult)) >>> 1;
		return sqrtResult;
	}

	public static final int length3(int x, int y, int z) {
		return (int) sqrtFixed(squaredLength3(x, y, z));
	}

	public static final int length2(int x, int y) {
		// length2(3.0, 4.0): the squares sum to 25.0 (1638400), and the root is 5.0 (327680).
		return (int) sqrtFixed(squaredLength2(x, y));
	}

	/**
	 * Gives num * 65536 / denominator, so div(3.0, 2.0) is 1.5. A zero denominator throws
	 * ArithmeticException.
	 */
	public static final int div(int num, int denominator) {
		scratch = ((long) num) << 32;
		// The 64-bit numerator holds the 32-bit shift without overflow, and dropping 16 bits after
		// the division leaves a 16.16 quotient.
		return (int) ((scratch / (long) denominator) >> 16);
	}

	private static long divideLong(long num, long denominator) {
		scratch = num << 16;
		return scratch / denominator;
	}

	/**
	 * mul(1.5, 2.0) = 98304 * 131072 >> 16 = 196608, which is 3.0.
	 */
	public static final int mul(int a, int b) {
		scratch = (long) a * (long) b;
		// The 64-bit product carries 32 fraction bits; shifting out 16 restores 16.16, and the int
		// cast wraps results beyond about 32767.0.
		return (int) (scratch >> 16);
	}

	public static final long squaredLength3(int x, int y, int z) {
		scratch = (long) x * (long) x + (long) y * (long) y + (long) z * (long) z;
		return scratch >> 16;
	}

	public static final long squaredLength2(int x, int y) {
		scratch = (long) x * (long) x + (long) y * (long) y;
		return scratch >> 16;
	}

	/**
	 * Returns a * b / 100 for a fixed-point a and a plain percent b. percent(toFixed(200),
	 * 25) is toFixed(50).
	 */
	public static final int percent(int a, int b) {
		// 6553600 is toFixed(100), so the fixed-point product is divided by 100.0.
		return div(mul(a, toFixed(b)), 6553600);
	}

	public static final int abs(int a) {
		// Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
		return a < 0 ? (-a) : a;
	}

	public static final int toFixed(int value) {
		// Inputs outside -32768 to 32767 overflow the shift and wrap.
		return value << 16;
	}
}
