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
	public final static Painter engine = new Painter();
	public static Graphics graphics;
	public static Font[] fonts;

	public static void initFonts() {
		// Even slots hold plain fonts and odd slots bold ones. The pairs are small, medium and
		// large system fonts. getFontHeight and getTextWidth index this array, so initFonts must
		// run first.
		fonts = new Font[6];
		fonts[0] = Font.getFont(0, 0, 8);
		fonts[1] = Font.getFont(0, 1, 8);
		fonts[2] = Font.getFont(0, 0, 0);
		fonts[3] = Font.getFont(0, 1, 0);
		fonts[4] = Font.getFont(0, 0, 16);
		fonts[5] = Font.getFont(0, 1, 16);
	}

	public static void clearTasks() {
		MainCanvas.stopGame();
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void sleep(int i) {
		// Non-positive delays yield instead of sleeping. An interrupt ends the sleep early without
		// error.
		if (i <= 0) {
			Thread.yield();
			return;
		}
		try {
			Thread.sleep(i);
		} catch (InterruptedException interruptedexception) {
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

	public static void requestUrl(String s) {
		// updateAll runs before the request. A failed request is ignored, and the app is destroyed
		// either way after a 300 ms pause.
		UpdateNode.updateAll();
		try {
			((MIDlet) PlatformMIDlet.midlet).platformRequest(s);
		} catch (Exception exception) {

		}
		sleep(300);
		PlatformMIDlet.midlet.destroyApp(true);
	}

	public static void requestUrlExit(String s) {
		UpdateNode.updateAll();
		try {
			((MIDlet) PlatformMIDlet.midlet).platformRequest(s);
		} catch (Exception exception) {

		}
		sleep(300);
		PlatformMIDlet.midlet.destroyApp(true);
	}

	public static DataReader openStream(String s) {
		DataReader datareader;
		// Any failure returns null.
		try {
			DataInputStream datainputstream = Connector
					.openDataInputStream(s);
			datareader = new DataReader(datainputstream);
		} catch (Throwable throwable) {
			return null;
		}
		return datareader;
	}

	public static DataReader openResource(String s) {
		InputStream inputstream;
		if ((inputstream = ((Object) PlatformMIDlet.midlet).getClass()
				.getResourceAsStream(s)) == null)
			return null;
		else
			return new DataReader(new DataInputStream(inputstream));
	}

	public static byte[] loadRecord(int i) {
		byte abyte0[];
		// Each number gets its own store named RMS plus the number, and the data sits in slot 0.
		return abyte0 = Platform.readRecordStore((new StringBuffer("RMS"))
				.append(i).toString(), 0);
	}

	public static void saveRecord(int i, byte abyte0[], int j) {
		// Write failures are dropped silently.
		try {
			Platform.writeRecordStore((new StringBuffer("RMS")).append(i)
					.toString(), 0, abyte0, j);
		} catch (Exception exception) {
        }
	}

	private static byte[] readRecordStore(String s, int i) {
		RecordStore obj = null;
		try {
			// A missing store, too few records or any error all yield null.
			int j;
			if ((j = (obj = RecordStore.openRecordStore(s, false))
					.getNumRecords()) < i + 1)
				return null;
			byte abyte0[];
			return abyte0 = obj.getRecord(1 + i);
		} catch (Exception exception) {
			return null;
		} finally {
			if (obj != null)
				try {
					obj.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
				}
		}
	}

	private static void writeRecordStore(String s, int i, byte abyte0[], int j) {
		RecordStore obj = null;
		try {
			// Record IDs start at 1, so slot i is record i+1. A short store is padded with
			// one-byte copies of abyte0[0] so the data lands there: i 2 on an empty store adds 2
			// fillers, and the data becomes record 3. abyte0 needs at least one byte.
			int k;
			if ((k = (obj = RecordStore.openRecordStore(s, true))
					.getNumRecords()) < i + 1) {
				// pad with one-byte records until the target slot exists
				for (int l = (i + 1) - k - 1; l > 0; l--)
					obj.addRecord(abyte0, 0, 1);

				obj.addRecord(abyte0, 0, j);
				return;
			} else {
				obj.setRecord(1 + i, abyte0, 0, j);
				return;
			}
		} catch (Exception exception) {
			return;
		} finally {
			try {
				if (obj != null)
					obj.closeRecordStore();
			} catch (RecordStoreException recordstoreexception) {
			}
		}
	}

	public static UpdateNode createBuffer(int i, byte abyte0[]) {
		return new ByteBuffer(i, abyte0);
	}

	public static Painter getEngine() {
		return engine;
	}

	public static int getScreenWidth() {
		return MainCanvas.screenWidth;
	}

	public static int getScreenHeight() {
		return MainCanvas.screenHeight;
	}

	public static Image2 createImage(byte abyte0[], int i, int j) {
		Image image = Image.createImage(abyte0, i, j);
		return new Image2(image);
	}

	public static Image2 loadImage(String s) {
		Image image;
		if ((image = getResourceImage(s)) == null)
			return null;
		else
			return new Image2(image);
	}

	private static Image getResourceImage(String s) {
		InputStream inputstream;
		if ((inputstream = ((Object) PlatformMIDlet.midlet).getClass()
				.getResourceAsStream(s)) == null)
			return null;
		else
			return readImage(inputstream);
	}

	private static Image readImage(InputStream inputstream) {
		// The stream is closed whether decoding succeeds or not. A decode failure returns null.
		try {
			Image image = Image.createImage(inputstream);
			sleep(50);
			return image;
		} catch (Exception exception) {
			return null;
		} finally {
			try {
				inputstream.close();
			} catch (Exception exception1) {
			}
		}
	}

	public static Image2 createRgbImage(int[] ai, int i, int j, boolean flag) {
		return new Image2(Image.createRGBImage(ai, i, j, flag));
	}

	public static void markDirty() {
		MainCanvas.firstFrame = true;
	}

	public static int getFontHeight(int i) {
		Font font;
		return (font = fonts[i]).getHeight();
	}

	public static int getTextWidth(int i, String s) {
		Font font;
		return (font = fonts[i]).stringWidth(s);
	}

	private static int lockCount = 0;

	public static void lock() {
		lockCount++;
	}

}
