/*
 * Draws three 100-pixel 3×3 grid panels side by side, joined by small connector blocks, inside a
 * dialog that scrolls with the direction keys. The constructor sizes the view area from the screen
 * width and the given height, then centres the content. handleKey moves the offsets 10 pixels at a
 * time, clamped to the content. Each panel marks five cells: GridOrder.cellAt gives each cell's
 * number and the `patterns` row for the mode gives its grid position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 格子型密码输入框
 */
public final class GridPanel extends Dialog {

	/** 模式编号 */
	private int selected;
	/** 页面背景色 */
	private int backColor = 6310728;
	/** 图像显示坐标 */
	private int offsetX = 0, offsetY = 0;
	/** 内容完整图像大小 */
	private int contentWidth, contentHeight;
	/** 可显示区域大小 */
	private int viewWidth, viewHeight;
	/** 标题 */
	private ColoredText titleItem;
	/**
	 * 每种模式的格子序号表，3×3 的格子，序号 0~8。
	 */
	private byte[][] patterns = new byte[][] {
			// 此处为空
			{},
			{ 4, 1, 3, 5, 6, 0, 1, 2, 3, 4, 1, 2, 6, 7, 8 },
			{ 1, 0, 3, 5, 6, 1, 2, 4, 5, 7, 1, 4, 5, 7, 8 },
			{ 6, 8, 3, 0, 2, 0, 3, 2, 5, 7, 0, 2, 4, 6, 8,},
			{ 2, 4, 6, 7, 8, 1, 2, 3, 7, 8, 0, 4, 6, 7, 8 }, };

	/**
	 * 构造函数
	 * @param layoutType 模式序号
	 * @param title 标题
	 * @param maxHeight 最大高度
	 */
	public GridPanel(int layoutType, String title, int maxHeight) {
		super((short) 17);
		this.selected = layoutType;
		this.width = HudRenderer.screenWidth;
		this.height = maxHeight;
		if (title != null) this.titleItem = ColoredText.of(title);
		// 最大高度
		this.viewHeight = maxHeight - 6 - 4;
		// 扣除标题
		if (title != null) this.viewHeight -= GameClient.itemHeight;
		// Example: a screen 240 wide gives a view of 228, which is narrower than the 310-wide
		// content, so offsetX starts at (310-228)/2 = 41.
		this.viewWidth = this.width - 8 - 4;
		// 内部布局：三个面板，宽 100，间隔 5
		this.contentWidth = 100 + 5 + 100 + 5 + 100;
		this.contentHeight = 100;
		// 内容超宽时，初始水平居中
		if (this.contentWidth > this.viewWidth) this.offsetX = (this.contentWidth - this.viewWidth) / 2;
		// When the view is taller than the content this is negative. For example, a view of 150
		// gives -25, which moves the panels down by 25 to centre them; the scroll keys then leave
		// it unchanged.
		this.offsetY = (this.contentHeight - this.viewHeight) / 2;
	}

	public final void reset() {}

	/** 按键控制 */
	public final void handleKey(int key, int action) {
		int k = key;
		// A non-zero action code replaces the raw key code.
		if (action != 0) k = action;
		switch (k) {
		// 方向键处理
			case 50:
				// 以显示框为基准，如果显示框小于内容区域，采用向上滑动
				if (this.viewHeight < this.contentHeight) {
					// Scroll step of 10 pixels.
					this.offsetY -= 5 << 1;
					// 不能超过顶部
					if (this.offsetY <= 0) this.offsetY = 0;
				}
				break;
			case 56:
				// 以显示框为基准，如果显示框小于内容区域，采用向下滑动
				if (this.viewHeight < this.contentHeight) {
					this.offsetY += 5 << 1;
					// 不能超过底部
					if (this.offsetY + this.viewHeight >= this.contentHeight) {
						this.offsetY = this.contentHeight - this.viewHeight;
					}
				}
				break;
			case 52:
				// 以显示框为基准，如果显示框小于内容区域，采用向左滑动
				if (this.viewWidth < this.contentWidth) {
					this.offsetX -= 10;
					// 不能超过左边
					if (this.offsetX <= 0) {
						this.offsetX = 0;
					}
				}
				break;
			case 54:
				// 以显示框为基准，如果显示框小于内容区域，采用向右滑动
				if (this.viewWidth < this.contentWidth) {
					this.offsetX += 10;
					// 不能超过右边
					if ((this.offsetX + this.viewWidth) >= this.contentWidth) {
						this.offsetX = this.contentWidth - this.viewWidth;
					}
				}
				break;
		}
	}

