package unnamed;

/**
 * An item of GameClient.itemList: its code and level.
 */
public final class Item2 {

	public byte kind;
	/** The level. */
	public int id;

	/**
	 * Data of the next level.
	 */
	public String getDetail() {
		return GameClient.buildInfo(kind, (byte) (id + 1));
	}

	public static String describeType(byte k) {
		return Strings.text(k + 1062);
	}
}
