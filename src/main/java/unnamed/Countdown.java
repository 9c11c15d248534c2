package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Tab of the status screen: the label, and the time left of a countdown of one minute per level
 * that starts when the tab is made.
 */
public final class Countdown extends Dialog {

	private String label;
	private long endTime;

	public Countdown(byte level, String label, int height) {
		super((short) 0);
		this.label = label;
		this.width = HudRenderer.screenWidth;
		this.height = height;
		this.endTime = System.currentTimeMillis() + level * 60000L;
	}

	public void drawContent(Graphics g, int x, int y) {
		int left = this.x, top = this.y;
		g.setColor(0x604B48);
		HudRenderer.drawTitle(g, label, left, top, width, GameClient.itemHeight, 1);
		g.setClip(left, top, width, height);
		int seconds = (int) ((endTime - System.currentTimeMillis()) / 1000);
		g.setColor(0xFEF8B6);
		g.drawString(GameClient.formatDuration(seconds, true), left + (width >> 1),
				top + ((height - Strings.lineHeight) >> 1), Graphics.HCENTER | Graphics.TOP);
	}
}