	/**
	 * 边框
	 */
	private static void drawFrame(
									Graphics g,
									int x,
									int y,
									int w,
									int h,
									boolean isBlack) {
		// When outlined, the fill is moved in one more pixel so it sits inside the black
		// rectangle.
		if (isBlack) {
			g.setColor(0x000000);
			g.drawRect(x, y, w, h);
			x += 1;
			y += 1;
		}
		g.setColor(0xfff9b7);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
	}

	/**
	 * 绘制一个密码格子面板
	 * @param g
	 * @param x 绘制点 x 坐标
	 * @param y 绘制点 y 坐标
	 * @param type 绘制类型
	 */
	private final void drawCells(Graphics g, int x, int y, int type) {
		drawFrame(g, x, y, 100, 100, true);
		x += 1;
		y += 1;
		// 类型超出范围时只画边框
		if (type > 2) return;
		// 内边距
		x += 1;
		int r;
		for (byte i = 0; i < 5; i++) {
			// Takes five cell numbers in the order set by the panel type.
			byte cell = GridOrder.cellAt((byte) type, i);
			// 模式编号超出范围时取最后一个
			r = this.selected < patterns.length ? this.selected : patterns.length - 1;
			// A grid position 0–8 maps to a 32-pixel cell. Example: position 5 → column 2, row 1 →
			// (x+64, y+32).
			int cx = x + ((patterns[r][cell] % 3) << 5);
			int cy = y + ((patterns[r][cell] / 3) << 5);
			// Only the first cell of the type-0 panel is drawn red with a gold centre, as the
			// start point. Each label is cell+1, centred in the cell.
			if (type == 0 && cell == 0) {
				// 起始点背景
				g.setColor(0xd50101);
				g.fillRect(cx + 2, cy + 2, 28, 28);
				// 起始点内容
				g.setColor(0xffc000);
				g.fillRect(cx + 3, cy + 3, 26, 26);
			} else {
				// 一般样式背景
				g.setColor(0xcbbf85);
				g.fillRect(cx + 2, cy + 2, 28, 28);
			}
			HudRenderer.drawGlyphText(g, String.valueOf(cell + 1), cx + 16, cy + 16, 1, 3);
		}
	}

	/**
	 * 绘制面板内容
	 */
	public final void drawContent(Graphics g, int x, int y) {
		int x1 = this.x, y1 = this.y;
		int cw = this.width, ch = this.height;
		HudRenderer.fillArea(g, x1, y1, cw, ch, 6310728);
		// 内框
		x1 += 4;
		y1 += 3;
		if (this.titleItem != null) {
			g.setColor(this.backColor);
			HudRenderer.drawTitle(g, this.titleItem.text, x1 - 4, y1 - 3,
				cw, GameClient.itemHeight, 1);
			// 标题的高度
			y1 = this.y + GameClient.itemHeight;
		}
		// The clip starts below the title, or below the top padding when there is no title, and
		// keeps 3 pixels at the bottom.
		int clipY = y1, clipH = ch - (y1 - this.y) - 3;
		g.setClip(x1, clipY, cw - 8, clipH);
		x1 = x1 + 1 - this.offsetX;
		y1 = y1 + 2 - this.offsetY;
		// ---- 绘制样例 ----
		this.drawCells(g, x1, y1, 2);
		x1 += 100 + 5;
		this.drawCells(g, x1, y1, 0);
		// 面板之间的连接块
		g.setClip(x1 - 5 - 1, y1 + 50 - 5, 8, 10);
		drawFrame(g, x1 - 5 - 3, y1 + 50 - 5, 11, 10, false);
		// The inner frame clip is restored so the next panel is not cut to the connector area.
		g.setClip(this.x + 4, clipY, cw - 8, clipH);
		x1 += 100 + 5;
		this.drawCells(g, x1, y1, 1);
		g.setClip(x1 - 5 - 1, y1 + 50 - 5, 8, 10);
		drawFrame(g, x1 - 5 - 3, y1 + 50 - 5, 11, 10, false);
	}

	/**
	 * 不允许获得标题
	 */
	public final String getTitle() {
		return null;
	}

	/**
	 * 释放
	 */
	public final void release() {}
}
