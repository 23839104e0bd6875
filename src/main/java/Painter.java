/*
 * Forwards each call to the MIDP Graphics in the public graphics field. That field must be set
 * before use, because every method dereferences it. The Image2 overloads pass that wrapper's image
 * field through.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper class for Graphics.
 */
public final class Painter {
	public Graphics graphics;

	/**
	 * translate moves the origin relative to the current one, so getX and getY report the total
	 * offset.
	 */
	public final int getX() {
		return graphics.getTranslateX();
	}

	public final int getY() {
		return graphics.getTranslateY();
	}

	public final void drawImage(Image2 sprite, int x, int y, int anchor) {
		graphics.drawImage(sprite.image, x, y, anchor);
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	/**
	 * transform takes the MIDP Sprite transform constants and is applied to the source region
	 * before anchoring.
	 */
	public final void drawRegion(Image2 sprite, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		graphics.drawRegion(sprite.image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
	}

	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Replaces the clip instead of intersecting with it, so callers such as Entity.blink reset it
	 * to the whole view.
	 */
	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}

	/**
	 * font indexes Platform.fonts. The font stays set on graphics after the call.
	 */
	public final void drawText(int font, String str, int x, int y, int anchor) {
		graphics.setFont(Platform.fonts[font]);
		graphics.drawString(str, x, y, anchor);
	}

}
