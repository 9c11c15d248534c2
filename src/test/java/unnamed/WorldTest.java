package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WorldTest {

	@Test
	public void startShowsMapEntitiesAndHud() throws Exception {
		Phone.canvas();
		assertEquals(240, HudRenderer.screenWidth);
		assertNotNull(GameState.currentMap);
		assertEquals("Meadow", GameState.currentMap.label);
		assertEquals(3, GameState.actors.size());
		assertSame(GameState.player, HudRenderer.centerActor);
		assertNotNull(GameState.player.handle);
		int[] rgb;
		Pix.still(true); // no repaint from the frame loop meanwhile
		try {
			rgb = Phone.paint();
		} finally {
			Pix.still(false);
		}
		// hero sprite (5000.png, blue) at column 5, row 8, the view scrolled by (-12, -44)
		assertEquals(0x3C5AC8, Phone.pixel(rgb, 120, 155));
		// map tile under the view's corner is grass, the stone path at column 8
		assertEquals(0x46963C, Phone.pixel(rgb, 5, 5));
		assertEquals(0xA0A096, Phone.pixel(rgb, 8 * 24 - 12 + 5, 5));
	}

	@Test
	public void minimapBuildingAndHud() throws Exception {
		Pix.still(true);
		try {
			Image img = Pix.image();
			HudRenderer.drawWorld(img.getGraphics());
			// minimap at the top right, 2px a tile from (197,3)
			assertEquals(0xB9BA6A, Pix.at(img, 198, 4));
			int hero = Pix.at(img, 207, 19); // (5,8), blinking
			assertTrue(hero == 0xFFCC00 || hero == 0xFFFC00);
			assertEquals(0xFFFFFF, Pix.at(img, 211, 21)); // P2 at (7,9)
			assertEquals(0xFF4527, Pix.at(img, 211, 15)); // M1 at (7,6), hostile
			// the map object at (4,3): /building/100.png, 48x48 up from its tile
			assertEquals(0x966E46, Pix.at(img, 80, 20));
			// HUD from (80,289): HP 80 of 100 over 35px from x 122
			assertEquals(0xFFBB00, Pix.at(img, 149, 297));
			assertEquals(0xA5323F, Pix.at(img, 150, 297));
		} finally {
			Pix.still(false);
		}
	}
}
