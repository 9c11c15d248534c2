package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen and dialog shown on the canvas. Used alone it is a popup list of options,
 * or a confirm box: a text box with the question and a menu box with the answers below it.
 * The canvas calls paint, update, getTitle and dispose; the base routes them to drawContent,
 * tick, getHelpText and release/releaseMemory.
 */
public class Dialog {

	private static final int BOX_COLOR = 0x4E4360;
	private static final int BACK_COLOR = 0xFEF8B6;
	private static final int TEXT_COLOR = 0x604B48;
	private static final int SELECTED_COLOR = 0xFFCE4B;

	/** Menu box; -1 is resolved by show(). */
	public int x, y, width, height;
	/** Free for the owner, e.g. which question a popup asks. */
	public int mode;
	/** Told of close(code). */
	public Listener listener;
	protected short id;

	private String[] options;
	private int selected;

	/** Text box; -1 is resolved by show(). */
	private int textX, textY, textW, textH;
	private String[] textLines;
	private ColoredText[] textRows;

	public Dialog(short id) {
		this.id = id;
		this.x = 0;
		this.y = 0;
	}

	/**
	 * Popup list, sized to its widest option and centred by show().
	 */
	public Dialog(String[] options) {
		this.options = options;
		this.selected = 0;
		int w = 0;
		for (int i = 0; i < options.length; i++) {
			int sw = Strings.font.stringWidth(options[i]);
			if (sw > w) w = sw;
		}
		this.width = w + 16;
		this.height = options.length * rowHeight() + 8;
		this.x = -1;
		this.y = -1;
	}

	/**
	 * Confirm box: textLines in the text box, options in the menu box. -1 centres a position or
	 * gives the full screen size. p6 and p12 are passed as null.
	 */
	public Dialog(int menuX, int menuY, int menuW, int menuH, String[] options, Object p6,
			int textX, int textY, int textW, int textH, String[] textLines, Object p12) {
		this.x = menuX;
		this.y = menuY;
		this.width = menuW;
		this.height = menuH;
		this.options = options;
		this.selected = 0;
		this.textX = textX;
		this.textY = textY;
		this.textW = textW;
		this.textH = textH;
		this.textLines = textLines;
	}

	private static int rowHeight() {
		return Strings.lineHeight + 4;
	}

	/**
	 * Resolves the -1 boxes against the screen and wraps the text lines. Registers nothing: the
	 * owner paints and feeds the dialog.
	 */
	public void show() {
		int sw = HudRenderer.screenWidth, sh = HudRenderer.screenHeight;
		if (width == -1) width = sw;
		if (height == -1) height = sh;
		if (x == -1) x = (sw - width) >> 1;
		if (y == -1) y = (sh - height) >> 1;
		if (textLines == null) return;
		if (textW == -1) textW = sw;
		if (textH == -1) textH = sh;
		if (textX == -1) textX = (sw - textW) >> 1;
		if (textY == -1) textY = (sh - textH) >> 1;
		Vector v = new Vector();
		for (int i = 0; i < textLines.length; i++) {
			ColoredText[] rows = ColoredText.split(textLines[i], textW - 8);
			if (rows == null) continue;
			for (int j = 0; j < rows.length; j++) v.addElement(rows[j]);
		}
		textRows = new ColoredText[v.size()];
		v.copyInto(textRows);
	}

	/**
	 * Up and down move the selection and wrap. No key closes the dialog.
	 */
	public void handleKey(int key, int arg) {
		if (options == null) return;
		switch (key) {
			case 50:
				if (--selected < 0) selected = options.length - 1;
				break;
			case 56:
				if (++selected >= options.length) selected = 0;
				break;
		}
	}

	public String getSelectedText() {
		if (options == null) return null;
		return options[selected];
	}

	/**
	 * Reports code to the listener. The dialog stays where it is; the owner drops it.
	 */
	public void close(int code) {
		if (listener != null) listener.handle(code, this);
	}

	public void paint(Graphics g) {
		paint(g, 0, 0);
	}

	public void paint(Graphics g, int x, int y) {
		drawContent(g, x, y);
	}

	/**
	 * Text box, then the menu box: title bar when getTitle() is not null, then the options with
	 * the selected one highlighted.
	 */
	public void drawContent(Graphics g, int x, int y) {
		int rowH = rowHeight();
		if (textRows != null) {
			HudRenderer.drawBeveledRect(g, textX, textY, textW, textH, BOX_COLOR, BACK_COLOR, 2);
			g.setClip(textX, textY, textW, textH);
			g.setColor(TEXT_COLOR);
			int ty = textY + 4;
			for (int i = 0; i < textRows.length; i++) {
				textRows[i].draw(g, textX + (textW >> 1), ty, Graphics.HCENTER | Graphics.TOP);
				ty += Strings.lineHeight;
			}
			g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
		}
		if (options == null) return;
		int left = this.x, top = this.y;
		HudRenderer.drawBeveledRect(g, left, top, width, height, BOX_COLOR, BACK_COLOR, 2);
		int ry = top + 4;
		String title = getTitle();
		if (title != null) {
			g.setColor(TEXT_COLOR);
			HudRenderer.drawTitle(g, title, left + 2, top + 2, width - 4, rowH, 1);
			ry += rowH;
		}
		for (int i = 0; i < options.length; i++) {
			if (i == selected) {
				g.setColor(SELECTED_COLOR);
				g.fillRect(left + 4, ry, width - 8, rowH);
			}
			g.setColor(TEXT_COLOR);
			g.drawString(options[i], left + (width >> 1), ry + 2, Graphics.HCENTER | Graphics.TOP);
			ry += rowH;
		}
	}

	public void update() {
		tick();
	}

	public void tick() {
	}

	public String getTitle() {
		return getHelpText();
	}

	public String getHelpText() {
		return null;
	}

	public void dispose() {
		release();
		releaseMemory();
	}

	public void release() {
	}

	public void releaseMemory() {
	}
}
