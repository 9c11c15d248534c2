/*
 * Boots the game once in headless MicroEmulator and paints its canvas offscreen for pixel checks.
 * canvas starts the emulator only while Main.instance is null, under the class lock. It then polls
 * every 50 ms, up to 100 times, for the canvas.
 */
package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts unnamed.Main once in MicroEmulator (headless, 240x320) and paints its canvas.
 */
final class Phone {

	static GameCanvas canvas() throws Exception {
		synchronized (Phone.class) {
			if (Main.instance == null) {
				org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
						"--appclassloader", "system", "unnamed.Main"});
			}
		}
		for (int i = 0; i < 100 && (Main.instance == null || Main.instance.canvas == null); i++) Thread.sleep(50);
		return Main.instance.canvas;
	}

	/** The canvas as it paints now, as 240x320 RGB. */
	static int[] paint() throws Exception {
		Image img = Image.createImage(240, 320);
		// Canvas.paint is protected, so it is called by reflection.
		Method m = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		m.invoke(canvas(), img.getGraphics());
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	static int pixel(int[] rgb, int x, int y) {
		// Uses a row-major index, and the mask drops alpha so colours compare as plain RGB.
		return rgb[y * 240 + x] & 0xFFFFFF;
	}
}
