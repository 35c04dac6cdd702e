package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * calcDamage: move power + level - 7, a bonus for a stronger attacker from level 18, then the
 * element chart (+50% strong, -35% resisted) and the attacker's element bonuses (5% a point);
 * rollHit: the chance to hit from the speed gap.
 */
public class DamageRulesTest
{

	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception
	{
		c = Bench.menu();
	}

	/**
	 * Sets up a move by an attacker without element bonuses against a defender.
	 */
	static void fight(int move, int level, int defenderLevel, int defenderElement)
	{
		c.attacker = new Actor(c, 3, level, 0);
		// Clears bonuses [22..29], so only the levels and the chart count.
		Arrays.fill(c.attacker.stats, 22, 30, (byte)0);
		c.defender = new Actor(c, 3, defenderLevel, 0);
		// Against element 3, move 0 is neutral ('.' in column 3 of row 0 below).
		c.defender.stats[21] = (byte)defenderElement;
		c.currentSkill = (byte)move;
	}

	static int damage(int move, int level, int defenderLevel, int defenderElement)
	{
		fight(move, level, defenderLevel, defenderElement);
		c.calcDamage();
		return c.pendingDamage;
	}

	@Test
	public void levelsAndTheElementChart()
	{
		int power = c.attackTable[0][0];
		// Level 10 adds 10 - 7 = 3. At equal levels there is no bonus.
		assertEquals(power + 3, damage(0, 10, 10, 3));
		// no bonus when below the defender, even past 18; 12% of gap x (level - 18) above it
		assertEquals(power + 13, damage(0, 20, 25, 3));
		// Level 30 over 20 adds 23, plus 12 x 10 x 12 / 100 = 14.
		assertEquals(power + 23 + 12 * 10 * 12 / 100, damage(0, 30, 20, 3));
		// attack element (row) against defender element (column): + strong, - resisted
		String[] chart = {".+-.....", "...-+...", ".-.+....", "+...-...", "-.+.....", "......+.", ".....+..", "........"};
		for(int a = 0; a < 8; a++)
		{
			// Move a has element a, so row a of the chart applies to it.
			assertEquals(a, c.attackTable[a][3]);
			int n = c.attackTable[a][0] + 3;
			for(int d = 0; d < 8; d++)
			{
				char kind = chart[a].charAt(d);
				// Integer percent. For example, n = 23 gives 34 when strong and 14 when resisted.
				assertEquals(a + " against " + d, kind == '+' ? n * 150 / 100 : kind == '-' ? n * 65 / 100 : n, damage(a, 10, 10, d));
			}
		}
	}

	@Test
	public void elementBonuses()
	{
		int n = c.attackTable[0][0] + 3;
		fight(0, 10, 10, 3);
		c.attacker.stats[22] = 2; // the move's element: +10%
		c.attacker.stats[23] = 4; // another element's: nothing
		c.attacker.stats[29] = 1; // every move: +5%
		c.calcDamage();
		// 10% for the move's element plus 5% for every move gives 115%.
		assertEquals(n * 115 / 100, c.pendingDamage);
		c.defender.stats[21] = 1;
		c.calcDamage();
		// Move 0 is strong against element 1. The percents add: 150 + 15 = 165, not 150 x 115.
		assertEquals(n * 165 / 100, c.pendingDamage);
	}

	static boolean hits(int move, int speedGap, int roll)
	{
		fight(move, 10, 10, 3);
		// The speed gap is measured against the defender, since both are the same kind and level.
		c.attacker.stats[19] = (byte)(c.defender.stats[19] + speedGap);
		Bench.rolls(roll);
		c.rollHit();
		// lastAction 10 marks a hit.
		if(c.lastAction == 10)
		{
			assertEquals(c.attackTable[move][0] + 3, c.pendingDamage);
		}
		return c.lastAction == 10;
	}

	@Test
	public void hitChanceFromTheSpeedGap()
	{
		// equal speed 90%, 10 faster 95 + 2, 10 slower 90 - 27
		assertTrue(hits(0, 0, 89));
		assertFalse(hits(0, 0, 90));
		assertEquals(0, c.cursorY2); // a miss drains nothing
		assertTrue(hits(0, 10, 96));
		assertFalse(hits(0, 10, 97));
		assertTrue(hits(0, -10, 62));
		assertFalse(hits(0, -10, 63));
		// odd moves 19 to 29 and moves from 31 up never miss
		assertTrue(hits(19, -40, 99));
		assertTrue(hits(31, -40, 99));
		// Move 20 is even, so it can miss, and at 40 slower even a roll of 0 misses.
		assertFalse(hits(20, -40, 0));
	}
}
