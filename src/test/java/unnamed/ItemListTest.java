/*
 * Paints ItemLists off-screen and compares bands one itemHeight tall. With a single header, the
 * first band matches a list with only the title, and the second band matches a list titled with
 * the header text.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ItemListTest {

	private static final String[][] ROWS = {{"a", "b", "c"}, {"d", "e", "f"}};

	private static Image paint(String title, String[] headers) throws Exception {
		Image img = Pix.image();
		ItemList.createWithTitle(0, 0, 240, 320, title, headers, ROWS).paint(img.getGraphics(), 0, 0);
		return img;
	}

	private static void sameBand(Image a, int ya, Image b, int yb) {
		// The bands span the full 240 px width and are compared pixel for pixel.
		int h = GameClient.itemHeight;
		int[] pa = new int[240 * h], pb = new int[240 * h];
		a.getRGB(pa, 0, 240, 0, ya, 240, h);
		b.getRGB(pb, 0, 240, 0, yb, 240, h);
		assertArrayEquals(pa, pb);
	}

	@Test
	public void aSingleHeaderGetsItsBandBelowTheTitle() throws Exception {
		Image both = paint("TITLE", new String[] {"HEAD"});
		sameBand(paint("TITLE", null), 0, both, 0);
		sameBand(paint("HEAD", null), 0, both, GameClient.itemHeight);
		// rows with more cells than headers still paint
		paint("TITLE", new String[] {"H1", "H2"});
	}
}
