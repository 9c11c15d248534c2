package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One drawable entry of a map row: an object (kind 1) or a strip of a tall tile (kind 0). x, y
 * is the object's tile corner or the strip's bottom left, in map pixels.
 */
public final class Cell {

	public byte kind;
	public AnimHolder tile;
	public short x, y, width, tileIndex;
	public int transform;
	public Image image;
	public byte flip;
	/** The area the cell covers on the map. */
	public int boundX, boundY, boundWidth, boundHeight;

	public final void setup() {
		if (kind == 1 && tile.sprite == null) {
			tile.setup();
		}
	}

	public final void setBounds(int x, int y, int w, int h) {
		boundX = x;
		boundY = y;
		boundWidth = w;
		boundHeight = h;
	}

	/**
	 * srcX is where the strip starts in its sheet; sx, sy is the map scroll.
	 */
	public final void draw(Graphics g, int srcX, int sx, int sy) {
		if (kind == 0) {
			HudRenderer.drawImageRegion(g, image, srcX, 0, width, image.getHeight(), transform,
					x + sx, y + sy, Graphics.BOTTOM | Graphics.LEFT);
		} else if (kind == 1 && tile.sprite != null) {
			tile.sprite.advanceFrame();
			tile.sprite.draw(g, x + 12 + sx, y + 24 + sy);
		}
	}
}
