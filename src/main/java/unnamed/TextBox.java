package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Text box with a title band. The text may hold line breaks and colour markup; it is wrapped to
 * the box and scrolled with up and down.
 */
public final class TextBox extends Dialog {

	/** 3 = information, 2 = question; read by the owner. */
	public short kind;

	private int frameColor = 0x4E4360;
	private int titleColor = 0x604B48;
	private int textColor = 0x604B48;
	private int backColor = 0xFEF8B6;

	private String title;
	private ColoredText[] lines;
	private int firstLine;
	private int visibleLines;
	private int blink;

	public TextBox(int style) {
		super((short) style);
	}

	/**
	 * -1 keeps the current colour.
	 */
	public void setColors(int frame, int title, int text, int back) {
		if (frame != -1) frameColor = frame;
		if (title != -1) titleColor = title;
		if (text != -1) textColor = text;
		if (back != -1) backColor = back;
	}

	/**
	 * p7 is passed as -1 and not used.
	 */
	public void setContent(String title, String text, int x, int y, int w, int h, int p7) {
		this.title = title;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.lines = ColoredText.split(text, w - 8);
		this.firstLine = 0;
		int textH = h - 8;
		if (title != null) textH -= Strings.lineHeight + 4;
		this.visibleLines = textH / Strings.lineHeight;
	}

	private int lineCount() {
		return lines == null ? 0 : lines.length;
	}

	/**
	 * Box, title band, then the visible lines. Blinking arrows show that more text lies above or
	 * below.
	 */
	public void paint(Graphics g, int clipX, int clipY) {
		int left = this.x, top = this.y;
		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
		HudRenderer.drawBeveledRect(g, left, top, width, height, frameColor, backColor, 2);
		int ty = top + 4;
		if (title != null) {
			g.setColor(titleColor);
			HudRenderer.drawTitle(g, title, left + 2, top + 2, width - 4, Strings.lineHeight + 4, 1);
			ty = top + 2 + Strings.lineHeight + 4 + 2;
		}
		int n = lineCount();
		g.setClip(left + 4, ty, width - 8, visibleLines * Strings.lineHeight);
		g.setColor(textColor);
		int ly = ty;
		for (int i = firstLine; i < n && i < firstLine + visibleLines; i++) {
			lines[i].draw(g, left + 4, ly, Graphics.LEFT | Graphics.TOP);
			ly += Strings.lineHeight;
		}
		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
		if ((blink & 4) == 0) {
			int cx = left + (width >> 1);
			if (firstLine > 0) HudRenderer.drawArrowIcon(g, cx, ty, Graphics.HCENTER | Graphics.BOTTOM, 2);
			if (firstLine + visibleLines < n) HudRenderer.drawArrowIcon(g, cx, top + height - 2, Graphics.HCENTER | Graphics.BOTTOM, 3);
		}
	}

	/**
	 * Up and down scroll one line. No key closes the box; the owner does.
	 */
	public void handleKey(int key, int arg) {
		switch (key) {
			case 50:
				if (firstLine > 0) firstLine--;
				break;
			case 56:
				if (firstLine + visibleLines < lineCount()) firstLine++;
				break;
		}
	}

	public void update() {
		blink++;
	}
}
