package unnamed;

/**
 * An item of GameClient.itemList: its code and level.
 */
public final class LeveledItem {

	public byte code;
	public int level;

	/**
	 * Data of the next level.
	 */
	public String getDetail() {
		return GameClient.buildInfo(code, (byte) (level + 1));
	}

	public static String descriptionOf(byte code) {
		return Strings.text(code + 1062);
	}
}
