/*
 * Holds one menu row's id, texts, level range and a progress pair, which describeStatus formats.
 */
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
	 * current/maximum.
	 */
	public String describeStatus(boolean longForm) {
		// longForm is not read; current 3 and maximum 10 give "3/10".
		return new StringBuffer().append(current).append('/').append(maximum).toString();
	}
}
