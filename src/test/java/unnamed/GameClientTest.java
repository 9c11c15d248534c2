/*
 * Exercises GameClient screens on the shared canvas: status and countdown slot lists with running
 * timers, item detail text, an attribute menu reporting codes to a listener, and a link screen fed
 * by a Source. cell reads the private rows vector of the current ItemList by reflection. await
 * polls cell while the frame loop ticks. save and restore keep Settings.current and pop any
 * GameClient still on the canvas.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameClientTest {

	private GameCanvas canvas;
	private Settings savedSettings;

	@Before
	public void save() throws Exception {
		canvas = Phone.canvas();
		savedSettings = Settings.current;
	}

	@After
	public void restore() {
		while (canvas.top() instanceof GameClient) canvas.handle(1, canvas.top());
		Settings.current = savedSettings;
	}

	/** The plain text of a cell of the screen's list. */
	static String cell(GameClient screen, int row, int col) throws Exception {
		Field f = ItemList.class.getDeclaredField("rows");
		f.setAccessible(true);
		// Each element of rows is a ColoredText array for one row; col picks the cell.
		return ((ColoredText[]) ((Vector) f.get(screen.getCurrentScreen())).elementAt(row))[col].text;
	}

	private static int seconds(String timer) {
		// Takes the digits between the first '(' and the first '#' after index 0, so "x(42#" gives
		// 42.
		return Integer.parseInt(timer.substring(timer.indexOf('(') + 1, timer.indexOf('#', 1)));
	}

	/** Waits until the frame loop has ticked the shown screen into the expected cell text. */
	private static String await(GameClient screen, int row, int col, String expected) throws Exception {
		String s = null;
		// Polls up to 40 × 50 ms = 2 s and returns the last text read, so a failing assertEquals
		// shows the actual value.
		for (int i = 0; i < 40 && !(s = cell(screen, row, col)).equals(expected); i++) Thread.sleep(50);
		return s;
	}

	@Test
	public void statusScreenTimersCountDownAndTabSwitches() throws Exception {
		GameClient screen = GameClient.createStatusScreen();
		GameClient.setSlot((byte) 0, (byte) 51, (byte) 2, 10);
		GameClient.current.refreshMenu();
		canvas.show(screen);
		Phone.paint();
		ItemList list = (ItemList) screen.getCurrentScreen();
		assertEquals(15, list.getRowCount());
		assertEquals("1: 2" + Strings.text(242) + Strings.text(725), cell(screen, 0, 0));
		assertEquals("2: " + Strings.text(721), cell(screen, 1, 0));
		String before = cell(screen, 0, 1);
		assertTrue(before, before.startsWith(Strings.text(722) + "("));
		// Waiting over a second guarantees the shown seconds have dropped by at least one.
		Thread.sleep(1200);
		String after = cell(screen, 0, 1);
		assertTrue(before + " " + after, seconds(after) < seconds(before));

		// a fresh slot (no expiry yet) shows the done text; code 62 is named by its own entry
		screen.assignSlot(1, (byte) 62);
		assertEquals("2: 1" + Strings.text(242) + Strings.text(736), cell(screen, 1, 0));
		assertEquals(Strings.text(723) + "(" + Strings.text(724) + ")", cell(screen, 1, 1));

		// NUM3 switches to the Countdown tab and POUND switches back to the list.
		canvas.keyPressed(Canvas.KEY_NUM3);
		assertTrue(screen.getCurrentScreen() instanceof Countdown);
		Phone.paint();
		canvas.keyPressed(Canvas.KEY_POUND);
		assertTrue(screen.getCurrentScreen() instanceof ItemList);

		// The -7 key closes the screen and clears GameClient.current.
		canvas.keyPressed(-7);
		assertFalse(canvas.dialogs.contains(screen));
		assertNull(GameClient.current);
	}

	@Test
	public void noCountdownLeavesOneTabAndModeTwoHasFourSlots() throws Exception {
		Settings.current = new Settings();
		GameClient screen = GameClient.createStatusScreen();
		screen.refreshMenu();
		canvas.show(screen);
		canvas.keyPressed(Canvas.KEY_NUM3);
		// With default Settings there is only one tab, so NUM3 leaves the index at 0.
		assertEquals(0, screen.getCurrentIndex());
		Phone.paint();
		canvas.handle(1, screen);

		screen = GameClient.createCountdownScreen();
		GameClient.setSlot((byte) 3, (byte) 52, (byte) 5, 30);
		GameClient.current.refreshMenu();
		canvas.show(screen);
		// In countdown mode only four slots are listed, so slot 3 is the last row.
		assertEquals(4, ((ItemList) screen.getCurrentScreen()).getRowCount());
		assertEquals("4:" + Strings.text(726) + "(5" + Strings.text(242) + ")", cell(screen, 3, 0));
		assertTrue(cell(screen, 3, 1).startsWith(Strings.text(722) + "("));
		canvas.keyPressed(Canvas.KEY_NUM3);
		assertEquals(0, screen.getCurrentIndex());
		Phone.paint();
	}

	@Test
	public void detailNamesTheFollowOnByItsCode() throws Exception {
		Vector saved = GameClient.itemList;
		// itemList is swapped for two rows that differ in their second field and in the code at
		// index 9. The saved list is restored in finally.
		GameClient.itemList = new Vector();
		GameClient.itemList.addElement(new int[] {51, 2, 0, 0, 0, 0, 0, 0, 30, 62, 1});
		GameClient.itemList.addElement(new int[] {51, 3, 0, 0, 0, 0, 0, 0, 30, 61, 1});
		try {
			assertTrue(GameClient.describe((byte) 51, (byte) 1).endsWith(Strings.text(736) + "(1" + Strings.text(242) + ")\n"));
			// Code 62 has its own text, while code 61 appears as "B" followed by the code.
			assertTrue(GameClient.describe((byte) 51, (byte) 2).endsWith("B61 1\n"));
		} finally {
			GameClient.itemList = saved;
		}
	}

	@Test
	public void attributeMenuReportsToItsListener() throws Exception {
		final Vector codes = new Vector();
		// Only values[0] is set; row 25 shows "--" for its unset value.
		String[] values = new String[26];
		values[0] = "7";
		GameClient screen = GameClient.createMenuScreen(values, "T", new Listener() {
			public void handle(int code, Object source) {
				codes.addElement(Integer.valueOf(code));
				// Only the close code 1 is forwarded, so the OK code 0 from -6 leaves the screen
				// on top.
				if (code == 1) canvas.handle(code, source);
			}
		});
		canvas.show(screen);
		Phone.paint();
		assertEquals(26, ((ItemList) screen.getCurrentScreen()).getRowCount());
		assertEquals(Strings.text(701), cell(screen, 0, 0));
		assertEquals("7", cell(screen, 0, 1));
		assertEquals(Strings.text(684) + "5", cell(screen, 15, 0));
		assertEquals("--", cell(screen, 25, 1));
		canvas.keyPressed(Canvas.KEY_NUM8);
		assertEquals(Strings.text(702), screen.getCurrentScreen().getSelectedText());
		canvas.keyPressed(-6);
		assertSame(screen, canvas.top());
		canvas.keyPressed(-7);
		assertEquals("[0, 1]", codes.toString());
		assertFalse(canvas.dialogs.contains(screen));
	}

	@Test
	public void linkScreenRewritesRowSevenEachTick() throws Exception {
		String[] labels = {"a", "b", "c", "d", "e", "f", "g", "h"};
		// Eight rows with source index 3; row 7 is the one rewritten.
		Source source = new Source(labels, new String[] {"1", "2", "3", "4", "5", "6", "7", "8"}, 5);
		source.index = 3;
		GameClient screen = GameClient.createLinkScreen("T", source);
		canvas.show(screen);
		assertEquals("h", cell(screen, 7, 0));
		assertEquals("2", cell(screen, 1, 1));
		// Each tick rewrites row 7, cell 1, to formatSource of the source's second argument and
		// current index, so changing index changes the cell.
		assertEquals(Source.formatSource(5, 3), await(screen, 7, 1, Source.formatSource(5, 3)));
		source.index = 4;
		assertEquals(Source.formatSource(5, 4), await(screen, 7, 1, Source.formatSource(5, 4)));
		Phone.paint();
		canvas.handle(1, screen);

		// a source shorter than eight rows has no row 7 to rewrite
		screen = GameClient.createLinkScreen("T", new Source(new String[] {"a"}, new String[] {"1"}, 5));
		// This screen is never shown, so update is called directly and dispose releases it.
		screen.update();
		assertEquals("1", cell(screen, 0, 1));
		screen.dispose();
	}
}
