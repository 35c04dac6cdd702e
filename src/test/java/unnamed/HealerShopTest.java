package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class HealerShopTest extends Town
{

	@Test
	public void nurseHealsFor30GoldThenTheShopSellsPotions() throws Exception
	{
		newGame();
		Actor m = c.party[0];
		m.stats[17] -= 20; // hurt it: the town has no battles
		int gold = c.gold, potions = c.findAmount(0);
		talk(1, 2, 1);
		idle();
		assertEquals("回复", c.menuItems[0]);
		p.key(53);
		assertTrue(p.until(() -> c.action == 18));
		assertEquals(m.stats[18], m.stats[17]);
		assertEquals(gold - 30, c.gold);
		p.key(-2); // row 1: potions (item 0) at 65
		p.key(53);
		p.key(-1); // two of them
		p.key(53);
		assertEquals(gold - 30 - 130, c.gold);
		assertEquals(potions + 2, c.findAmount(0));
		key(-7);
		idle();
		assertTrue(p.mapIdle());
	}
}
