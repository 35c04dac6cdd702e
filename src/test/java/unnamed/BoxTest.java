package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoxTest extends Town
{

	@Test
	public void buysDepositsAndWithdrawsMonsters() throws Exception
	{
		newGame();
		c.gold = 2500; // a monster costs 2000; the town gives 500
		Actor starter = c.party[0];
		talk(2, 3, 3);
		idle();
		assertEquals(-65, c.action);
		choose(2); // buy
		assertEquals(-14, c.action);
		choose(1); // the second of the five for sale
		choose(1); // buy
		assertEquals(2, c.partySize);
		assertEquals(500, c.gold);
		assertEquals(c.actorIds[1], c.party[1].stats[16]);
		key(-7);
		assertEquals(-65, c.action);
		choose(0); // deposit the starter
		key(53);
		choose(1);
		assertEquals(1, c.partySize);
		assertSame(starter, c.npcs[0]);
		key(-7);
		choose(1); // withdraw it
		key(53);
		choose(1);
		assertEquals(2, c.partySize);
		assertEquals(0, c.reserveCount);
		assertSame(starter, c.party[1]);
		key(-7);
		key(-7);
		idle();
		assertTrue(p.mapIdle());
	}
}
