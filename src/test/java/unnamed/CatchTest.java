package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CatchTest
{

	@Test
	public void aBallCatchesAWildMonsterAndRunningAwayLeavesTheBattle() throws Exception
	{
		Playthrough b = new Playthrough();
		GameCanvas c = b.c;
		b.newGame();
		b.takeGift();
		b.toRoute();
		boolean caught = false, ran = false;
		// Up to ten encounters, until there has been both a catch and a run. Levels are random, so
		// either may come first.
		for(int i = 0; i < 10 && !(caught && ran); i++)
		{
			b.encounter();
			Actor foe = c.activeChar;
			// a ball always catches a monster of level 3 or less; the grass has levels 2 to 4
			if(!caught && foe.stats[11] <= 3)
			{
				b.choose(1, 0); // items: the bag opens on the balls
				b.keys(53, 53); // the first ball, use
				assertEquals(-10, b.next());
				assertEquals(2, c.partySize);
				assertSame(foe, c.party[1]);
				// The gift's five balls less the one thrown.
				assertEquals(4, c.findAmount(8));
				caught = true;
			} else
			{
				do
				{
					b.choose(1, 1); // run; it fails at times
				} while(b.next() == -70);
				assertEquals(-10, c.action);
				ran = true;
			}
		}
		assertTrue(caught && ran);
	}
}
