package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics: drawImage with a flip or a counter-clockwise
 * turn, done by MIDP 2.0 Graphics.drawRegion with the matching Sprite transform.
 */
public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Draws img transformed by manipulation. The anchor applies to the transformed box, as
	 * drawRegion does.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform;
		switch (manipulation) {
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case ROTATE_270: // counter-clockwise 270 is clockwise 90
			transform = Sprite.TRANS_ROT90;
			break;
		case ROTATE_180:
			transform = Sprite.TRANS_ROT180;
			break;
		case ROTATE_90: // counter-clockwise 90
			transform = Sprite.TRANS_ROT270;
			break;
		case FLIP_HORIZONTAL | ROTATE_270: // clockwise 90, then mirror
			transform = Sprite.TRANS_MIRROR_ROT270;
			break;
		case FLIP_HORIZONTAL | ROTATE_90: // counter-clockwise 90, then mirror
			transform = Sprite.TRANS_MIRROR_ROT90;
			break;
		default:
			transform = Sprite.TRANS_NONE;
			break;
		}
		this.g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
