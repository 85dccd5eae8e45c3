/*
 * Holds equal-length parallel arrays of slots and cells with a keyer and a callback, and compares
 * two holders one index at a time.
 */
package app.keys;

import common.Assertions;
import common.ObjectEquality;

import request.RequestKeyer;

import slot.Slot;

public final class KeyedSlots {
	public final Slot[] items;
	public final Cell[] cells;
    public final RequestKeyer keyer;
	public final KeyCallback callback;
	public final int length;
	public KeyedSlots(Slot[] items, Cell[] cells, RequestKeyer keyer, KeyCallback callback) {
		Assertions.checkArgument(items.length == cells.length);
		this.items = items;
		// Only the cell array is cloned, so later writes to the caller's cell array do not show
		// here, while the slot array stays shared with the caller.
		this.cells = cells.clone();
		this.keyer = keyer;
		this.callback = callback;
		this.length = items.length;
	}
	public final boolean hasItem(int index) {
		return items[index] != null;
	}
	/**
	 * Returns false when other is null; otherwise both the slot and the cell at index must match.
	 */
	public final boolean matchesAt(KeyedSlots other, int index) {
		return other != null
				&& ObjectEquality.equal(items[index], other.items[index])
				&& ObjectEquality.equal(cells[index], other.cells[index]);
	}
}
