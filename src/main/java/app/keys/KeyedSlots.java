/*
 * Holds equal-length parallel arrays of slots and cells with a keyer and a callback, and compares
 * two holders one index at a time.
 */
package app.keys;

import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

import androidx.media3.common.Tracks;

import androidx.media3.exoplayer.RendererConfiguration;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;

public final class KeyedSlots {
	public final RendererConfiguration[] items;
	public final ExoTrackSelection[] cells;
    public final Tracks keyer;
	public final Object callback;
	public final int length;
	public KeyedSlots(RendererConfiguration[] items, ExoTrackSelection[] cells, Tracks keyer,
			Object callback) {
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
				&& Util.areEqual(items[index], other.items[index])
				&& Util.areEqual(cells[index], other.cells[index]);
	}
}
