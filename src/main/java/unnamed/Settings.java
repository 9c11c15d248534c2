package unnamed;

public final class Settings {

	/** The loaded settings, or null before any are loaded. */
	public static Settings current;

	public static boolean showImages = true;

	public byte countdownLevel;
}
