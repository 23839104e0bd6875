/**
 * Colour tables (0xRRGGBB) for the HUD bars, sparks, shot trails, progress bars and the trail
 * ramps.
 */
public final class Icons {
	/**
	 * Stripes of the right HUD bar.
	 */
	public static int[] rightBarColors = { 0x40C0FF, 0x0070C0 };
	/**
	 * Stripe pairs of the left HUD bar, one set per value band (value / 39); set 0 is the danger
	 * band.
	 */
	public static int[][] leftBarColors = {
		{ 0xFF3030, 0xA00000 },
		{ 0xFF9020, 0xA05000 },
		{ 0xE0E020, 0x909000 },
		{ 0x40FF40, 0x00A000 }
	};
	/**
	 * Charge bar colour by charge * 5 / maxCharge.
	 */
	public static int[] barColors = { 0xFF0000, 0xFF6000, 0xFFA000, 0xFFE000, 0xA0FF00, 0x00FF00 };
	/**
	 * Spark colours, from hot to cool.
	 */
	public static int[] colors = { 0xFFFFFF, 0xFFFFC0, 0xFFFF80, 0xFFE040, 0xFFC000, 0xFF9000, 0xFF6000, 0xC03000 };
	/**
	 * Shot trail palettes, brightest first.
	 */
	public static int[] defaultFrames = { 0xA7F4F1 };
	public static int[] deathFrames = { 0xFFFFFF, 0xFFE080, 0xFFA040, 0xFF6020, 0xC02000 };
	public static int[] attackFrames = { 0xFFFFFF, 0x80FFFF, 0x00C0FF };
	public static int[] hitFrames = { 0xFFFFFF, 0xFF8080 };
	/**
	 * One colour per progress bar segment, up to 22 segments.
	 */
	public static int[] progressColors = {
		0x104090, 0x134795, 0x174F9A, 0x1B569F, 0x1F5EA5, 0x2366AA, 0x266DAF, 0x2A75B5, 0x2E7CBA, 0x3284BF, 0x368CC4,
		0x3993CA, 0x3D9BCF, 0x41A3D4, 0x45AADA, 0x49B2DF, 0x4CB9E4, 0x50C1E9, 0x54C9EF, 0x58D0F4, 0x5CD8F9, 0x60E0FF
	};
	/**
	 * Trail ramps, index 0 = newest segment, last = oldest.
	 */
	public static int[] firstRamp = { 0xFFFFFF, 0xDFE3F1, 0xBFC8E3, 0x9FADD6, 0x7F91C8, 0x5F76BB, 0x3F5BAD, 0x2040A0 };
	public static int[] secondRamp = { 0xFFFFC0, 0xF1E1A4, 0xE3C389, 0xD6A66D, 0xC88852, 0xBB6B36, 0xAD4D1B, 0xA03000 };
	public static int[] thirdRamp = { 0xE0FFE0, 0xC0EAC4, 0xA0D6A9, 0x80C18D, 0x60AD72, 0x409856, 0x20843B, 0x007020 };
	public static int[] fourthRamp = { 0xFFE0FF, 0xE8C0EF, 0xD1A0DF, 0xBA80CF, 0xA460BF, 0x8D40AF, 0x76209F, 0x600090 };
}
