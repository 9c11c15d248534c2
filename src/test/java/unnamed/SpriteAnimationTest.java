package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteAnimationTest {

	static final int BLUE = 0x3C5AC8, RED = 0xC8503C, GREEN = 0x78AA3C; // /ani/5000..5002.png
	static final byte[] FR = {1, 0, 0, 0, 24, 32}; // one part: a whole 24x32 image

	/**
	 * .spr: (spriteId, imageId) slots; per part table its (spriteId, partId, dx, dy)
	 * entries; per frame spec the actionId, then (pose, delay) pairs; no patches.
	 */
	static byte[] spr(int[] slots, int[][] tables, int[][] specs) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeByte(slots.length / 2);
		for (int i = 0; i < slots.length; i += 2) {
			o.writeByte(slots[i]);
			o.writeShort(slots[i + 1]);
		}
		o.writeByte(tables.length);
		for (int t = 0; t < tables.length; t++) {
			o.writeByte(tables[t].length / 4);
			for (int i = 0; i < tables[t].length; i++) o.writeByte(tables[t][i]);
		}
		o.writeByte(specs.length);
		for (int s = 0; s < specs.length; s++) {
			o.writeByte(specs[s].length / 2);
			o.writeByte(specs[s][0]);
			o.writeByte(0);
			for (int i = 1; i < specs[s].length; i++) o.writeByte(specs[s][i]);
		}
		o.writeByte(0);
		return bytes.toByteArray();
	}

	/** Sprite 1 is 5000.png; pose 0 at (-12,-32), pose 1 at (0,-32); action 0 plays both, 2 ticks each, action 5 pose 1. */
	static SpriteAnimation twoPoses(int id) throws Exception {
		Phone.canvas();
		return SpriteAnimation.loadAnimationFromBytes(id, spr(new int[] {1, 9100}, new int[][] {{1, 0, -12, -32},
				{1, 0, 0, -32}}, new int[][] {{0, 0, 2, 1, 2}, {5, 1, 1}}), new byte[][] {Strings.readBytes("/ani/5000.png")},
				new byte[][] {FR}, false);
	}

	/** The image drawn with the anchor at (100, 100). */
	static Image drawn(SpriteAnimation a) throws Exception {
		Image img = Pix.image();
		a.draw(img.getGraphics(), 100, 100);
		return img;
	}

	/** Which pose is drawn: 0, 1, or -1 for neither alone. */
	static int pose(SpriteAnimation a) throws Exception {
		Image img = drawn(a);
		boolean left = Pix.at(img, 92, 80) == BLUE, right = Pix.at(img, 118, 80) == BLUE;
		return left == right ? -1 : left ? 0 : 1;
	}

	@Test
	public void framesAdvanceAndDrawFromTheData() throws Exception {
		SpriteAnimation a = twoPoses(9001);
		assertEquals(0x14143C, Pix.at(drawn(a), 88, 68)); // the part's corner at anchor + (dx, dy)
		int[] poses = {0, 0, 1, 1, 0};
		for (int i = 0; i < poses.length; i++, a.advanceFrame()) assertEquals(poses[i], pose(a));
		SpriteAnimation copy = SpriteAnimation.cloneAnimation(a);
		a.setLoopCount(1);
		for (int i = 0; i < 8; i++) a.advanceFrame();
		assertEquals(1, pose(a)); // the last loop holds on the last pose
		assertEquals(0, pose(copy)); // a clone plays on its own
		assertFalse(a.setDataById(7));
		assertEquals(1, pose(a)); // an unknown action changes nothing
		assertTrue(a.setDataById(5));
		assertTrue(a.setDataById(0));
		assertEquals(0, pose(a));
		a.setDataById(5);
		a.setFlipped(true);
		assertEquals(BLUE, Pix.at(drawn(a), 80, 80)); // mirrored about the anchor: x 76..99
	}

	@Test
	public void entriesAfterAnUnknownSpriteStayAligned() throws Exception {
		// sprite 7 is in no slot (slip S8): the entry after it keeps its own offsets
		SpriteAnimation a = SpriteAnimation.loadAnimationFromBytes(9003, spr(new int[] {1, 9101},
				new int[][] {{7, 0, 5, 5, 1, 0, -12, -32}}, new int[][] {{0, 0, 1}}),
				new byte[][] {Strings.readBytes("/ani/5001.png")}, new byte[][] {FR}, false);
		assertEquals(RED, Pix.at(drawn(a), 92, 80));
		// the same table in a body with wings (class 1: /ani/300.spr, image 5005; shield 345:
		// /ani/3001.spr) draws past that entry
		Hashtable blocks = GameState.blocks;
		try {
			GameState.blocks = new Hashtable();
			GameState.blocks.put("/ani/300.spr", spr(new int[] {1, 5000}, new int[][] {{7, 0, 5, 5, 1, 0, -12, -32}},
					new int[][] {{0, 0, 1}}));
			GameState.blocks.put("/ani/5005.png", Strings.readBytes("/ani/5001.png"));
			GameState.blocks.put("/ani/3001.spr", spr(new int[] {1, 5000}, new int[][] {{1, 0, 0, 0}}, new int[][] {{0, 0, 1}}));
			a = SpriteAnimation.createItemAnimationFlagged(1, 2, 0, 0, 32, 64, 72, 328, 345, 0, 0, 0, 0, 0, 0, 0, false);
			assertEquals(RED, Pix.at(drawn(a), 92, 80));
		} finally {
			GameState.blocks = blocks;
		}
	}

	@Test
	public void loadersReadTheirSources() throws Exception {
		Phone.canvas();
		short[] ids = GameState.blockIds;
		byte[][] frs = GameState.blockData;
		Hashtable blocks = GameState.blocks, tiles = TileMap.tileKeys, fr = TileMap.animCache;
		try {
			// loader blocks: .spr and PNG by path, .fr by image id
			GameState.blocks = new Hashtable();
			GameState.blockIds = new short[] {7000};
			GameState.blockData = new byte[][] {FR};
			int[][] table = {{1, 0, -12, -32}}, spec = {{0, 0, 1}};
			GameState.blocks.put("/ani/401.spr", spr(new int[] {1, 7000}, table, spec));
			GameState.blocks.put("/ani/7002.png", Strings.readBytes("/ani/5002.png"));
			// class 1, outfit 2: /ani/401.spr, whose 7000 band takes image 7000 + 2
			assertEquals(GREEN, Pix.at(drawn(SpriteAnimation.loadCharacter((byte) 1, 2, false)), 92, 80));
			// buildings: image and frames from the map's caches
			TileMap.tileKeys = new Hashtable();
			TileMap.animCache = new Hashtable();
			TileMap.tileKeys.put(new Short((short) 9103), Strings.readBytes("/ani/5000.png"));
			TileMap.animCache.put(new Short((short) 9103), FR);
			SpriteAnimation b = SpriteAnimation.loadBuilding(9, 2, spr(new int[] {1, 9103}, table, spec));
			assertEquals(9 | 2 << 16, b.aniId);
			assertEquals(BLUE, Pix.at(drawn(b), 92, 80));
			// pet 12 at level 1 under the body: body 1000 + size class 2 * 100, pet 812 with image 28000 + 1
			GameState.blocks.put("/ani/1200.spr", Strings.readBytes("/ani/200.spr"));
			GameState.blocks.put("/ani/812.spr", spr(new int[] {1, 28000}, new int[][] {{1, 0, 0, -20}, {1, 0, 0, -20}}, spec));
			GameState.blockIds = new short[] {28000};
			GameState.blocks.put("/ani/28001.png", Strings.readBytes("/ani/5002.png"));
			SpriteAnimation a = SpriteAnimation.createItemAnimation(0, 1, 0, 0, 32, 72, 328, 344, 0, 0, 0, 0, 0, 0, 12, 1);
			assertEquals(1200, a.aniId);
			Image img = drawn(a);
			assertEquals(BLUE, Pix.at(img, 105, 90));
			assertEquals(GREEN, Pix.at(img, 118, 105));
		} finally {
			GameState.blockIds = ids;
			GameState.blockData = frs;
			GameState.blocks = blocks;
			TileMap.tileKeys = tiles;
			TileMap.animCache = fr;
		}
	}

	@Test
	public void vipLevelDrawsThePointerAbove() throws Exception {
		Phone.canvas();
		// gender 2 (layer 2): the 5000 band of /ani/200.spr takes 5000 + (equipClass << 2) + gender - 1
		SpriteAnimation a = SpriteAnimation.createItemAnimationFlagged(0, 2, 0, 0, 32, 64, 72, 328, 344, 0, 0, 0, 0, 0,
				0, 0, false);
		assertEquals(RED, Pix.at(drawn(a), 92, 80));
		a.setVipLevel((byte) 3);
		for (int i = 0; i < 3; i++) {
			Image img = drawn(a);
			assertEquals(0xFFC800, Pix.at(img, 116, 55)); // /common/vip.png, 9x9 up right
			assertEquals(0, Pix.at(img, 0, 0)); // no star before its place is set (slip S10)
		}
		a.setVipLevel((byte) 0);
		assertEquals(0, Pix.at(drawn(a), 116, 55));
	}
}
