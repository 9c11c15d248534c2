package unnamed;

/**
 * Order of the five cells of each grid panel within a 15-entry pattern row.
 */
public final class GridOrder {

	/**
	 * type 0..2, step 0..4; cell 0 is the start.
	 */
	public static byte cellAt(byte type, byte step) {
		return (byte) (type * 5 + step);
	}
}
