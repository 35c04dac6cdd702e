package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * pickMonster: the first of the stage's rectangles holding the player's tile picks a group; a
 * roll of 0..99 picks the first monster whose cumulative threshold it does not pass; a base level
 * above 1 gains 0..2, capped at 50. countEncounterStep: a wild monster appears after 5..9 steps,
 * none while a repel (item 21 for 30 steps, 22 for 60) lasts.
 */
public class EncounterRulesTest
{

	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception
	{
		c = Bench.menu();
	}

	static String pick(int tileX, int tileY, int roll, int spread)
	{
		byte[] monster = new byte[2];
		Bench.rolls(roll, spread);
		// Aims at the centre of the tile. For example, tile (2,3) is pixel (40,56).
		c.pickMonster(1, monster, tileX * 16 + 8, tileY * 16 + 8);
		return monster[0] + " lv" + monster[1];
	}

	static String entry(int row, int i, int spread)
	{
		byte[][] t = c.battleData[1];
		// A group takes three rows from row: thresholds, kinds, base levels. Group 0 starts at row
		// 1 and group 1 at row 4.
		return t[row + 1][i] + " lv" + (t[row + 2][i] + spread);
	}

	/**
	 * Steps until a wild monster appears (actionCode 8). Returns the steps taken.
	 */
	static int steps()
	{
		c.actionCode = 0;
		int n = 0;
		while(c.actionCode != 8)
		{
			n++;
			c.countEncounterStep();
		}
		return n;
	}

	@Test
	public void groupsThresholdsAndLevels() throws Exception
	{
		byte[][] t = c.battleData[1]; // the route
		int x = t[0][0], y = t[0][2]; // a tile of rectangle 0, the grass
		// A roll equal to the first threshold still picks the first monster.
		assertEquals(entry(1, 0, 0), pick(x, y, t[1][0], 0));
		// One past that picks the second, and a spread of 2 adds 2 levels.
		assertEquals(entry(1, 1, 2), pick(x, y, t[1][0] + 1, 2));
		// The highest roll picks the third.
		assertEquals(entry(1, 2, 1), pick(x, y, 99, 1));
		// right of the grass: rectangle 1
		assertEquals(entry(4, 0, 0), pick(t[0][1] + 1, y, 0, 0));
		// arranged base levels: 1 gets no spread, 49 + 2 stops at 50
		t[3][0] = 1;
		assertEquals(entry(1, 0, 0), pick(x, y, 0, 2));
		t[3][0] = 49;
		// 49 + 2 = 51, capped to 50.
		assertEquals(t[2][0] + " lv50", pick(x, y, 0, 2));
	}

	/**
	 * Chooses "use" for the item in the bag's item menu.
	 */
	static void use(int item)
	{
		c.findItemSlot(item);
		// Opens the item menu on the list and row that findItemSlot found.
		c.cursorIndex = c.itemKind;
		c.cursor = c.bagSlot;
		c.buildOptions();
		GameCanvas.lastKey = 53;
		c.handleOptionInput();
	}

	@Test
	public void repelsHoldEncountersOff() throws Exception
	{
		Bench.rolls(3, 1); // 6 + 3 - 1
		c.setEncounterMode(0, 0);
		assertEquals(8 + 1, steps());
		c.addItemCount(21, 2);
		c.addItemCount(22, 2);
		use(21);
		use(22); // refused while 21 lasts
		assertEquals(1, Bench.held(c, 21));
		assertEquals(2, Bench.held(c, 22));
		Bench.rolls(0, 0); // then 6 steps
		// Item 21's 30 steps pass first, then the count of 6 from the rolls 0 and 0.
		assertEquals(30 + 1 + 6 + 1, steps());
		use(22);
		assertEquals(1, Bench.held(c, 22));
		// Item 22 is accepted once 21 has run out, and it lasts 60 steps.
		assertEquals(60 + 1 + 6 + 1, steps());
	}
}
