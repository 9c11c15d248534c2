package unnamed;

/**
 * One notice of MessageBanner.
 */
public final class Notice {

	/** Wrapped text, cached by MessageBanner; null once expired. */
	public ColoredText[] lines;
	/** iconSheet cell drawn after the last line; negative for none. */
	public int labelX;

	private int kind;
	private String text;

	public Notice(Object icon, int kind, String text, byte labelX) {
		this.kind = kind;
		this.text = text;
		this.labelX = labelX;
	}

	public int getKind() {
		return kind;
	}

	public String getText() {
		return text;
	}
}
