/*
 * Checks that Cursor.assign takes a target only while remaining allows it (state 3), that a null
 * target makes the owner play event 12 once, and that reset sets state 5 and clears mark.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class CursorTest {

	@Test
	public void assignsWithinItsBudgetAndResets() throws Exception {
		Cursor c = new Cursor();
		SpriteAnimation target = SpriteAnimationTest.twoPoses(9030);
		c.owner = SpriteAnimation.loadAnimationFromBytes(9031, SpriteAnimationTest.spr(new int[] {1, 9131},
				new int[][] {{1, 0, -12, -32}}, new int[][] {{0, 0, 1}, {12, 0, 1, 0, 1}}), null, null, false);
		// A budget of 2 covers the first assign and the null one, so the third assign finds it
		// spent.
		c.remaining = 2;
		c.assign(target);
		assertSame(target, c.target);
		assertEquals(3, c.state);
		c.assign(null); // no target: the owner plays event 12 once
		assertNull(c.target);
		assertEquals(12, c.owner.data[0]);
		assertEquals(1, c.owner.loopCount);
		c.assign(target); // the budget is spent
		assertNull(c.target);
		c.mark = 4;
		c.reset();
		assertEquals(5, c.state);
		assertEquals(0, c.mark);
	}

	@Test
	public void anEmptyBudgetAssignsNothing() throws Exception {
		Cursor c = new Cursor();
		c.assign(SpriteAnimationTest.twoPoses(9032));
		assertNull(c.target);
		assertEquals(5, c.state);
	}
}
