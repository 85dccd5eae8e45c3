/*
 * Stand-in for androidx.collection's ArrayMap as its key and value views see it: the entry count
 * and the index-based members that the library keeps package-private (mSize, indexOfValue, the
 * views' shared copy routine) together with the public ones they call.
 */
package collections;

public abstract class ArrayBackedMap {
	public int size;

	public abstract Object keyAt(int index);

	public abstract Object valueAt(int index);

	public abstract Object removeAt(int index);

	public abstract int indexOfKey(Object key);

	public abstract int indexOfValue(Object value);

	public abstract boolean containsKey(Object key);

	public abstract void clear();

	public abstract boolean isEmpty();

	public abstract Object remove(Object key);

	// Copies the keys (mode 0) or values (mode 1) into dst.
	public abstract Object[] copyToArray(int mode, Object[] dst);
}
