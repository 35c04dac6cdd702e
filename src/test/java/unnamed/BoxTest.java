/*
 * Plays a new game to the PC's box menu (action -65), buys a second monster for 2000 gold,
 * deposits the starter into the box and then withdraws it, checking party, box and gold after each
 * step.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoxTest
{

	@Test
	public void buysDepositsAndWithdrawsMonsters() throws Exception
	{
		Playthrough p = new Playthrough();
		GameCanvas c = p.c;
		p.newGame();
		p.takeGift();
		c.gold = 2500; // a monster costs 2000; the town gives 500
		Actor starter = c.party[0];
		p.goTo(2, 3);
		p.use(-3);
		assertEquals(-65, p.next());
		p.chooseRow(2); // buy
		assertEquals(-14, c.action);
		p.chooseRow(1); // the second of the five for sale
		p.chooseRow(1); // buy
		assertEquals(2, c.partySize);
		assertEquals(500, c.gold);
		assertEquals(c.actorIds[1], c.party[1].stats[16]);
		p.key(-7);
		assertEquals(-65, c.action);
		p.chooseRow(0); // deposit the starter
		p.key(53);
		p.chooseRow(1);
		assertEquals(1, c.partySize);
		assertSame(starter, c.reserveUnits[0]);
		p.key(-7);
		p.chooseRow(1); // withdraw it
		p.key(53);
		p.chooseRow(1);
		assertEquals(2, c.partySize);
		assertEquals(0, c.reserveCount);
		// A withdrawn monster joins the end of the party, so the starter now follows the bought
		// one.
		assertSame(starter, c.party[1]);
		p.keys(-7, -7);
		assertEquals(-10, p.next());
		assertTrue(p.mapIdle());
	}
}
