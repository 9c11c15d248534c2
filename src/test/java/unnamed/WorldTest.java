package unnamed;

import static org.junit.Assert.*;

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
		int[] rgb = Phone.paint();
		// hero sprite (5000.png, blue) at column 5, row 8, the view scrolled by (-12, -44)
		assertEquals(0x3C5AC8, Phone.pixel(rgb, 120, 155));
		// map tile under the view's corner is grass, the stone path at column 8
		assertEquals(0x46963C, Phone.pixel(rgb, 5, 5));
		assertEquals(0xA0A096, Phone.pixel(rgb, 8 * 24 - 12 + 5, 5));
	}
}
