/*
 * Checks ColoredText markup: wrapColor embeds a colour, of strips the markup into plain text,
 * split breaks at newlines within a width, and draw paints each coloured run in place. span
 * renders one line into a 240x30 off-screen image and scans the pixels for the horizontal extent
 * of a colour, so the tests can compare positions with font widths.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ColoredTextTest {

	private static final int RED = 0xFF0000, DARK = 0x000001, YELLOW = 0xFFDE26;

	/** Leftmost and rightmost x of the (anti-aliased) colour in the line drawn; -1 when absent. */
	private static int[] span(ColoredText t, int x, int anchor, int color) {
		Image img = Image.createImage(240, 30);
		Graphics g = img.getGraphics();
		// draw is given a non-default colour and must leave it set afterwards.
		g.setColor(0x000001);
		t.draw(g, x, 5, anchor);
		assertEquals(0x000001, g.getColor());
		int[] rgb = new int[240 * 30];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 30);
		int[] r = {-1, -1};
		for (int i = 0; i < rgb.length; i++) {
			int red = rgb[i] >> 16 & 0xFF, green = rgb[i] >> 8 & 0xFF;
			// Each channel is compared with thresholds rather than exact values, to tolerate
			// anti-aliasing. For RED, red must exceed 0xB0 while green stays at or below it.
			// YELLOW 0xFFDE26 needs both above 0xB0. Any pixel whose blue exceeds 0x50, such as
			// the white background, is skipped.
			if ((red > 0xB0) != (color >> 16 > 0xB0) || (green > 0xB0) != ((color >> 8 & 0xFF) > 0xB0) || (rgb[i] & 0xFF) > 0x50) continue;
			int px = i % 240;
			// r[0] starts at -1, so the first match sets it.
			if (r[0] < 0 || px < r[0]) r[0] = px;
			if (px > r[1]) r[1] = px;
		}
		return r;
	}

	@Test
	public void markupSplitAndDraw() throws Exception {
		Phone.canvas();
		String s = "AAAA " + ColoredText.wrapColor("BBBB\nCCCC", 0xFF0000) + " DDDD";
		assertEquals("AAAA BBBB\nCCCC DDDD", ColoredText.of(s).text);
		// The newline lies inside the red run, so split gives two lines and the red carries over
		// into the start of the second.
		ColoredText[] lines = ColoredText.split(s, 200);
		assertEquals(2, lines.length);
		assertEquals("AAAA BBBB", lines[0].text);
		assertEquals("CCCC DDDD", lines[1].text);
		int a = Strings.font.stringWidth("AAAA "), c = Strings.font.stringWidth("CCCC");
		int[] red = span(lines[0], 0, Graphics.LEFT | Graphics.TOP, RED);
		// The red begins at the width of "AAAA ", less one pixel for anti-aliasing, and ends
		// before "BBBB" does.
		assertTrue(red[0] >= a - 1 && red[1] < Strings.font.stringWidth("AAAA BBBB"));
		assertTrue(span(lines[0], 0, Graphics.LEFT | Graphics.TOP, DARK)[0] < a);
		red = span(lines[1], 0, Graphics.LEFT | Graphics.TOP, RED);
		assertTrue(red[0] >= 0 && red[1] < c);
		// On the second line the dark text follows the red "CCCC", so its right end lies past c.
		assertTrue(span(lines[1], 0, Graphics.LEFT | Graphics.TOP, DARK)[1] > c);
		// right-anchored, the spans move with the text
		red = span(ColoredText.of(ColoredText.wrapColor("Hi", 0xFF0000)), 240, Graphics.RIGHT | Graphics.TOP, RED);
		// Anchored right at x = 240, the red "Hi" ends within 10 px of the edge.
		assertTrue(red[0] >= 240 - Strings.font.stringWidth("Hi") && red[1] > 230);
	}

	@Test
	public void badColourFallsBackAndNullDrawsNothing() throws Exception {
		Phone.canvas();
		// The colour is written as lowercase hex between the markup tokens.
		assertEquals("/cff/iHi/c", ColoredText.wrapColor("Hi", 0xFF));
		// A colour of -1 still draws, in pixels that match YELLOW.
		assertTrue(span(ColoredText.of(ColoredText.wrapColor("Hi", -1)), 0, 20, YELLOW)[0] >= 0);
		assertNull(ColoredText.of(null).text);
		// A null text draws nothing, so span finds no pixel and returns -1.
		assertEquals(-1, span(ColoredText.of(null), 0, 20, DARK)[0]);
		assertNull(ColoredText.split(null, 100));
		// a line without markup keeps the caller's anchor and colour
		int[] plain = span(ColoredText.of("Hi"), 120, Graphics.HCENTER | Graphics.TOP, DARK);
		assertTrue(plain[0] < 120 && plain[1] > 120);
	}
}
