package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HudRendererTest {

	static final int ART = 0xC8C8C8, HP = 0xFFBB00, HP_LOST = 0xA5323F; // p3 art inside its 1px edge

	@Before
	public void hold() throws Exception {
		Pix.still(true);
	}

	@After
	public void release() throws Exception {
		HudRenderer.resizeScreen(240, 320);
		Pix.still(false);
	}

	@Test
	public void p3BlocksScreenSizeAndBadge() throws Exception {
		// sizes of blocks 0, 1, 31 and 23, taken in order from /common/p3
		assertEquals("8 8 16 16 8", HudRenderer.glyphStripWidth + " " + HudRenderer.glyphCellHeight + " "
				+ HudRenderer.scrollbarHeight + " " + HudRenderer.selectorWidth + " " + HudRenderer.stageIcons[1].getWidth());
		HudRenderer.resizeScreen(176, 208);
		// the badge: a band across the screen at its centre, gold when highlighted
		Image img = Pix.image();
		Graphics g = img.getGraphics();
		HudRenderer.drawPlayerBadge(g, (byte) 1, (byte) 1, false);
		int top = 104 - Strings.lineHeight / 2 - 3;
		assertEquals(0xFFC94F, Pix.at(img, 2, top + 1));
		assertEquals(0, Pix.at(img, 180, top + 1));
		assertTrue(Pix.count(img, 0, top, 176, Strings.lineHeight + 6, 0xFFFDE4) > 10); // its text
		HudRenderer.drawPlayerBadge(g, (byte) 1, (byte) 2, false);
		assertEquals(0x26A7AD, Pix.at(img, 2, top + 1));
		HudRenderer.drawPlayerBadge(g, (byte) 2, (byte) 0, true); // right side: role 2
		assertEquals(0xFFC94F, Pix.at(img, 2, top + 1));
	}

	/** A kind-0 node drawn 60px above its tile's bottom centre, off GameState's lists. */
	static Node tall(int col, int row) throws Exception {
		Node n = new Node();
		n.kind = 0;
		n.key = 900 + col;
		n.setPosition((byte) col, (byte) row);
		n.handle = SpriteAnimation.loadAnimationFromBytes(9020, SpriteAnimationTest.spr(new int[] {1, 9120},
				new int[][] {{1, 0, -12, -60}}, new int[][] {{0, 0, 1}}), new byte[][] {Strings.readBytes("/ani/5000.png")},
				new byte[][] {SpriteAnimationTest.FR}, false);
		GameState.actors.put(new Integer(n.key), n);
		return n;
	}

	@Test
	public void drawWorldListsActorsByRow() throws Exception {
		// the view is scrolled (-12,-44) to the hero at (5,8); rows 1 to 15 show
		Node far = tall(10, 12), shadow = tall(1, 12);
		tall(2, 16);
		far.kind = 2; // a friend more than 3 tiles from the hero
		shadow.drawPhase = 2;
		int flags = GameState.flags;
		try {
			Image img = Pix.image();
			HudRenderer.drawWorld(img.getGraphics());
			assertEquals(SpriteAnimationTest.BLUE, Pix.at(img, 48, 310)); // row maxRow + 1 reaches up (slip S11)
			assertEquals(SpriteAnimationTest.BLUE, Pix.at(img, 120, 155)); // the hero
			assertFalse(Pix.at(img, 235, 220) == SpriteAnimationTest.BLUE);
			assertEquals(ART, Pix.at(img, 24, 265)); // only the shadow
			assertFalse(Pix.at(img, 24, 230) == SpriteAnimationTest.BLUE);
			GameState.flags |= 128; // friends at any distance
			img = Pix.image();
			HudRenderer.drawWorld(img.getGraphics());
			assertEquals(SpriteAnimationTest.BLUE, Pix.at(img, 235, 220));
		} finally {
			GameState.flags = flags;
			for (int col = 0; col < 11; col++) GameState.actors.remove(new Integer(900 + col));
		}
	}

	@Test
	public void playerHudShowsHeroAndPartner() throws Exception {
		Account a = new Account(), partner = new Account();
		a.stats[0] = 50;
		a.stats[2] = 100;
		a.next = partner;
		partner.stats[0] = 10;
		partner.stats[2] = 20;
		partner.hp = 5;
		Image img = Pix.image();
		HudRenderer.drawPlayerHud(img.getGraphics(), a, false, false);
		// linked: from centerX - 58, a 40px frame, HP 50 of 100 over 35px; the partner's 10 of 20 over 20px
		int[] want = {64, 291, ART, 120, 297, HP, 122, 297, HP_LOST, 164, 297, HP, 166, 297, HP_LOST};
		for (int i = 0; i < want.length; i += 3) assertEquals(want[i + 2], Pix.at(img, want[i], want[i + 1]));
		// compact, at the corner: a partner not ready is crossed out and gets no bars
		img = Pix.image();
		HudRenderer.drawPlayerHud(img.getGraphics(), a, true, false);
		assertEquals(0xFF0000, Pix.at(img, 44, 20));
		assertEquals(ART, Pix.at(img, 58, 21));
		partner.ready = true;
		HudRenderer.drawPlayerHud(img.getGraphics(), a, true, true);
		assertEquals(HP, Pix.at(img, 58, 21));
	}

	@Test
	public void imageHelpers() throws Exception {
		// every transform code shows the same 24x24 frame of a two-frame sheet, in its box
		Image sheet = Image.createImage("/m/11.png");
		for (int code = 0; code < 8; code++) {
			Image img = Pix.image();
			HudRenderer.drawImageRegion(img.getGraphics(), sheet, 0, 0, 24, 24, HudRenderer.toTransform((byte) code),
					62, 74, Graphics.HCENTER | Graphics.BOTTOM);
			assertEquals("code " + code, 576, Pix.count(img, 50, 50, 24, 24, TileMapTest.WATER0));
		}
		// the digit sheet and its palette swaps: cell 2 starts with palette entry 0
		int[] first = {0xFFFFFF, 0xFF0000, 0x00A000};
		for (int set = 0; set < 3; set++) {
			Image img = Pix.image();
			HudRenderer.drawNumber(img.getGraphics(), 2, set, 50, 50);
			assertEquals(first[set], Pix.at(img, 50, 50));
			assertEquals(0, Pix.at(img, 62, 50)); // one 12px cell
		}
		assertNull(HudRenderer.decodeImage(new byte[] {1, 2, 3}, null, 0));
	}

	@Test
	public void barsTextFramesAndLoadingScreen() throws Exception {
		Image img = Pix.image();
		Graphics g = img.getGraphics();
		// 30 of 100 over 35px, then "30/100" in six 5px glyphs
		HudRenderer.drawExpBar(g, 10, 50, 35, 5, null, 0, HP, HP_LOST, 30, 100, true, false);
		assertEquals(HP, Pix.at(img, 21, 52));
		assertEquals(HP_LOST, Pix.at(img, 22, 52));
		assertTrue(Pix.count(img, 52, 50, 30, 7, ART) > 30);
		assertEquals(0, Pix.count(img, 82, 50, 10, 7, ART));
		HudRenderer.drawTitledPanel(g, null, 20, 100, 100, 60, 3);
		assertEquals(0x5A463C, Pix.at(img, 20, 100)); // a frame corner
		assertEquals(0xF6D975, Pix.at(img, 70, 130));
		// long text scrolls to its end, then starts again (slip S4)
		String text = "0123456789012345678901234567890123456789";
		int width = Strings.font.stringWidth(text), calls = 0;
		HudRenderer.scrollTicker = 0;
		do {
			HudRenderer.drawTextClipped(g, text, 0, 200, 40, true, 1);
		} while (HudRenderer.scrollTicker != 0 && ++calls < 1000);
		assertTrue(calls >= width - 5 && calls <= width + 5);
		// loading: the bar alone at the centre; once loaded the page, the filled bar, the title
		img = Pix.image();
		HudRenderer.drawLoadingScreen(img.getGraphics(), 50, null, "T", true, false);
		assertEquals(0, Pix.at(img, 5, 5));
		assertEquals(0xFFFFFF, Pix.at(img, 65, 156));
		HudRenderer.drawLoadingScreen(img.getGraphics(), 50, null, "T", true, true);
		int barY = 320 - Strings.lineHeight - 18;
		int[] want = {5, 5, 0x604B48, 119, barY + 3, 0xFFCB4E, 121, barY + 3, 0x004C53}; // 53 of 106px
		for (int i = 0; i < want.length; i += 3) assertEquals(want[i + 2], Pix.at(img, want[i], want[i + 1]));
		assertTrue(Pix.count(img, 100, barY + 13, 40, Strings.lineHeight, 0xFFFCF5) > 3);
	}
}
