package unnamed;

/**
 * A row of MenuScreen (GameState.entries).
 */
public final class Entry {

	public int id;
	public String name;
	public String label;
	public String category;
	public String cost;
	public String description;
	public int minLevel;
	public int maxLevel;
	public int current;
	public int maximum;

	/**
	 * current/maximum; the long form puts the level range before it.
	 */
	public String describeStatus(boolean longForm) {
		StringBuffer sb = new StringBuffer();
		if (longForm) {
			sb.append(minLevel).append('-').append(maxLevel).append(Strings.text(242)).append(' ');
		}
		sb.append(current).append('/').append(maximum);
		return sb.toString();
	}
}
