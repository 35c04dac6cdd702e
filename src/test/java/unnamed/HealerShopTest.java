package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class HealerShopTest
{

	@Test
	public void nurseHealsFor30GoldThenTheShopSellsPotions() throws Exception
	{
		Playthrough p = new Playthrough();
		GameCanvas c = p.c;
		p.newGame();
		p.takeGift();
		Actor m = c.party[0];
		m.stats[17] -= 20; // hurt it: the town has no battles
		int gold = c.gold, potions = c.findAmount(0);
		p.goTo(1, 2);
		p.use(-1);
		p.next();
		assertEquals("回复", c.menuItems[0]);
		p.key(53);
		// Healing costs 30 and fills HP.
		assertTrue(p.until(() -> c.action == 18));
		assertEquals(m.stats[18], m.stats[17]);
		assertEquals(gold - 30, c.gold);
		p.key(-2); // row 1: potions (item 0) at 65
		p.key(53);
		p.key(-1); // two of them
		p.key(53);
		// 2 x 65 = 130.
		assertEquals(gold - 30 - 130, c.gold);
		assertEquals(potions + 2, c.findAmount(0));
		// three items of the third list, one more than the first list holds: each has its count
		c.gold += 1000;
		p.keys(-1, 53, 53); // row 0: the heal-all
		p.repeat(-2, 4);
		p.keys(53, 53); // row 4: the revive pill
		p.repeat(-2, 7);
		p.keys(53, 53); // row 11: a repel
		assertEquals(1, c.findAmount(21));
		p.key(-7);
		// Back leaves the shop for the map.
		assertEquals(-10, p.next());
		assertTrue(p.mapIdle());
	}
}
