package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bag holds at most 99 of an item, in three lists by kind; the party holds at most 5
 * monsters and the box 50.
 */
public class BagRulesTest
{

	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception
	{
		c = Bench.menu();
	}

	@Test
	public void stacksOf99InListsByKind()
	{
		c.loadBag(); // an empty bag
		c.addItemCount(8, 5);
		// 98 more fit under the cap of 99.
		assertEquals(1, c.addItemCount(0, 98));
		// 99 + 5 would pass 99, so the whole addition is refused and the count stays 99.
		assertEquals(-1, c.addItemCount(0, 5));
		assertEquals(99, Bench.held(c, 0));
		c.addItemCount(10, 1); // held items: list 1
		c.addItemCount(26, 1); // list 2
		c.addItemCount(1, 3);
		// Items 8, 0 and 1 share list 0.
		assertEquals("3 1 1", c.bagCounts[0] + " " + c.bagCounts[1] + " " + c.bagCounts[2]);
		c.consumeItem(8, 6); // more than held: nothing
		assertEquals(5, Bench.held(c, 8));
		c.consumeItem(8, 5); // the last: its row goes, the rest move up
		assertEquals(2, c.bagCounts[0]);
		assertEquals(0, c.bagItems[0][0][0]);
		assertEquals(1, c.bagItems[0][1][0]);
	}

	@Test
	public void theShopSellsUpTo99()
	{
		c.loadBag();
		c.addItemCount(8, 5); // a ball first, as the professor's gift leaves the bag
		c.addItemCount(0, 97);
		// With this much gold, only the cap of 99 limits the purchase.
		c.gold = 100000;
		c.openShop(); // the shop's list
		c.blockFlag = 0; // earlier messages have run out
		c.cursor = 1; // item 0
		c.handleActionKey(53);
		c.handleActionKey(-1);
		// With 97 held, one up makes the count 2. A second up would make 100 and is ignored, so 2
		// are bought.
		c.handleActionKey(-1); // a third would make 100
		c.handleActionKey(53);
		assertEquals(99, Bench.held(c, 0));
		assertEquals(100000 - 2 * c.prices[1], c.gold);
		c.blockFlag = 0; // the frames that show the message
		c.handleActionKey(53);
		// With 99 held, choosing the item again does not open the count.
		assertEquals(0, c.subState); // refused: no count to choose
	}

	@Test
	public void fivePlayFiftyWait()
	{
		// The first 5 fill the party and the next 50 fill the box. The 56th is refused with -1.
		for(int i = 0; i < 55; i++)
		{
			assertEquals(1, c.addNewUnit(3, 5, 1));
		}
		assertEquals(-1, c.addNewUnit(3, 5, 1));
		assertEquals(5, c.partySize);
		assertEquals(50, c.reserveCount);
		c.cursor = 0;
		// Each move fails when the other side is full, so the counts stay 5 and 50.
		c.moveToParty();
		c.moveToReserve();
		assertEquals(5, c.partySize);
		assertEquals(50, c.reserveCount);
	}
}
