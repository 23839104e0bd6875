/**
 * A list of entities in an array that grows when it is full. size is the number of entries.
 */
public final class ObjectList {
	public int size;
	private Entity[] items;

	public ObjectList(int capacity) {
		items = new Entity[capacity];
	}

	public final Entity get(int i) {
		return items[i];
	}

	public final void add(Entity e) {
		if (size == items.length) {
			Entity[] grown = new Entity[items.length * 2 + 1];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = e;
	}

	/**
	 * Empties the list and drops the references.
	 */
	public final void clear() {
		for (int i = 0; i < size; i++)
			items[i] = null;
		size = 0;
	}

	/**
	 * Replaces the contents with a copy of other's entries.
	 */
	public final void assign(ObjectList other) {
		clear();
		for (int i = 0; i < other.size; i++)
			add(other.items[i]);
	}

	public final void swap(int a, int b) {
		Entity e = items[a];
		items[a] = items[b];
		items[b] = e;
	}

	/**
	 * Empties the list; the array stays for reuse.
	 */
	public final void release() {
		clear();
	}
}
