package unnamed;

public final class Sleeper {

	private Sleeper() {
	}

	/**
	 * An interrupt ends the sleep early and is otherwise ignored.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
