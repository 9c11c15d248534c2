package unnamed;

/**
 * One notice of MessageBanner.
 */
public final class Notice {

	/** Wrapped text, cached by MessageBanner; null once expired. */
	public ColoredText[] lines;
	/** iconSheet cell drawn after the last line; negative for none. */
	public int iconIndex;

	private int kind;
	private String text;

	public Notice(Object icon, int kind, String text, byte iconIndex) {
		this.kind = kind;
		this.text = text;
		this.iconIndex = iconIndex;
	}

	public int getKind() {
		return kind;
	}

	public String getText() {
		return text;
	}
}
