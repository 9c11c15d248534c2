package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TileMapTest {

	static final int GRASS = 0x46963C, WATER0 = 0x285AC8, WATER1 = 0x3C78E6, STONE = 0xA0A096;
	static final int SIZE = 7 + 2 + 3 + 9 + 2 * 12 * 16; // the stream up to the slots

	Hashtable frames, tiles, fr;

	/**
	 * The map stream: 12x16, (3,2) blocked; layer 0 grass, row 2 stone, row 4 water
	 * (/m/11.png, two frames, mirrored, animated); layer 1 the 48px-tall /building/100.png, two
	 * frames across, at (2,7)-(3,7); object 9005 at (9,12).
	 */
	static byte[] map() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeUTF("Field");
		o.writeUTF("");
		o.writeInt(2 << 24 | 12 << 16 | 16 << 8 | 1); // layers, cols, rows, blocking longs
		o.writeLong(1L << (2 * 12 + 3));
		for (int i = 0; i < 2 * 16 * 12; i++) {
			int row = i / 12 % 16, col = i % 12;
			o.writeByte(i < 16 * 12 ? (row == 2 ? 3 : row == 4 ? 1 : 0) : row == 7 && col / 2 == 1 ? col + 2 : 255);
		}
		// 4 slots and 6 sources, each slot (across << 4 | down, height, flip << 6, s16 id); source 1
		// runs 2 frames; one object, s16 type, level 0 (kept as 1), column, row
		int[] rest = {4, 6, 0x11, 24, 0, 0, 10, 0x21, 24, 0x40, 0, 11, 0x11, 24, 0, 0, 12, 0x21, 48, 0, 0, 100, 1, 1,
				2, 1, 9005 >> 8, 9005 & 255, 0, 9, 12};
		for (int i = 0; i < rest.length; i++) o.writeByte(rest[i]);
		return bytes.toByteArray();
	}

	/** As the program loads a map: load, tile images, overlay, invalidate. */
	static TileMap load(int length) throws Exception {
		TileMap m = new TileMap(1);
		m.load(new DataInputStream(new ByteArrayInputStream(map(), 0, length)));
		for (int i = 0; m.tileIds != null && i < m.tileIds.length; i++) m.loadImage(i);
		m.overlay = m.buildOverlay();
		m.invalidate();
		return m;
	}

	@Before
	public void caches() throws Exception {
		Pix.still(true);
		frames = TileMap.frameCache;
		tiles = TileMap.tileKeys;
		fr = TileMap.animCache;
		TileMap.frameCache = new Hashtable();
		TileMap.tileKeys = new Hashtable();
		TileMap.animCache = new Hashtable();
		Hashtable levels = new Hashtable();
		levels.put(new Byte((byte) 1), SpriteAnimationTest.spr(new int[] {1, 9108}, new int[][] {{1, 0, -12, -32}},
				new int[][] {{0, 0, 1}}));
		TileMap.frameCache.put(new Short((short) 9005), levels);
		TileMap.tileKeys.put(new Short((short) 9108), Strings.readBytes("/ani/5002.png"));
		TileMap.animCache.put(new Short((short) 9108), SpriteAnimationTest.FR);
		TileMap.imageCache.put(new Integer(100), Strings.readBytes("/building/100.png"));
	}

	@After
	public void restore() throws Exception {
		TileMap.frameCache = frames;
		TileMap.tileKeys = tiles;
		TileMap.animCache = fr;
		TileMap.imageCache.remove(new Integer(100));
		Pix.still(false);
	}

	@Test
	public void loadPaintScrollAnimateAndQuery() throws Exception {
		TileMap m = load(10000);
		Image img = Pix.image();
		m.paint(img.getGraphics(), false); // scrolled to the hero at (5,8): (-12,-44)
		int[] want = {30, 10, STONE, 30, 40, GRASS, 30, 60, WATER0, 60, 120, 0x966E46, 215, 250, SpriteAnimationTest.GREEN};
		for (int i = 0; i < want.length; i += 3) assertEquals(want[i + 2], Pix.at(img, want[i], want[i + 1]));
		// the far corner, (-48,-64): the ring buffer redraws what moved in
		Node corner = new Node();
		corner.setPosition((byte) 11, (byte) 15);
		m.updateViewport(corner);
		assertEquals(2, m.minRow);
		m.paint(img.getGraphics(), false);
		want = new int[] {30, 2, STONE, 30, 40, WATER0, 230, 100, GRASS, 180, 230, SpriteAnimationTest.GREEN};
		for (int i = 0; i < want.length; i += 3) assertEquals(want[i + 2], Pix.at(img, want[i], want[i + 1]));
		// the water's frames show in the buffer without an invalidate (slip S14)
		for (int frame = 1; frame < 4; frame++) {
			m.updateAnimations();
			m.paint(img.getGraphics(), false);
			assertEquals(frame % 2 == 0 ? WATER1 : WATER0, Pix.at(img, 30, 40));
			Thread.sleep(110);
		}
		assertFalse(m.isClear(3, 2));
		assertTrue(m.isClear(2, 3));
		assertEquals(9005, m.cellAt(9, 12).tile.typeId);
		Monster a = new Monster(), busy = new Monster(), dead = new Monster();
		a.key = 31;
		a.setPosition((byte) 1, (byte) 1);
		busy.setPosition((byte) 2, (byte) 1);
		busy.status = 1;
		dead.setPosition((byte) 3, (byte) 1);
		dead.alive = false;
		m.setUnits(new Monster[] {a, busy, dead, null});
		assertSame(a, m.unitAt(1, 1));
		assertSame(Monster.EMPTY, m.unitAt(2, 1));
		assertNull(m.unitAt(3, 1));
		assertSame(a, m.findUnit(31));
	}

	@Test
	public void minimapShowsNameHeroBlocksAndSides() throws Exception {
		TileMap m = load(10000);
		Node p2 = GameState.findNode(2);
		int flags = GameState.flags, side = p2.side;
		try {
			GameState.flags |= 4; // blocked cells
			for (int i = 0; i < 30; i++) m.drawMinimap(Pix.image().getGraphics(), false); // the name slides in
			Image img = Pix.image();
			m.drawMinimap(img.getGraphics(), false);
			// 12x16 cells of 2px from (213,3)
			assertEquals(0xB9BA6A, Pix.at(img, 213, 3));
			assertEquals(0x2F966B, Pix.at(img, 219, 7)); // (3,2)
			int hero = Pix.at(img, 223, 19); // (5,8), blinking
			assertTrue(hero == 0xFFCC00 || hero == 0xFFFC00);
			assertTrue(Pix.count(img, 193, 35, 46, Strings.lineHeight + 4, 0xFD3633) > 10); // "Field"
			// in combat other sides show red
			m.drawMinimap(img.getGraphics(), true);
			assertEquals(0xFFFFFF, Pix.at(img, 227, 21)); // P2 at (7,9), the hero's side
			p2.side = 2;
			m.drawMinimap(img.getGraphics(), true);
			assertEquals(0xFF0000, Pix.at(img, 227, 21));
		} finally {
			p2.side = side;
			GameState.flags = flags;
		}
	}

	@Test
	public void cacheBookkeeping() throws Exception {
		TileMap m = load(10000);
		byte[] frames = TileMap.lookupCache((short) 9005, (byte) 1);
		assertNotNull(m.cellAt(9, 12).tile.sprite); // built from that entry
		assertEquals(0, m.collectIds().length); // nothing missing
		((Hashtable) TileMap.frameCache.get(new Short((short) 9005))).put(new Byte((byte) 10), frames);
		assertSame(frames, TileMap.lookupCache((short) 9005, (byte) 14)); // levels above 10 share 10
		TileMap.frameCache.clear();
		// missing: tileKeys' key list first, then (typeId - 9000, level bit)
		assertArrayEquals(new short[] {1, 9108, 5, 2}, m.collectIds());
		TileMap.cacheCount = 15000; // clears the caches first
		assertArrayEquals(new short[] {0, 5, 2}, m.collectIds());
		assertEquals(0, TileMap.cacheCount);
		// no ids: the image cache is cleared and nothing is listed
		Hashtable images = TileMap.imageCache;
		try {
			TileMap.imageCache = new Hashtable();
			TileMap.imageCache.put(new Integer(10), new byte[1]);
			assertEquals(0, TileMap.buildIdList(null, null).length);
			assertTrue(TileMap.imageCache.isEmpty());
		} finally {
			TileMap.imageCache = images;
		}
	}

	@Test
	public void aCutStreamKeepsWhatWasRead() throws Exception {
		TileMap m = load(SIZE + 2 + 5 + 5 + 2); // cut in slot 2
		assertEquals("Field 12 16 10 11 0", m.label + " " + m.cols + " " + m.rows + " " + m.tileIds[0] + " "
				+ m.tileIds[1] + " " + m.tileIds[2]);
		assertFalse(m.isClear(3, 2));
		assertNull(m.cellAt(9, 12));
		Image img = Pix.image();
		m.paint(img.getGraphics(), false);
		assertEquals(GRASS, Pix.at(img, 30, 40));
		m = load(SIZE - 200); // cut in the layers: no tiles, drawn black
		assertNull(m.tileIds);
		img = Pix.image();
		m.paint(img.getGraphics(), false);
		assertEquals(0, Pix.at(img, 30, 40));
	}
}
