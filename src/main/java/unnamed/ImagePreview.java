/*
 * Shows one node's image in a padded view under a 25-pixel title and lets the direction keys slide
 * it. setImage decodes the data, stores its size and centres an image smaller than the view.
 * drawContent draws the title, then one of three things: a no-image notice when images are off, a
 * failure message, or the clipped image with arrows on each axis it overflows. handleKey shifts
 * the offsets by 5 pixels and closes the dialog on key 65537.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 * 图像预览页面，可以通过方向键移动图像以便查看某一部分。
 * </p>
 */
public final class ImagePreview extends Dialog {

	/** 对应的项目 */
	private Node item = null;
	/** 图像数据 */
	private Image image = null;
	/** 用户设置的图像的显示坐标 */
	private int offsetX = 0, offsetY = 0;
	/** 图像原始大小 */
	private int imageWidth, imageHeight;
	/** 布局 */
	private int viewWidth = 150, viewHeight = 150;
	private int padding = 10;
	/** 方向按钮 */
	private Image arrowImage = null;
	/** 图片的居中坐标 */
	private int centerX = 0, centerY = 0;
	/** 是否下载成功的标记，默认值为成功 */
	private boolean loaded = true;

	/**
	 * <p>
	 * 构造方法。
	 * </p>
	 * 
	 * @param itemId 项目标识
	 */
	public ImagePreview(int itemId) {
		super((short) 174);
		// The node may be null; the title then shows "--".
		item = GameState.findNode(itemId);
		// 窗口尺寸
		width = HudRenderer.screenWidth;
		height = HudRenderer.screenHeight;
		// 方向按钮资源
		arrowImage = HudRenderer.verticalArrowImage;
		// With an arrow image, the padding is its height plus 2 so the arrows fit in the margin;
		// otherwise the default of 10 stays.
		if (arrowImage != null) padding = arrowImage.getHeight() + 2;
		// 布局
		viewWidth = width - (padding << 1);
		// Example: a 240×320 screen with an 8-pixel arrow gives padding 10 and a view of 220×275.
		viewHeight = height - 25 - (padding << 1);
	}

	/**
	 * <p>
	 * 设置商品图像。
	 * </p>
	 * 
	 * @param data 图像数据
	 */
	public final void setImage(byte[] data) {
		// 下载失败，直接返回，由 DRAW 处理
		if (data == null) {
			loaded = false;
			return;
		}
		// If decoding fails, the image stays null and the sizes stay 0, so nothing is drawn later.
		image = HudRenderer.decodeImage(data, null, 0);
		if (image != null) {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
		}
		// 居中
		if (imageWidth < viewWidth) centerX = (viewWidth - imageWidth) / 2;
		// Centring applies only on an axis where the image is smaller than the view; otherwise the
		// image starts at its top-left corner.
		if (imageHeight < viewHeight) centerY = (viewHeight - imageHeight) / 2;
	}

	public final void reset() {}

	public final void drawContent(Graphics g, int x, int y) {
		int x1 = this.x, y1 = this.y;
		int w = width, h = height;
		g.setClip(x1, y1, w, h);
		// 背景色和边框
		HudRenderer.fillArea(g, x1, y1, w, h, 6310728);
		HudRenderer.drawBorder(g, 6310728);
		// 标题
		String s = "--";
		if (item != null) s = item.label;
		HudRenderer.drawTitle(g, s, x1, y1, w, 25, 1);
		// 关闭
		if (!Settings.showImages) {
			HudRenderer.drawNoImage(g, Strings.lineHeight - 4);
			return;
		}
		// 图像页面顶点
		int viewTop = 25 + padding;
		// 下载失败
		if (!loaded) {
			// 图像加载失败 提示
			String str = Strings.text(546) + Strings.text(151);
			g.setColor(0xFEF8B6);
			g.drawString(str, HudRenderer.centerX, viewTop + Strings.textOffset, 0x11);
			return;
		}
		// 直到下载成功，image 才不为 null
		if (image == null) return;
		// 图像显示区域
		g.setClip(padding + centerX, viewTop + centerY, viewWidth, viewHeight);
		// The offsets are zero or negative, so the image slides left and up from its start
		// position.
		g.drawImage(image, padding + centerX + offsetX, viewTop + centerY + offsetY,
						Graphics.LEFT | Graphics.TOP);
		// 恢复剪裁区域
		g.setClip(x1, y1, w, h);
		// 上移箭头
		if (viewHeight < imageHeight) {
			// Both vertical arrows are drawn whenever the image is taller than the view, whatever
			// the current offset.
			HudRenderer.drawImageAligned(g, arrowImage, width / 2, viewTop - HudRenderer.arrowGap,
				Graphics.HCENTER | Graphics.BOTTOM);
			// 下移箭头
			HudRenderer.drawImageWithFlip(g, arrowImage, width / 2, viewTop + viewHeight + HudRenderer.arrowGap,
				Graphics.HCENTER | Graphics.TOP, 2);
		}
		// 左移箭头
		if (viewWidth < imageWidth) {
			int y2 = viewTop + viewHeight / 2;
			HudRenderer.drawImageWithFlip(g, arrowImage, padding - HudRenderer.arrowGap, y2,
				Graphics.RIGHT | Graphics.BOTTOM, 6);
			// 右移箭头
			HudRenderer.drawImageWithFlip(g, arrowImage, padding + viewWidth + HudRenderer.arrowGap, y2,
				Graphics.LEFT | Graphics.BOTTOM, 7);
		}
		// Leaves the clip covering the whole screen.
		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
	}

	public final String getTitle() {
		return null;
	}

	public final void handleKey(int key, int action) {
		int k = key;
		if (action != 0) k = action;
		switch (k) {
		// 取消按钮
			case 65537:
				close(1);
				break;
			// 上
			case 50:
				// Offsets only go negative. Up moves back toward 0, and down continues while the
				// image's bottom edge is below the view's. Example: image 300, view 275 stops at
				// -25; a 302-high image stops at -30, 3 pixels past its edge.
				if (offsetY < 0) offsetY += 5;
				break;
			// 下
			case 56:
				if (offsetY + imageHeight > viewHeight) offsetY -= 5;
				break;
			// 左
			case 52:
				if (offsetX < 0) offsetX += 5;
				break;
			// 右
			case 54:
				if (offsetX + imageWidth > viewWidth) offsetX -= 5;
				break;
		}
	}

	public final void release() {
		// Clears HudRenderer's cache when the dialog is released.
		HudRenderer.clearCache();
	}
}
