package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/**
 * saveParty writes the party (record 6) and the box (record 5) as a count byte and, per monster,
 * its 30 stats bytes and its experience as a little-endian int; loadParty reads them back.
 */
public class PartyRecordTest
{

	@Test
	public void partyAndBoxSurviveTheRecordStore() throws Exception
	{
		GameCanvas c = Bench.menu();
		Actor a = new Actor(c, 0, 37, 0), b = new Actor(c, 27, 9, 0), boxed = new Actor(c, 5, 50, 0);
		a.experience = 70000; // wider than two bytes
		a.stats[17] = -60; // hurt
		a.stats[13] = 10; // holding an item
		b.experience = 5;
		c.party[0] = a;
		c.party[1] = b;
		c.partySize = 2;
		c.reserveUnits[0] = boxed;
		c.reserveCount = 1;
		c.saveParty(0);
		c.saveParty(1);
		// 1 count byte + 2 x (30 stats + 4 experience) = 69.
		assertEquals(1 + 2 * 34, c.accessRecordStore(6, null, 1).length);
		// 1 + 34 = 35 for the one boxed monster.
		assertEquals(1 + 34, c.accessRecordStore(5, null, 1).length);

		c.partySize = 0;
		c.reserveCount = 0;
		c.loadParty(0);
		c.loadParty(1);
		assertEquals(2, c.partySize);
		assertEquals(1, c.reserveCount);
		Actor[] saved = {a, b, boxed}, loaded = {c.party[0], c.party[1], c.reserveUnits[0]};
		for(int i = 0; i < 3; i++)
		{
			// Loading builds new objects.
			assertNotSame(saved[i], loaded[i]);
			// kind, level, moves and their uses, HP, held item
			assertArrayEquals(saved[i].stats, loaded[i].stats);
			assertEquals(saved[i].experience, loaded[i].experience);
		}
		assertEquals(37, c.party[0].stats[11]);
		// Level 37 has 4 moves: the first plus those of levels 8, 20 and 36.
		assertEquals(4, c.party[0].stats[0]);
		assertEquals(-60, c.party[0].stats[17]);
	}
}
