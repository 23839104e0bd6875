import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Big-endian reader over a DataInputStream that never throws. It keeps one byte of look-ahead, so
 * eof is true as soon as the last byte has been read. Reads past the end return -1 (readByte,
 * readUnsignedByte), 0, false or "".
 */
public final class DataReader {
	public boolean eof;
	private DataInputStream in;
	/**
	 * The next byte of the stream, or -1 at the end.
	 */
	private int next;

	public DataReader(DataInputStream in) {
		this.in = in;
		fetch();
	}

	private void fetch() {
		try {
			next = in.read();
		} catch (Exception e) {
			next = -1;
		}
		if (next < 0)
			eof = true;
	}

	private int read() {
		int b = next;
		if (b >= 0)
			fetch();
		return b;
	}

	public byte readByte() {
		return (byte) read();
	}

	public int readUnsignedByte() {
		return read();
	}

	public short readShort() {
		int b1 = read();
		int b2 = read();
		if ((b1 | b2) < 0)
			return 0;
		return (short) ((b1 << 8) | b2);
	}

	public int readInt() {
		int b1 = read();
		int b2 = read();
		int b3 = read();
		int b4 = read();
		if ((b1 | b2 | b3 | b4) < 0)
			return 0;
		return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
	}

	public long readLong() {
		long high = readInt() & 0xFFFFFFFFL;
		long low = readInt() & 0xFFFFFFFFL;
		return (high << 32) | low;
	}

	/**
	 * Any nonzero byte reads as true.
	 */
	public boolean readBoolean() {
		return read() > 0;
	}

	public void readFully(byte[] b) {
		readBytes(b, 0, b.length);
	}

	/**
	 * Reads exactly len bytes into b at off; bytes past the end of the stream are left as they
	 * were.
	 */
	public void readBytes(byte[] b, int off, int len) {
		if (len <= 0 || next < 0)
			return;
		b[off] = (byte) next;
		try {
			in.readFully(b, off + 1, len - 1);
		} catch (Exception e) {
			next = -1;
			eof = true;
			return;
		}
		fetch();
	}

	/**
	 * A modified UTF-8 string after an unsigned short byte count, as DataInputStream.readUTF.
	 */
	public String readString() {
		int length = readShort() & 0xFFFF;
		byte[] utf = new byte[length + 2];
		utf[0] = (byte) (length >> 8);
		utf[1] = (byte) length;
		readBytes(utf, 2, length);
		try {
			return new DataInputStream(new ByteArrayInputStream(utf)).readUTF();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A colour stored as an int, 0xRRGGBB.
	 */
	public int readColor() {
		return readInt();
	}

	/**
	 * One byte read as a boolean.
	 */
	public boolean readEntry() {
		return readBoolean();
	}

	public void close() {
		try {
			in.close();
		} catch (Exception e) {
		}
	}
}
