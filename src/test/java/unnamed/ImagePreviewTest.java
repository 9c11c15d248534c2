/*
 * Shows ImagePreview with a 400x400 picture, red left of x = 200 and blue from there, and checks
 * panning keys, the title band and the failure text. The picture's first column is drawn at x =
 * pad, after the arrow image plus 2 px. Its rows start at top, 25 px of title band plus the same
 * pad, and the tests sample pixels just below that.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class ImagePreviewTest {

	@After
	public void pop() throws Exception {
		GameCanvas canvas = Phone.canvas();
		while (canvas.top() instanceof ImagePreview) canvas.handle(1, canvas.top());
	}

	/** A 400x400 PNG, red left of x = 200, blue from there. */
	private static byte[] picture() throws Exception {
		BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 400; y++)
			for (int x = 0; x < 400; x++) img.setRGB(x, y, x < 200 ? 0xFF0000 : 0x0000FF);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static boolean rowsDiffer(int[] a, int[] b, int y0, int y1) {
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < 240; x++)
				if (Phone.pixel(a, x, y) != Phone.pixel(b, x, y)) return true;
		return false;
	}

	@Test
	public void nameAndPicturePanAndBackCloses() throws Exception {
		GameCanvas canvas = Phone.canvas();
		int pad = HudRenderer.verticalArrowImage.getHeight() + 2, top = 25 + pad;
		ImagePreview preview = new ImagePreview(GameState.player.key);
		preview.setImage(picture());
		canvas.show(preview);
		int[] shown = Phone.paint();
		// Screen x = pad + 199 is picture column 199, the last red one.
		assertEquals(0xFF0000, Phone.pixel(shown, pad + 199, top + 10));
		canvas.keyPressed(Canvas.KEY_NUM6);
		// NUM6 pans right, so the same screen point now shows blue.
		assertEquals(0x0000FF, Phone.pixel(Phone.paint(), pad + 199, top + 10));
		canvas.keyPressed(Canvas.KEY_NUM4);
		// Two presses of NUM4 pan back to the left edge, where picture column 0 sits at x = pad.
		canvas.keyPressed(Canvas.KEY_NUM4);
		assertEquals(0xFF0000, Phone.pixel(Phone.paint(), pad, top + 10));
		canvas.keyPressed(-7);
		assertFalse(canvas.dialogs.contains(preview));

		// an unknown node shows "--" in the title band instead of the node's name
		preview = new ImagePreview(-12345);
		preview.setImage(picture());
		canvas.show(preview);
		// An unknown key changes the title band, rows 0 to 24, from what the player's preview
		// showed.
		assertTrue(rowsDiffer(shown, Phone.paint(), 0, 25));
		canvas.handle(1, preview);
	}

	@Test
	public void nullBytesShowTheFailureText() throws Exception {
		GameCanvas canvas = Phone.canvas();
		int top = 25 + HudRenderer.verticalArrowImage.getHeight() + 2;
		ImagePreview preview = new ImagePreview(GameState.player.key);
		canvas.show(preview);
		int[] waiting = Phone.paint();
		preview.setImage(null);
		int[] failed = Phone.paint();
		canvas.handle(1, preview);
		// Null bytes change only the first text line below top; the title band above it stays as
		// it was while waiting.
		assertTrue(rowsDiffer(waiting, failed, top, top + Strings.lineHeight));
		assertFalse(rowsDiffer(waiting, failed, 0, top));
	}
}
