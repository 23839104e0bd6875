import javax.microedition.lcdui.Image;

/**
 * Wrapper around an lcdui Image, drawn through Painter.
 */
public final class Image2 {
	public Image image;

	public Image2(Image image) {
		this.image = image;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}

	/**
	 * Copies the ARGB pixels of the w x h region at (x, y) into rgb, starting at off with scan
	 * values per row.
	 */
	public final void copyPixels(int[] rgb, int off, int scan, int x, int y, int w, int h) {
		image.getRGB(rgb, off, scan, x, y, w, h);
	}
}
