import java.util.Random;

/**
 * Static helpers: random numbers, array and image readers over DataReader, frame and number
 * drawing from image strips, and small table lookups.
 */
public final class Drawing {
	private static final Random random = new Random();

	/**
	 * A random value from min to max, both included.
	 */
	public static int random(int min, int max) {
		if (max <= min)
			return min;
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * A random value from 0 to n - 1.
	 */
	public static int randomInt(int n) {
		return random(0, n - 1);
	}

	/**
	 * A short count, then that many bytes.
	 */
	public static byte[] readBytes(DataReader r) {
		byte[] a = new byte[r.readShort()];
		r.readFully(a);
		return a;
	}

	public static short[] readShorts(DataReader r) {
		short[] a = new short[r.readShort()];
		for (int i = 0; i < a.length; i++)
			a[i] = r.readShort();
		return a;
	}

	public static int[] readIntArray(DataReader r) {
		int[] a = new int[r.readShort()];
		for (int i = 0; i < a.length; i++)
			a[i] = r.readInt();
		return a;
	}

	public static String[] readStrings(DataReader r) {
		String[] a = new String[r.readShort()];
		for (int i = 0; i < a.length; i++)
			a[i] = r.readString();
		return a;
	}

	/**
	 * Reads one image record, an int length then that many PNG bytes, into dst[slot] (null for
	 * length 0 or data that does not decode) and sets cnt[slot] to 1, the number of slots used.
	 */
	public static void loadImage(DataReader r, Image2[] dst, byte[] cnt, int slot, int unused) {
		int length = r.readInt();
		Image2 image = null;
		if (length > 0) {
			byte[] png = new byte[length];
			r.readFully(png);
			try {
				image = Platform.createImage(png, 0, length);
			} catch (Exception e) {
			}
		}
		dst[slot] = image;
		cnt[slot] = 1;
	}

	/**
	 * Reads count image records into slots 0 to count - 1.
	 */
	public static void loadImages(DataReader r, Image2[] dst, byte[] cnt, int count) {
		for (int i = 0; i < count; i++)
			loadImage(r, dst, cnt, i, -1);
	}

	/**
	 * Draws cell frame of a strip of cols x rows equal cells, top-left at (x, y).
	 */
	public static void drawFrame(Image2 img, int x, int y, int cols, int rows, int frame, int transform) {
		int w = img.getWidth() / cols;
		int h = img.getHeight() / rows;
		Platform.getPainter().drawRegion(img, (frame % cols) * w, (frame / cols) * h, w, h, transform, x, y, 20);
	}

	/**
	 * Draws value with the digit strip img (ten cells, 0 to 9), right-aligned at x, top at y, using
	 * up to digits places with spacing pixels between them. Without pad, leading zeros are left
	 * out.
	 */
	public static void drawNumber(Image2 img, int value, int digits, int x, int y, int spacing, boolean pad) {
		int w = img.getWidth() / 10;
		for (int i = 0; i < digits; i++) {
			if (i > 0 && value == 0 && !pad)
				break;
			x -= w;
			Platform.getPainter().drawRegion(img, (value % 10) * w, 0, w, img.getHeight(), 0, x, y, 20);
			x -= spacing;
			value /= 10;
		}
	}

	/**
	 * The screen height left between a top and a bottom margin.
	 */
	public static int measure(int top, int bottom) {
		return GameCanvasBase.screenHeight - top - bottom;
	}

	/**
	 * The soft-key strip frame for a label, or -1 to draw the label as text. No label has an
	 * icon, so every label is drawn as text.
	 */
	public static int iconIndex(String label) {
		return -1;
	}

	public static int colorAt(int[] table, int i) {
		return table[i];
	}

	/**
	 * Copies the colour row src into dst and returns dst; the colours are already 0xRRGGBB.
	 */
	public static int[] convertColors(int[] src, int[] dst) {
		if (src != dst)
			System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
	}
}
