/*
 * Builds Tier records in memory and feeds them to Tier.read, checking the parsed fields, isValid
 * and the level range of matchesLevel, including streams cut short.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class TierTest {

	/** Tier.read's record, cut after the first `keep` bytes. */
	static DataInputStream record(int id, int min, int max, int keep) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeShort(id);
		o.writeUTF("T");
		o.writeShort(1); // weight
		o.writeShort(60); // duration
		o.writeShort(0); // skipped
		o.writeByte(min);
		o.writeByte(max);
		// A whole record is 13 bytes: a short id, UTF "T" (2+1), three shorts and two bytes. A
		// keep below 13 ends the stream early.
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray(), 0, keep));
	}

	@Test
	public void readsARecordAndFiltersLevels() throws Exception {
		Tier t = new Tier();
		t.read(record(10, 5, 0, 13));
		assertTrue(t.isValid());
		assertEquals("T 1 60 5 0", t.label + " " + t.weight + " " + t.duration + " " + t.minLevel + " " + t.maxLevel);
		// Level 4 is under the minimum of 5.
		assertFalse(t.matchesLevel(4)); // max 0: no upper bound
		assertTrue(t.matchesLevel(99));
		t.read(record(0, 0, 20, 13));
		assertTrue(t.matchesLevel(1));
		assertFalse(t.matchesLevel(21));
	}

	@Test
	public void invalidRecords() throws Exception {
		Tier t = new Tier();
		assertFalse(t.isValid()); // nothing read
		t.read(record(11, 0, 0, 13));
		assertFalse(t.isValid());
		t = new Tier();
		// Four bytes hold the id and the label's length but not its character, so reading the
		// label fails.
		t.read(record(3, 5, 9, 4)); // cut in the label: the id stays, the rest is unread
		assertEquals(3, t.id);
		assertNull(t.label);
		assertTrue(t.matchesLevel(1));
	}
}
