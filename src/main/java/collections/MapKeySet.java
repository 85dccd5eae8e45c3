/*
 * Live Set view over an ArrayBackedMap's keys. Lookups, removals and clear go straight to the map,
 * and add and addAll throw UnsupportedOperationException. Iteration uses ContainerIterator in key
 * mode, so removing through the iterator also deletes the matching value. Equality and hash follow
 * the general Set rules, so this view can be compared with other Set implementations.
 */
package collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class MapKeySet implements Set {
	public final ArrayBackedMap map;

	public MapKeySet(ArrayBackedMap map) {
		this.map = map;
	}

	public final boolean add(Object key) {
		throw new UnsupportedOperationException();
	}

	public final boolean addAll(Collection c) {
		throw new UnsupportedOperationException();
	}

	public final void clear() {
		this.map.clear();
	}

	public final boolean contains(Object v) {
		return this.map.containsKey(v);
	}

	public final boolean containsAll(Collection collection) {
		var map = this.map;
		for (Object key : collection)
			if (!map.containsKey(key))
				return false;
		return true;
	}

	public final boolean equals(Object object) {
		if (this == object)
			return true;
		if (object instanceof Set) {
			try {
				// Equal sizes plus every element of the other set being a key proves the two sets
				// are equal, since sets hold no duplicates.
				return this.size() == ((Set) object).size() && this.containsAll((Set) object);
			} catch (NullPointerException | ClassCastException e) {
				// a set that cannot be compared element by element is not equal
			}
		}
		return false;
	}

	public final int hashCode() {
		int hash = 0;
		var map = this.map;
		// Adds up the key hashes, with null counting as 0. This is independent of order and agrees
		// with other sets that hold the same elements.
		for (int i = map.size - 1; i >= 0; i--) {
			var o = map.keyAt(i);
			hash += o == null ? 0 : o.hashCode();
		}
		return hash;
	}

	public final boolean isEmpty() {
		return this.map.isEmpty();
	}

	public final Iterator iterator() {
		return new ContainerIterator(this.map, 0);
	}

	public final boolean remove(Object key) {
		var map = this.map;
		int index = map.indexOfKey(key);
		if (index >= 0) {
			map.removeAt(index);
			return true;
		}
		return false;
	}

	/**
	 * Returns true if any removal shrank the map; keys in c that are absent or repeated change
	 * nothing.
	 */
	public final boolean removeAll(Collection c) {
		var map = this.map;
		int oldSize = map.size;
		var iterator = c.iterator();
		while (iterator.hasNext())
			map.remove(iterator.next());
		return oldSize != map.size;
	}

	public final boolean retainAll(Collection c) {
		var map = this.map;
		int oldSize = map.size;
		// Walks from the end, so each removeAt only shifts entries that have already been checked
		// and no key is skipped.
		for (int i = oldSize - 1; i >= 0; i--)
			if (!c.contains(map.keyAt(i)))
				map.removeAt(i);
		return oldSize != map.size;
	}

	public final int size() {
		return map.size;
	}

	public final Object[] toArray() {
		var map = this.map;
		int size = map.size;
		var array = new Object[size];
		for (int i = 0; i < size; i++)
			array[i] = map.keyAt(i);
		return array;
	}

	public final Object[] toArray(Object[] dst) {
		// Mode 0 asks the map's shared copy routine for keys.
		return this.map.copyToArray(0, dst);
	}
}
