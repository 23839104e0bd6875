/**
 * Text drawing helpers on Painter: white text, outlined text and numbers. The optional text
 * configuration is not present, so isAvailable is false and load does nothing.
 */
public final class Dialogs {
	/**
	 * Resource name of the text configuration read when isAvailable is true.
	 */
	public static String configPath = "/font";

	/**
	 * Draws str in white with the given font slot and anchor.
	 */
	public static void drawString(Painter g, int font, String str, int x, int y, int anchor) {
		g.setColor(0xFFFFFF);
		g.drawText(font, str, x, y, anchor);
	}

	/**
	 * Draws str in textColor over a one-pixel outline in outlineColor.
	 */
	public static void drawTextColored(Painter g, int font, String str, int x, int y, int anchor, int outlineColor, int textColor) {
		g.setColor(outlineColor);
		g.drawText(font, str, x - 1, y, anchor);
		g.drawText(font, str, x + 1, y, anchor);
		g.drawText(font, str, x, y - 1, anchor);
		g.drawText(font, str, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawText(font, str, x, y, anchor);
	}

	public static void drawNumber(Painter g, int font, int n, int x, int y, int anchor) {
		drawString(g, font, Integer.toString(n), x, y, anchor);
	}

	public static boolean isAvailable() {
		return false;
	}

	/**
	 * Nothing to read; r may be null.
	 */
	public static void load(DataReader r) {
	}
}
