/*
 * Checks MessageBanner on the emulated screen by painting the canvas and reading pixel colours.
 * Each test starts from cleared banner state, and restore puts GameState.flags back, so notices
 * and filter flags never carry over from one test to the next.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MessageBannerTest {

	private static final int BAND = 0x4E4360;
	private int savedFlags;

	@Before
	public void save() throws Exception {
		Phone.canvas();
		savedFlags = GameState.flags;
		MessageBanner.reset();
	}

	@After
	public void restore() {
		GameState.flags = savedFlags;
		MessageBanner.reset();
	}

	/** Height of the notice stack: rows of notice colour counted up from the bottom notice. */
	private static int[] bands(int[] rgb) {
		// Scanning column 239 upward from y 309, each run of notice-colour rows adds to n[k], and
		// the next row of another colour moves k on. Up to three notices are measured this way,
		// bottom first.
		int[] n = new int[3];
		int k = 0;
		for (int y = 309; y > 200 && k < 3; y--) {
			if (Phone.pixel(rgb, 239, y) == BAND) n[k]++;
			else if (n[k] > 0) k++;
		}
		return n;
	}

	@Test
	public void noticesStackAtTheBottomAndBannerScrollsAcross() throws Exception {
		MessageBanner.addMessage(new Notice(null, 10, "one", (byte) -1));
		MessageBanner.addText("two\nthree");
		int h = Strings.lineHeight;
		assertArrayEquals(new int[] {h, 2 * h, 0}, bands(Phone.paint()));

		MessageBanner.pendingBanners.addElement("news");
		int first = -1, last = -1;
		// Paints up to 300 frames. A frame shows the banner while pixel (0,2) has the bar colour,
		// and the loop ends once the banner has shown and gone.
		for (int i = 0; i < 300; i++) {
			int[] rgb = Phone.paint();
			if (Phone.pixel(rgb, 0, 2) != 0x46302C) {
				if (first >= 0) break;
				continue;
			}
			int x = 0;
			while (x < 240 && Phone.pixel(rgb, x, 0) == 0x46302C && Phone.pixel(rgb, x, h / 2) == 0x46302C) x++;
			if (x < 240 && first < 0) first = x;
			if (x < 240) last = x;
		}
		// The text first appears past mid-screen and later further left, so it scrolled from right
		// to left.
		assertTrue(first + " " + last, first > 120 && last < first);
		assertEquals(0, MessageBanner.pendingBanners.size());
		assertTrue(Phone.pixel(Phone.paint(), 0, 2) != 0x46302C);
	}

	@Test
	public void noticesExpireAndTheFilterKeepsKind120() throws Exception {
		GameState.flags |= 4194304;
		MessageBanner.addMessage(null);
		MessageBanner.addMessage(new Notice(null, 10, "one", (byte) -1));
		MessageBanner.addMessage(new Notice(null, 10, "two\nthree", (byte) -1));
		int h = Strings.lineHeight;
		// one at a time: the first for two seconds, then the next
		assertArrayEquals(new int[] {h, 0, 0}, bands(Phone.paint()));
		// Waits past the first notice's two seconds.
		Thread.sleep(2100);
		assertArrayEquals(new int[] {2 * h, 0, 0}, bands(Phone.paint()));

		MessageBanner.reset();
		GameState.flags = savedFlags | 2097152;
		MessageBanner.addMessage(new Notice(null, 10, "one", (byte) -1));
		// With this flag, kind 10 is filtered out and kind 120 is shown.
		assertArrayEquals(new int[] {0, 0, 0}, bands(Phone.paint()));
		MessageBanner.addMessage(new Notice(null, 120, "one", (byte) -1));
		assertArrayEquals(new int[] {h, 0, 0}, bands(Phone.paint()));
	}
}
