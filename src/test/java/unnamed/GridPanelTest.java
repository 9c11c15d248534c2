package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class GridPanelTest {

	@After
	public void pop() throws Exception {
		GameCanvas canvas = Phone.canvas();
		while (canvas.top() instanceof GridPanel) canvas.handle(1, canvas.top());
	}

	private static final int START = 0xFFC000;

	/** Leftmost and topmost pixel of the start cell, which only the middle panel has. */
	private static int[] start(int[] rgb) {
		int[] p = {-1, -1};
		for (int y = 0; y < 320; y++)
			for (int x = 0; x < 240; x++)
				if (Phone.pixel(rgb, x, y) == START) {
					if (p[1] < 0) p[1] = y;
					if (p[0] < 0 || x < p[0]) p[0] = x;
				}
		return p;
	}

	@Test
	public void threePanelsScrollAndBackCloses() throws Exception {
		GameCanvas canvas = Phone.canvas();
		GridPanel panel = new GridPanel(1, "T", 100);
		canvas.show(panel);
		int[] a = start(Phone.paint());
		assertTrue(a[0] >= 0);
		canvas.keyPressed(Canvas.KEY_NUM6);
		canvas.keyPressed(Canvas.KEY_NUM8);
		int[] b = start(Phone.paint());
		assertEquals(a[0] - 10, b[0]);
		assertEquals(a[1] - 10, b[1]);
		canvas.keyPressed(Canvas.KEY_NUM4);
		canvas.keyPressed(Canvas.KEY_NUM2);
		assertArrayEquals(a, start(Phone.paint()));
		// up again stops at the top edge: the scroll is clamped to the content
		canvas.keyPressed(Canvas.KEY_NUM2);
		canvas.keyPressed(Canvas.KEY_NUM2);
		int[] c = start(Phone.paint());
		assertEquals(a[1] + 14, c[1]);
		canvas.keyPressed(-7);
		assertFalse(canvas.dialogs.contains(panel));
	}

	@Test
	public void aLowerPanelKeepsItsPanelsInsideTheFrame() throws Exception {
		GameCanvas canvas = Phone.canvas();
		int[][] rgb = new int[3][];
		for (int i = 0; i < 2; i++) {
			GridPanel panel = new GridPanel(1, "T", 100);
			panel.y = 60 * i;
			canvas.show(panel);
			rgb[i] = Phone.paint();
			canvas.keyPressed(Canvas.KEY_NUM8);
			canvas.keyPressed(Canvas.KEY_NUM8);
			rgb[2] = Phone.paint();
			canvas.handle(1, panel);
		}
		// 60px lower it is the same picture, moved down
		for (int y = 0; y < 100; y++)
			for (int x = 0; x < 240; x++)
				assertEquals(x + "," + y, Phone.pixel(rgb[0], x, y), Phone.pixel(rgb[1], x, y + 60));
		// scrolled to the end, no panel covers the title band or the frame
		for (int y = 60; y < 160; y++)
			for (int x = 0; x < 240; x++)
				if (y < 60 + GameClient.itemHeight || y >= 157 || x < 4 || x >= 236)
					assertEquals(x + "," + y, Phone.pixel(rgb[1], x, y), Phone.pixel(rgb[2], x, y));
	}

	@Test
	public void layoutBeyondTheTableUsesTheLast() throws Exception {
		GameCanvas canvas = Phone.canvas();
		int[][] rgb = new int[2][];
		for (int i = 0; i < 2; i++) {
			GridPanel panel = new GridPanel(i == 0 ? 4 : 9, null, 320);
			canvas.show(panel);
			rgb[i] = Phone.paint();
			canvas.handle(1, panel);
		}
		for (int y = 20; y < 300; y++)
			for (int x = 0; x < 240; x++)
				assertEquals(x + "," + y, Phone.pixel(rgb[0], x, y), Phone.pixel(rgb[1], x, y));
		// three panels: the row of their top edges holds three black runs
		int y = 0;
		while (Phone.pixel(rgb[0], 120, y) != 0) y++;
		int runs = 0;
		for (int x = 0; x < 240; x++)
			if (Phone.pixel(rgb[0], x, y) == 0 && (x == 0 || Phone.pixel(rgb[0], x - 1, y) != 0)) runs++;
		assertEquals(3, runs);
	}
}
