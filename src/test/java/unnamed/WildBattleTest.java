package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildBattleTest
{

	@Test
	public void movesBeatAWildMonsterForExperience() throws Exception
	{
		Playthrough p = new Playthrough();
		p.newGame();
		p.takeGift();
		p.toRoute();
		p.encounter();
		Actor foe = p.c.activeChar, mine = p.c.party[0];
		// a second move (id 0, 30 uses): using it takes one of its own uses
		mine.stats[0] = 2;
		mine.stats[3] = 0;
		mine.stats[4] = 30;
		assertEquals(-70, p.next());
		p.choose(0, 0);
		assertTrue(p.until(() -> p.c.action == -80));
		// Down to the second row: the added move.
		p.keys(-2, 53);
		assertEquals(29, mine.stats[4]);
		while(p.next() == -70)
			p.fight(); // again after a miss
		if(p.c.action == -15)
			p.key(53); // a level up that offers a move: learn it
		assertEquals(-10, p.next()); // back on the route
		// HP is stored minus 100, so -100 is 0 HP.
		assertEquals("its HP fell to 0", -100, foe.stats[17]);
		assertTrue(mine.experience > 0 || mine.stats[11] > 7);
	}
}
