package unnamed;

/**
 * Told when a dialog closes: code 0 = OK or selection, 1 = back, 18 = confirmed.
 */
public interface Listener {

	void handle(int code, Object source);
}
