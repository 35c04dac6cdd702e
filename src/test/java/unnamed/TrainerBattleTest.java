package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrainerBattleTest
{

	@Test
	public void theTrainersScriptStartsABattleThatPaysOff() throws Exception
	{
		Playthrough b = new Playthrough();
		GameCanvas c = b.c;
		b.newGame();
		b.takeGift();
		b.toRoute();
		assertTrue(b.goTo(5, 4)); // four steps: too few for a wild monster
		b.keys(-2, 53); // face the trainer at (5,5) and talk
		int gold = c.gold;
		assertEquals(-70, b.next());
		Actor mine = c.party[0];
		// Kind 21, then 13, as the trainer's op -50 in MakeData lists them.
		assertEquals(21, c.activeChar.stats[16]); // his first monster
		boolean second = false;
		while(b.next() == -70)
		{
			second |= c.activeChar.stats[16] == 13;
			// stats[17] is HP - 100, so this holds at 14 HP or less.
			if(mine.stats[17] + 100 <= 14 && c.findAmount(0) > 0)
			{
				// two hits from fainting, after many misses: a potion (the bag's second row)
				b.choose(1, 0);
				b.keys(-2, 53, 53, 53); // the potion, use, on the first monster
			} else
				b.fight();
		}
		assertTrue("his second monster fought", second);
		// a trainer's monsters give double experience: level 8, and a move to learn
		assertEquals(-15, c.action);
		assertEquals(8, mine.stats[11]);
		b.keys(53);
		// stats[0] is the move count: the offered move was learnt as a second one.
		assertEquals(2, mine.stats[0]);
		assertEquals(-10, b.next());
		assertEquals(gold + 200, c.gold);
		assertEquals(1, c.findAmount(19)); // the axe
	}
}
