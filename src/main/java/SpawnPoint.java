/**
 * A placed object of a level: the object's type (0 to 2) and index in that type's table, and its
 * 16.16 track position.
 */
public final class SpawnPoint {
	public int type;
	public int index;
	public int position;

	/**
	 * Reads int position, byte type, short index; returns this.
	 */
	public SpawnPoint read(DataReader r) {
		position = r.readInt();
		type = r.readByte();
		index = r.readShort();
		return this;
	}
}
