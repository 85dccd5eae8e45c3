/*
 * Stand-in for androidx.collection's ArraySet as its element iterator sees it: the element array
 * and count, which the library keeps package-private (mArray, mSize), and removeAt.
 */
package collections;

public abstract class ArrayBackedSet {
	public int size;
	public Object[] array;

	public abstract Object removeAt(int index);
}
