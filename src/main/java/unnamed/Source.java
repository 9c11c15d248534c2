package unnamed;

/**
 * Rows of the link screen: labels and their values. Row 7 shows formatSource(id, index).
 */
public class Source {

	public int id;
	public int index;

	private String[] labels;
	private String[] codes;

	public Source(String[] labels, String[] codes, int id) {
		this.labels = labels;
		this.codes = codes;
		this.id = id;
	}

	public String[] getLabels() {
		return labels;
	}

	public String[] getCodes() {
		return codes;
	}

	public static String formatSource(int id, int index) {
		return id + ":" + index;
	}
}
