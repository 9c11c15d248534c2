package unnamed;

import static org.junit.Assert.*;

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
		assertEquals("#1276 a b %U %U", ResourceReader.replacePlaceholders(t[1276], new String[] {"a", "b"}));
		assertEquals("#1276 a a a a", ResourceReader.replacePlaceholder(t[1276], "a"));
	}

	@Test
	public void missingOrForeignDataGivesNull() throws Exception {
		Phone.canvas();
		assertNull(ResourceReader.readStringArray("/common/none"));
		assertNull(ResourceReader.readStringAt("/common/t", 5000));
		assertNull(ResourceReader.readStringAt("/common/none", 0));
		// layout B: the table's first short (0) is a header of 2 or less
		assertNull(ResourceReader.readShortStringArray("/common/t"));
		assertNull(ResourceReader.readShortStringArray("/common/none"));
	}
}
