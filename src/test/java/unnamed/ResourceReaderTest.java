/*
 * Reads the game's string tables through ResourceReader: whole arrays, single entries, placeholder
 * filling, a large file, and null for missing files or indexes. Every test first calls
 * Phone.canvas so the emulator is running.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ResourceReaderTest {

	@Test
	public void stringTableAndPlaceholders() throws Exception {
		Phone.canvas();
		String[] t = ResourceReader.readStringArray("/common/t");
		assertTrue(t.length >= 1277);
		assertEquals("#892", t[892]);
		assertEquals("#892", ResourceReader.readStringAt("/common/t", 892));
		String[] words = {"a", "b", "c", "d"};
		assertEquals("#1276 a b c d", ResourceReader.replacePlaceholders(t[1276], words));
		// With only two words, the last two %U stay.
		assertEquals("#1276 a b %U %U", ResourceReader.replacePlaceholders(t[1276], new String[] {"a", "b"}));
		// replacePlaceholder puts its one word into every placeholder.
		assertEquals("#1276 a a a a", ResourceReader.replacePlaceholder(t[1276], "a"));
	}

	@Test(timeout = 10000)
	public void aTableOfMoreThan25000BytesIsReadWhole() throws Exception {
		Phone.canvas();
		// written where the tests' resources are read from (the surefire argLine)
		File file = new File(System.getProperty("basedir", "."), "target/patch/common/big");
		file.getParentFile().mkdirs();
		DataOutputStream o = new DataOutputStream(new FileOutputStream(file));
		o.writeInt(3000);
		for (int i = 0; i < 3000; i++) o.writeUTF("entry " + i);
		o.close();
		// writeUTF adds two length bytes to each entry, so the entries take 10*9 + 90*10 + 900*11
		// + 2000*12 bytes. With the 4-byte count, the file is 34894 bytes.
		assertTrue(file.length() > 25000);
		String[] t = ResourceReader.readStringArray("/common/big");
		assertEquals("entry 2999", t[2999]);
	}

	@Test
	public void missingOrForeignDataGivesNull() throws Exception {
		Phone.canvas();
		assertNull(ResourceReader.readStringArray("/common/none"));
		// An index past the end of the table gives null.
		assertNull(ResourceReader.readStringAt("/common/t", 5000));
		assertNull(ResourceReader.readStringAt("/common/none", 0));
		// layout B: the table's first short (0) is a header of 2 or less
		assertNull(ResourceReader.readShortStringArray("/common/t"));
		assertNull(ResourceReader.readShortStringArray("/common/none"));
	}
}
