package unnamed;

public final class Inventory {

	/** Items by slot number; an empty slot is null. */
	public InventoryItem[] slots = new InventoryItem[17];
	public short selectedSlot;

	/**
	 * A slot outside the array counts as empty.
	 */
	public final InventoryItem getSlot(short slot) {
		if (slot < 0 || slot >= slots.length) {
			return null;
		}
		return slots[slot];
	}

	public final boolean hasItem(short slot) {
		return getSlot(slot) != null;
	}
}
