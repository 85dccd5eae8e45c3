/*
 * Index-based iterator used by the map key view, the map value view and the array-backed set. It
 * reads each element by position from the live source and deletes through the source's removeAt.
 * The size is taken once at construction and afterwards changes only through this iterator's own
 * remove.
 */
package collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Iterates by index over map keys (mode 0), map values (mode 1) or set elements (any other mode).
public final class ContainerIterator implements Iterator {
	public int mode, size;
	public int index;
	public boolean canRemove;
	public Object source;

	public ContainerIterator(ArrayBackedSet source) {
		this.mode = 2;
		this.source = source;
		this.size = source.size;
	}

	public ContainerIterator(ArrayBackedMap source, int mode) {
		this.mode = mode;
		switch (mode) {
			case 1:
				this.source = source;
				this.size = source.size;
				break;
			default:
				this.source = source;
				this.size = source.size;
		}
	}

	public ContainerIterator(int size) {
		this.size = size;
	}

	public final boolean hasNext() {
		return this.index < this.size;
	}

	public final Object next() {
		if (!hasNext())
			throw new NoSuchElementException();
		int curIndex = this.index;
		var result = switch (this.mode) {
			case 0 -> ((ArrayBackedMap) this.source).keyAt(curIndex);
			case 1 -> ((ArrayBackedMap) this.source).valueAt(curIndex);
			default -> ((ArrayBackedSet) this.source).array[curIndex];
		};
		this.index = curIndex + 1;
		// Allows exactly one remove after each next; a second remove without another next throws
		// IllegalStateException.
		this.canRemove = true;
		return result;
	}

	public final void remove() {
		if (!this.canRemove)
			throw new IllegalStateException();
		// Steps back to the element that next returned and deletes it. Later elements move down
		// one slot, so the same index now points at the following element. For example, after next
		// returns index 2, index is 3; remove sets it to 2 and size drops from 5 to 4.
		this.index--;
		switch (this.mode) {
			case 0:
				((ArrayBackedMap) this.source).removeAt(this.index);
				break;
			case 1:
				((ArrayBackedMap) this.source).removeAt(this.index);
				break;
			default:
				((ArrayBackedSet) this.source).removeAt(this.index);
		}
		this.size--;
		this.canRemove = false;
	}
}
