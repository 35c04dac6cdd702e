package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * updateExpGain after a won battle: the pool less level / 5, doubled when battleKind is -1, times
 * battleSpeed; level * 6 experience makes a level (+2 max HP, +1 speed on even levels, full HP, the
 * rest carried), a new move is offered at level 8, 20 and 36, and no level passes 50.
 */
public class LevellingRulesTest
{

	static GameCanvas c;

	/**
	 * Runs the unit's turn of the award until it is done, taking each move offered. Returns the
	 * number of offers.
	 */
	static int award(Actor unit, int pool, int battleKind, int battleSpeed)
	{
		c.party[0] = unit;
		// The experience pool is passed in menuOffset.
		c.menuOffset = pool;
		c.battleKind = (byte)battleKind;
		c.battleSpeed = (byte)battleSpeed;
		c.subState = 0;
		c.lastAction = 0;
		// -1 means no move offer is open.
		c.menuCursor = -1;
		int offers = 0;
		while(c.lastAction == 0)
		{
			c.updateExpGain(0);
			if(c.menuCursor >= 0)
			{
				offers++;
				assertEquals(2, c.menuItems.length);
				// The offer is answered in action -15, where '5' takes the move.
				c.action = -15;
				c.handleActionKey(53);
				c.blockFlag = 0; // the frames that show the new move's message
				c.updateExpGain(0);
			}
		}
		return offers;
	}

	@Test
	public void experienceLevelsAndTheCap() throws Exception
	{
		c = Bench.menu();
		c.maxLevel = 20; // the strongest opponent's level
		Actor unit = new Actor(c, 3, 20, 0);
		assertEquals(0, award(unit, 30, -1, 1));
		// (30 - 4) x 2 = 52, doubled because battleKind is -1.
		assertEquals((30 - 20 / 5) * 2, unit.experience);
		c.maxLevel = 9; // more than 10 levels below: nothing
		award(unit, 30, -1, 1);
		assertEquals(52, unit.experience);
		assertEquals(20, unit.stats[11]);

		// 99 x 2 = 198: 42 for level 8, 48 for 9, 54 for 10, 54 left of the 60 for 11
		c.maxLevel = 7;
		unit = new Actor(c, 3, 7, 0);
		int hp = unit.stats[18], speed = unit.stats[19];
		unit.stats[17] = -90;
		// One offer, at level 8. The pool is 99 x battleSpeed 2, not doubled, because battleKind
		// is 1.
		assertEquals(1, award(unit, 100, 1, 2));
		assertEquals(10, unit.stats[11]);
		assertEquals(54, unit.experience);
		// Three levels at +2 max HP each; speed grows by 2, at levels 8 and 10.
		assertEquals(hp + 6, unit.stats[18]);
		assertEquals(unit.stats[18], unit.stats[17]);
		assertEquals(speed + 2, unit.stats[19]);
		// The level-8 move makes two.
		assertEquals(2, unit.stats[0]);

		c.maxLevel = 45;
		unit = new Actor(c, 3, 49, 0);
		hp = unit.stats[18];
		// From 49 there is one level to 50. The rest of the pool is dropped, so experience stays
		// 0.
		award(unit, 1000, 1, 1);
		assertEquals(50, unit.stats[11]);
		assertEquals(0, unit.experience);
		assertEquals(hp + 2, unit.stats[18]);
		// At 50 nothing more is gained.
		award(unit, 1000, 1, 1);
		assertEquals(50, unit.stats[11]);
		assertEquals(0, unit.experience);
	}
}
