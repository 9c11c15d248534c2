package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuScreenTest {

	private GameCanvas canvas;
	private Vector savedEntries;
	private int savedId;
	private short savedSlot;
	private final Vector codes = new Vector();

	@Before
	public void save() throws Exception {
		canvas = Phone.canvas();
		savedEntries = GameState.entries;
		savedId = GameState.selectedId;
		savedSlot = GameState.player.data.selectedSlot;
	}

	@After
	public void restore() {
		while (canvas.top() instanceof MenuScreen) canvas.dialogs.removeElement(canvas.top());
		GameState.entries = savedEntries;
		GameState.selectedId = savedId;
		GameState.player.data.selectedSlot = savedSlot;
	}

	private static Entry entry(int id, String name) {
		Entry e = new Entry();
		e.id = id;
		e.name = name;
		e.label = "L" + id;
		e.category = "c";
		e.cost = "1";
		e.description = "d";
		e.minLevel = 10;
		e.maxLevel = 20;
		e.current = 1;
		e.maximum = 3;
		return e;
	}

	/** Shows the list with three entries, the canvas listening through a recorder. */
	private MenuScreen open(Vector entries) {
		GameState.entries = entries;
		GameState.selectedId = 2;
		final MenuScreen menu = new MenuScreen();
		menu.listener = new Listener() {
			public void handle(int code, Object source) {
				codes.addElement(Integer.valueOf(code));
				canvas.handle(code, source);
			}
		};
		canvas.show(menu);
		return menu;
	}

	private static Vector three() {
		Vector v = new Vector();
		v.addElement(entry(1, "A"));
		v.addElement(entry(2, "B"));
		v.addElement(entry(3, "C"));
		return v;
	}

	private void ok() {
		canvas.keyPressed(-6);
	}

	/** Whether the left part of the text lines (away from the blinking arrows) differs. */
	private static boolean textDiffers(int[] a, int[] b) {
		for (int y = 40; y < 300; y++)
			for (int x = 4; x < 80; x++)
				if (Phone.pixel(a, x, y) != Phone.pixel(b, x, y)) return true;
		return false;
	}

	/** Whether some (anti-aliased) red text lies in the rows. */
	private static boolean hasRed(int[] rgb, int y0, int y1) {
		for (int y = y0; y < y1; y++)
			for (int x = 0; x < 240; x++) {
				int p = Phone.pixel(rgb, x, y);
				if (p >> 16 > 0xB0 && (p >> 8 & 0xFF) < 0x50 && (p & 0xFF) < 0x50) return true;
			}
		return false;
	}

	@Test
	public void listPopupDetailsUseAndBack() throws Exception {
		Vector v = three();
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < 30; i++) lines.append(i).append('\n');
		((Entry) v.elementAt(1)).description = lines.toString();
		MenuScreen menu = open(v);
		int[] rgb = Phone.paint();
		// rows start below the title and header bands; only entry 2 (the selected id) is red
		int row = 2 * GameClient.itemHeight;
		assertFalse(hasRed(rgb, row, row + Strings.lineHeight));
		assertTrue(hasRed(rgb, row + Strings.lineHeight, row + 2 * Strings.lineHeight));

		canvas.keyPressed(Canvas.KEY_NUM2);
		assertSame(v.elementAt(2), menu.getSelectedItem());
		canvas.keyPressed(Canvas.KEY_NUM8);
		canvas.keyPressed(Canvas.KEY_NUM8);
		assertSame(v.elementAt(1), menu.getSelectedItem());

		// OK opens the popup; its second option shows the details in a full-screen TextBox
		ok();
		assertEquals(Strings.text(43), menu.getSelectedText());
		canvas.keyPressed(Canvas.KEY_NUM2);
		assertEquals(Strings.text(898), menu.getSelectedText());
		canvas.keyPressed(Canvas.KEY_NUM8);
		canvas.keyPressed(Canvas.KEY_NUM8);
		assertEquals(Strings.text(896), menu.getSelectedText());
		ok();
		assertNull(menu.getSelectedText());
		int[] top = Phone.paint();
		assertEquals(0xFEF9B6, Phone.pixel(top, 230, 310));
		// the long description scrolls a line with down and back with up
		canvas.keyPressed(Canvas.KEY_NUM8);
		assertTrue(textDiffers(top, Phone.paint()));
		canvas.keyPressed(Canvas.KEY_NUM2);
		assertFalse(textDiffers(top, Phone.paint()));
		ok();
		assertEquals(0xFEF8B6, Phone.pixel(Phone.paint(), 230, 310));

		// use with the hero's selected slot empty: close(0), text 1275 with no entry in it, no question
		GameState.player.data.selectedSlot = 5;
		ok();
		canvas.keyPressed(Canvas.KEY_NUM8);
		canvas.keyPressed(Canvas.KEY_NUM8);
		assertEquals(Strings.text(897), menu.getSelectedText());
		ok();
		assertEquals("[0]", codes.toString());
		assertSame(menu, canvas.top());
		assertFalse(hasRed(Phone.paint(), 0, 320));
		ok();
		assertNull(menu.getSelectedText());

		// use on the item the world gives slot 0: text 1276 filled from the entry (its status in
		// red), then the confirm popup; its first answer closes with 18
		GameState.player.data.selectedSlot = 0;
		ok();
		canvas.keyPressed(Canvas.KEY_NUM8);
		canvas.keyPressed(Canvas.KEY_NUM8);
		ok();
		assertTrue(hasRed(Phone.paint(), 0, 320));
		ok();
		assertEquals(Strings.text(54), menu.getSelectedText());
		Phone.paint();
		ok();
		assertEquals("[0, 0, 18]", codes.toString());
		assertFalse(canvas.dialogs.contains(menu));
		assertNull(GameState.entries);
		assertEquals(-1, GameState.selectedId);

		// back closes with 1
		menu = open(three());
		canvas.keyPressed(-7);
		assertEquals("[0, 0, 18, 1]", codes.toString());
		assertFalse(canvas.dialogs.contains(menu));
	}

	@Test
	public void backLeavesPopupAndNoEntriesShowNothing() throws Exception {
		MenuScreen menu = open(three());
		ok();
		canvas.keyPressed(-7);
		assertNull(menu.getSelectedText());
		assertSame(menu, canvas.top());
		canvas.handle(1, menu);

		// without entries there is no list: OK opens nothing, back still closes
		for (int n = 0; n < 2; n++) {
			menu = open(n == 0 ? null : new Vector());
			assertNull(menu.getSelectedItem());
			Phone.paint();
			ok();
			assertNull(menu.getSelectedText());
			canvas.keyPressed(-7);
			assertFalse(canvas.dialogs.contains(menu));
		}
	}
}
