package javax.microedition.media;

import java.io.IOException;

/**
 * Stand-in for the JSR-135 Manager of a phone with a camera. It comes before MicroEmulator's own
 * on the class path, whose createPlayer returns null for every locator. Only the camera locators
 * have a player here.
 */
public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if ("capture://video".equals(locator) || "capture://image".equals(locator)) {
			return new CameraPlayer();
		}
		throw new MediaException("no player for " + locator);
	}
}
