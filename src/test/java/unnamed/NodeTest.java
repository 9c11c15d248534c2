package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NodeTest {

	/** A record with both blocks, then a key 0, a key -5 and 99. */
	static DataInputStream records() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeInt(7);
		o.writeInt(42); // uid
		o.writeShort(3 << 8 | 4); // column, row
		o.writeInt(2 << 30 | 0x50); // attrs, attrsHigh
		o.writeInt(0x123);
		o.writeShort(0xB5 << 8 | 1); // group 1, layer 3, slot 5; mode 1
		o.writeInt(0); // mask
		o.writeShort(2 << 8 | 9); // priority, extra
		o.writeUTF("T");
		o.writeUTF("S");
		o.writeByte(5); // tag
		o.writeInt(12); // level
		o.writeUTF("L");
		o.writeShort(3 << 8 | 0); // rank, phase
		o.writeInt(0);
		o.writeInt(-5);
		o.writeInt(99);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void readNodeReadsBothBlocksAndStopsAtKeyZero() throws Exception {
		DataInputStream in = records();
		Node n = Node.readNode(in, (byte) 3);
		assertEquals("7 42 3 4 96 291 2 1 3 5 1 4524361 2 9", n.key + " " + n.uid + " " + n.column + " " + n.row + " "
				+ n.pixelY + " " + n.attrsHigh + " " + n.getKindBits() + " " + n.group + " " + n.layer + " " + n.slot + " "
				+ n.mode + " " + n.mask + " " + n.priority + " " + n.extra);
		assertEquals("T S 5 12 L 3 0", n.title + " " + n.subtitle + " " + n.tag + " " + n.level + " " + n.label + " "
				+ n.rank + " " + n.phase);
		assertNull(Node.readNode(in, (byte) 3)); // key 0
		assertNull(Node.readNode(in, (byte) 3)); // key -5
		assertEquals(99, in.readInt()); // nothing more was read
	}

	@Test
	public void attributesUnpackAndPackBack() {
		Node n = new Node();
		n.attrs = 2 << 30 | 1 << 28 | 17 << 23 | 3 << 21 | 7 << 16 | 2 << 14 | 4 << 11 | 1 << 9 | 200 << 1 | 1;
		n.attrsHigh = 3 | 4 << 4 | 5 << 8 | 6 << 12 | 7 << 16 | 8 << 20;
		int[] want = {2, 1, 17, 3, 32 + 7, 2, 64 + 4, 1, 72 + 200, -1, 1, 4, 3, 6, 328 + 5, 8, 344 + 7};
		for (int id = 2; id <= 18; id++) assertEquals("attr " + id, want[id - 2], n.readAttr((byte) id, false));
		// attrs rebuilt from the equipped slots read back as the slots give them
		n.data = new Inventory();
		int[] items = {0, 333, 6, 1, 5, 1, 2, 37, 2, 3, 81, 1, 4, 66, 3, 14, 3, 4, 16, 351, 8}; // slot, sprite, variant
		for (int i = 0; i < items.length; i += 3) {
			InventoryItem item = n.data.slots[items[i]] = new InventoryItem();
			item.spriteId = items[i + 1];
			item.variant = items[i + 2];
			item.grade = 7;
			item.category = 11;
		}
		n.attrs = n.getRebuiltAttrs();
		n.attrsHigh = n.getRebuiltAttrsHigh();
		for (int id = 3; id <= 18; id++) {
			if (id != 11) assertEquals("attr " + id, n.readAttr((byte) id, true), n.readAttr((byte) id, false));
		}
		// slot 15 overrides a field pair: head 9 with variant 0; its word is laid out as attrs, so
		// 5 in bits 1-8 is id 10 and leaves the equipped high-word ids alone
		n.data.slots[15] = new InventoryItem();
		n.data.slots[15].packedHigh = 9 << 7;
		n.data.slots[15].packedLow = 5 << 1;
		n.attrs = n.getRebuiltAttrs();
		n.attrsHigh = n.getRebuiltAttrsHigh();
		assertEquals(9, n.readAttr((byte) 4, false));
		assertEquals(0, n.readAttr((byte) 3, false));
		assertEquals(72 + 5, n.readAttr((byte) 10, false));
		assertEquals(351, n.readAttr((byte) 18, false));
		n.kind = 4; // kinds 0, 1 and 4 keep their stored attrs
		assertEquals(n.attrs, n.getRebuiltAttrs());
		assertEquals(0, n.getRebuiltAttrsHigh());
	}

	@Test
	public void phasesPlayAndLinksFollow() throws Exception {
		Node n = new Node(), partner = new Node();
		n.handle = SpriteAnimation.loadAnimationFromBytes(9010, SpriteAnimationTest.spr(new int[] {1, 9110},
				new int[][] {{1, 0, -12, -32}}, new int[][] {{0, 0, 1}, {2, 0, 1}}), null, null, false);
		partner.handle = SpriteAnimation.cloneAnimation(n.handle);
		n.applyPhase((byte) 0);
		assertTrue(n.handle.isFlipped());
		n.setPhase((byte) 0); // the same phase again plays animation 2
		assertEquals(2, n.handle.data[0]);
		n.setPhase((byte) 1); // a new phase is only applied
		assertEquals(0, n.handle.data[0]);
		assertFalse(n.handle.isFlipped());
		// mode bits 1 -> 2 -> 0, which plays animation 0; along the link too
		n.next = partner;
		n.handle.setDataById(2);
		partner.handle.setDataById(2);
		partner.setModeBits((byte) 1);
		n.setModeBits((byte) 1);
		n.setLayerBits((byte) 5); // leaves the mode bits
		n.releaseLinks();
		assertEquals(2, n.handle.data[0]);
		n.releaseLinks();
		assertEquals(0, n.handle.data[0]);
		assertEquals(0, partner.handle.data[0]);
		// the partner stands one column inward on the same row
		n.setPosition((byte) 0, (byte) 4);
		assertEquals("1 4 24 96", partner.column + " " + partner.row + " " + partner.pixelX + " " + partner.pixelY);
		n.setPosition((byte) 6, (byte) 2);
		assertEquals(5, partner.column);
		n.kind = 1; // only kind 2 has a partner
		n.setPosition((byte) 9, (byte) 9);
		assertEquals(5, partner.column);
	}

	@Test
	public void theHandleFollowsGroupLayerAndPriority() throws Exception {
		Phone.canvas();
		Node n = Node.readNode(records(), (byte) 3);
		n.group = 0;
		n.layer = 2;
		n.attrs = 0;
		n.attrsHigh = 0;
		n.refreshHandle();
		assertEquals(200, n.handle.aniId);
		Image img = Pix.image();
		n.handle.draw(img.getGraphics(), 100, 150);
		assertEquals(SpriteAnimationTest.RED, Pix.at(img, 100, 130)); // layer 2: image 5001
		assertEquals(0xFFC800, Pix.at(img, 84, 105)); // priority 2: the VIP pointer, left as phase 0 flips
		n.group = 1; // no /ani/300.spr
		n.refreshHandle();
		assertNull(n.handle);
		n.group = 0;
		n.attrsHigh = 3; // attr 14: the overlay body /ani/1100.spr, missing too
		n.refreshHandle();
		assertNull(n.handle);
		int flags = GameState.flags;
		try {
			GameState.flags |= 0x20000000; // no overlay but for the hero
			n.refreshHandle();
			assertEquals(200, n.handle.aniId);
		} finally {
			GameState.flags = flags;
		}
	}

	@Test
	public void poolsFindCountAndRemove() {
		PoolEntry[] pool = Node.pool, pool2 = Node.pool2;
		try {
			Node.pool = new PoolEntry[25];
			Node.pool2 = new PoolEntry[2];
			Node.pool[0] = Node.pool[3] = Node.pool[21] = Node.pool2[0] = new PoolEntry();
			Node.pool[0].id = 6;
			Node n = new Node(), special = new Node();
			special.kind = 4;
			// the match, else the first free: 0-19, 20-24 with the flag, pool2 for kind 4
			int[] want = {0, 1, -3, 21, 20, 0, 1, -1};
			int[] got = {Node.findSlot(n, 6, false), Node.findSlot(n, 8, false), Node.findSlot(null, 6, false),
					Node.findSlot(n, 6, true), Node.findSlot(n, 8, true), Node.findSlot(special, 6, false),
					Node.findSlot(special, 8, false), Node.findSlot(special, 6, true)};
			assertArrayEquals(want, got);
			assertEquals(3, Node.countPoolA());
			assertEquals(0, Node.countMatching(Node.pool, (byte) 1));
			assertFalse(Node.removePoolB(8));
			assertTrue(Node.removePoolB(6));
			assertEquals(0, Node.countPoolB());
			assertTrue(Node.removePoolA(6, true)); // 20-24 only
			assertEquals(2, Node.countPoolA());
			for (int i = 0; i < 20; i++) Node.pool[i] = Node.pool[3];
			assertEquals(-1, Node.findSlot(n, 8, false)); // full
			Node.pool2 = null;
			assertEquals(-3, Node.findSlot(special, 6, false)); // no pool2
		} finally {
			Node.pool = pool;
			Node.pool2 = pool2;
		}
	}
}
