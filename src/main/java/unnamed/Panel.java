package unnamed;

/**
 * Shared panel state; MessageBanner.reset calls reset. Nothing is held yet.
 */
public final class Panel {

	public static void reset() {
	}
}
