/*
 * Live Collection view over an ArrayBackedMap's values. It follows the same pattern as the key
 * view, but contains and remove find entries through indexOfValue. Removing a value deletes that
 * entry's key along with it. Neither equals nor hashCode is overridden, so two views compare by
 * identity.
 */
package collections;

import java.util.Collection;
import java.util.Iterator;

public final class MapValues implements Collection {
	public final ArrayBackedMap map;

	public MapValues(ArrayBackedMap map) {
		this.map = map;
	}

	public final boolean add(Object value) {
		throw new UnsupportedOperationException();
	}

	public final boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public final void clear() {
		this.map.clear();
	}

	public final boolean contains(Object v) {
		return this.map.indexOfValue(v) >= 0;
	}

	public final boolean containsAll(Collection collection) {
		for (Object value : collection)
			if (!this.contains(value))
				return false;
		return true;
	}

	public final boolean isEmpty() {
		return this.map.isEmpty();
	}

	public final Iterator iterator() {
		return new ContainerIterator(this.map, 1);
	}

	/**
	 * Removes only the single entry at the index that indexOfValue reports, even when several keys
	 * hold this value.
	 */
	public final boolean remove(Object value) {
		var map = this.map;
		int index = map.indexOfValue(value);
		if (index >= 0) {
			map.removeAt(index);
			return true;
		}
		return false;
	}

	public final boolean removeAll(Collection c) {
		boolean removed = false;
		var map = this.map;
		int size = map.size;
		// After removeAt the next entry moves into slot i, so i and the bound both step back and
		// that entry is checked next. For example, removing at index 1 of 3 leaves a bound of 2
		// and re-checks index 1.
		for (int i = 0; i < size; i++) {
			if (c.contains(map.valueAt(i))) {
				map.removeAt(i);
				removed = true;
				i--;
				size--;
			}
		}
		return removed;
	}

	public final boolean retainAll(Collection c) {
		boolean removed = false;
		var map = this.map;
		int size = map.size;
		for (int i = 0; i < size; i++) {
			// Uses the same index adjustment as removeAll but keeps only the values that c
			// contains.
			if (!c.contains(map.valueAt(i))) {
				map.removeAt(i);
				removed = true;
				i--;
				size--;
			}
		}
		return removed;
	}

	public final int size() {
		return this.map.size;
	}

	public final Object[] toArray() {
		var map = this.map;
		int size = map.size;
		var array = new Object[size];
		for (int i = 0; i < size; i++)
			array[i] = map.valueAt(i);
		return array;
	}

	public final Object[] toArray(Object[] dst) {
		// Mode 1 asks the map's shared copy routine for values.
		return this.map.copyToArray(1, dst);
	}
}
