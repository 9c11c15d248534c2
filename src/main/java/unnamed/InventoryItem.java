package unnamed;

/**
 * One inventory slot's item. spriteId is absolute; Node subtracts each attribute's base.
 */
public final class InventoryItem {

	public int spriteId;
	public int variant;
	public int category;
	public int grade;
	/** Slot 15 only: the two 16-bit halves of an attrs override. */
	public int packedHigh;
	public int packedLow;
}
