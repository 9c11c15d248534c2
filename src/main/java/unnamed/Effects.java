package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Effects {

	/** Running effect animations, each placed on the map with setOffset(mapX, mapY). */
	public static Vector running = new Vector();

	private Effects() {
	}

	/**
	 * Stopped animations are dropped; the rest advance one frame and are drawn at their map
	 * position plus the map scroll.
	 */
	public static void draw(Graphics g) {
		for (int i = running.size() - 1; i >= 0; i--) {
			SpriteAnimation anim = (SpriteAnimation) running.elementAt(i);
			if (!anim.isRunning()) {
				running.removeElementAt(i);
				continue;
			}
			anim.advanceFrame();
			anim.draw(g, TileMap.scrollX, TileMap.scrollY);
		}
	}
}
