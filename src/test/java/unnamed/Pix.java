package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A black 240x320 image to draw on, its pixels, and a pause of the frame loop for tests that
 * move the shared view (TileMap.scrollX/Y, HudRenderer's screen size).
 */
final class Pix {

	static Image image() throws Exception {
		Phone.canvas();
		Image img = Image.createImage(240, 320);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		return img;
	}

	static int at(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xFFFFFF;
	}

	/** How many pixels of the box have this colour. */
	static int count(Image img, int x, int y, int w, int h, int rgb) {
		int[] p = new int[w * h];
		img.getRGB(p, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < p.length; i++) if ((p[i] & 0xFFFFFF) == rgb) n++;
		return n;
	}

	/** Stops the frame loop (its repaints draw the world) or starts it again. */
	static void still(boolean on) throws Exception {
		GameCanvas c = Phone.canvas();
		if (on) {
			c.running = false;
			Thread.sleep(300);
		} else {
			c.running = true;
			new Thread(c).start();
		}
	}
}
