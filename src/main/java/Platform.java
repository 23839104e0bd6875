/*
 * Gives the rest of the game one set of static helpers for MIDP services: fonts, timing, resource
 * and network streams, images, record stores, platform URL requests and screen size. openStream,
 * openResource, loadImage and loadRecord return null on failure instead of throwing, so callers
 * must check the result. Record persistence maps an integer id to a store named "RMS" plus the id
 * and always uses slot 0, which is record 1 of that store. The font helpers index the array built
 * by initFonts, so initFonts must run before getFontHeight or getTextWidth.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform {
	public final static Painter painter = new Painter();
	public static Graphics graphics;
	public static Font[] fonts;

	public static void initFonts() {
		// Even indices hold plain fonts and odd ones bold, and each pair steps from small to
		// medium to large, so index 2k+1 is the bold form of index 2k.
		fonts = new Font[6];
		fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	public static void clearTasks() {
		MainCanvas.stopGame();
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void sleep(int millis) {
		// A wait of zero or below yields the thread instead of sleeping, so a computed delay that
		// has run out still gives other threads a turn.
		if (millis <= 0) {
			Thread.yield();
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			return;
		}
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static void copyArray(Object src, int srcPos, Object dest,
			int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	public static String getAppProperty2(String key) {
		return ((MIDlet) PlatformMIDlet.midlet).getAppProperty(key);
	}

	public static String getVersion() {
		return Platform.getAppProperty2("MIDlet-Version");
	}

	public static void requestUrl(String url) {
		// stopAll runs before the request. A failed request is ignored, and the app is destroyed
		// either way after a 300 ms pause.
		UpdateNode.stopAll();
		try {
			PlatformMIDlet.midlet.platformRequest(url);
		} catch (Exception e) {

		}
		sleep(300);
		PlatformMIDlet.midlet.destroyApp(true);
	}

	/**
	 * Runs the same steps as requestUrl: stopAll, the request with any failure ignored, a 300 ms
	 * pause, then destroyApp(true).
	 */
	public static void requestUrlExit(String url) {
		UpdateNode.stopAll();
		try {
			PlatformMIDlet.midlet.platformRequest(url);
		} catch (Exception e) {

		}
		sleep(300);
		PlatformMIDlet.midlet.destroyApp(true);
	}

	public static DataReader openStream(String s) {
		DataReader datareader;
		try {
			DataInputStream datainputstream = Connector
					.openDataInputStream(s);
			datareader = new DataReader(datainputstream);
		} catch (Throwable throwable) {
			return null;
		}
		return datareader;
	}

	public static DataReader openResource(String path) {
		InputStream stream;
		// A missing resource gives null here rather than an exception.
		if ((stream = PlatformMIDlet.midlet.getClass()
				.getResourceAsStream(path)) == null)
			return null;
		else
			return new DataReader(new DataInputStream(stream));
	}

	public static byte[] loadRecord(int id) {
		// Each id gets its own store, so id 3 reads store "RMS3" at slot 0, which is record 1.
		return Platform.readRecordStore((new StringBuffer("RMS"))
				.append(id).toString(), 0);
	}

	public static void saveRecord(int id, byte data[], int length) {
		// Write failures are swallowed, so the caller cannot tell whether the data was saved.
		try {
			Platform.writeRecordStore((new StringBuffer("RMS")).append(id)
					.toString(), 0, data, length);
		} catch (Exception e) {
        }
	}

	private static byte[] readRecordStore(String name, int slot) {
		RecordStore store = null;
		try {
			// Opening with create set to false makes a missing store throw, which the catch turns
			// into null; a store with fewer than slot+1 records also returns null.
			if ((store = RecordStore.openRecordStore(name, false))
					.getNumRecords() < slot + 1)
				return null;
			return store.getRecord(1 + slot);
		} catch (Exception e) {
			return null;
		} finally {
			// The finally block closes the store on every path, including the early returns.
			if (store != null)
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
				}
		}
	}

	private static void writeRecordStore(String name, int slot, byte data[], int length) {
		RecordStore store = null;
		try {
			// Record IDs start at 1, so slot n is record n+1. A short store is padded with
			// one-byte copies of data[0] so the data lands there: slot 2 on an empty store adds 2
			// fillers, and the data becomes record 3. data needs at least one byte.
			int count;
			if ((count = (store = RecordStore.openRecordStore(name, true))
					.getNumRecords()) < slot + 1) {
				// pad with one-byte records until the target slot exists
				for (int fillers = (slot + 1) - count - 1; fillers > 0; fillers--)
					store.addRecord(data, 0, 1);

				store.addRecord(data, 0, length);
				return;
			} else {
				// When the slot already exists its record is replaced in place, so other records
				// keep their IDs.
				store.setRecord(1 + slot, data, 0, length);
				return;
			}
		} catch (Exception e) {
			return;
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	public static UpdateNode createSoundPlayer(int type, byte data[]) {
		return new ByteBuffer(type, data);
	}

	public static Painter getPainter() {
		return painter;
	}

	public static int getScreenWidth() {
		return MainCanvas.screenWidth;
	}

	public static int getScreenHeight() {
		return MainCanvas.screenHeight;
	}

	public static Image2 createImage(byte data[], int offset, int length) {
		Image image = Image.createImage(data, offset, length);
		return new Image2(image);
	}

	public static Image2 loadImage(String path) {
		Image image;
		if ((image = getResourceImage(path)) == null)
			return null;
		else
			return new Image2(image);
	}

	private static Image getResourceImage(String path) {
		InputStream stream;
		if ((stream = PlatformMIDlet.midlet.getClass()
				.getResourceAsStream(path)) == null)
			return null;
		else
			return readImage(stream);
	}

	private static Image readImage(InputStream stream) {
		try {
			Image image = Image.createImage(stream);
			// A 50 ms pause follows each successful decode; a failed decode returns null, and the
			// finally block closes the stream in both cases.
			sleep(50);
			return image;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	public static Image2 createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
		// processAlpha decides whether the top byte of each rgb value is used as alpha or the
		// pixels are treated as fully opaque.
		return new Image2(Image.createRGBImage(rgb, width, height, processAlpha));
	}

	public static void markDirty() {
		// Only sets the MainCanvas flag; no drawing is done here.
		MainCanvas.frameDirty = true;
	}

	public static int getFontHeight(int font) {
		// font must be 0 to 5, and fonts stays null until initFonts has run.
		return fonts[font].getHeight();
	}

	public static int getTextWidth(int font, String text) {
		return fonts[font].stringWidth(text);
	}

	private static int resumeCount = 0;

	public static void countResume() {
		resumeCount++;
	}

}
