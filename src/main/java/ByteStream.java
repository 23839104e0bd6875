/**
 * Reads and writes booleans, single bytes, big-endian 32-bit ints and byte runs over one array
 * installed by setBuffer. One public cursor is shared by reads and writes, and every call advances
 * it. Going past the end of the array throws ArrayIndexOutOfBoundsException; no other bounds
 * checks are made.
 */
public final class ByteStream {
	public int position;
	private byte[] data;

	public final void setBuffer(byte[] b, int offset, int length) {
		this.data = b;
		this.position = offset;
	}

	public final boolean readBoolean() {
		byte b = readByte();
		return b != 0 ? true : false;
	}

	public final byte readByte() {
		return data[position++];
	}

	public final int readInt() {
		byte b4 = data[position++];
		byte b3 = data[position++];
		byte b2 = data[position++];
		byte b1 = data[position++];

		// Masking each byte with 0xff stops sign extension: bytes 0x12, 0x34, 0x56, 0x78 give
		// 0x12345678.
		return ((b4 & 0xff) << 24) | ((b3 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b1 & 0xff) << 0;
	}

	public final void readBytes(byte[] dest, int offset, int length) {
		Platform.copyArray(data, position, dest, offset, length);
		position += length;
	}

	public final void writeBoolean(boolean b) {
		int value = b ? 1 : 0;
		writeByte(value);
	}

	public final void writeByte(int value) {
		data[position++] = (byte) value;
	}

	public final void writeInt(int value) {
		data[position++] = (byte) ((value >>> 24) & 0xff);
		data[position++] = (byte) ((value >>> 16) & 0xff);
		data[position++] = (byte) ((value >>> 8) & 0xff);
		data[position++] = (byte) ((value >>> 0) & 0xff);
	}

	public final void writeBytes(byte[] src, int offset, int length) {
		Platform.copyArray(src, offset, data, position, length);
		position += length;
	}
}
