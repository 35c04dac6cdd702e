package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest
{

	@Test
	public void potionHeldItemAndPartyOrder() throws Exception
	{
		Playthrough b = new Playthrough();
		GameCanvas c = b.c;
		b.newGame();
		b.takeGift();
		b.buy(10); // the held heal
		// the PC sells a second monster for 2000 gold, many battles' worth
		c.gold += 2000;
		assertTrue(b.goTo(2, 3));
		b.keys(-3, 53); // face the PC and use it
		assertEquals(-65, b.next());
		b.keys(-2, -2, 53, 53, -2, 53); // buy, the first monster, buy
		assertEquals(2, c.partySize);
		b.keys(-7, -7);
		assertEquals(-10, b.next());

		Actor mine = c.party[0];
		// hurt, so that a potion helps
		mine.stats[17] = (byte)(mine.stats[18] - 25);
		b.keys(-6);
		assertEquals(99, c.action); // the game menu
		b.keys(-2, 53, -2, 53, 53, 53); // items, the potion, use, on the first monster
		assertTrue(b.until(() -> c.action == -25));
		// The potion heals 20 of the 25 lost.
		assertEquals(mine.stats[18] - 5, mine.stats[17]);
		assertEquals(2, c.findAmount(0));
		b.keys(-4, 53, 53, 53); // held items, give, to the first monster
		assertTrue(b.until(() -> c.action == -25));
		// Item 10 is now held in stats[13] and is gone from the bag.
		assertEquals(10, mine.stats[13]);
		assertEquals(0, c.findAmount(10));
		b.keys(-7);
		assertEquals(-10, b.next());

		b.keys(-6, -2, -2, -2, 53); // the party
		assertEquals(-35, c.action);
		b.keys(53, -2, 53, -2, 53); // the first one, reorder, with the second
		assertTrue(b.until(() -> c.subState == 0));
		// Kinds 25 and 0 changed places, and the held item went with its monster.
		assertEquals(25, c.party[0].stats[16]);
		assertEquals(0, c.party[1].stats[16]);
		assertEquals(10, c.party[1].stats[13]);
		b.keys(-7);
		assertEquals(-10, b.next());
	}
}
