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
		while(p.next() == -70)
			p.fight(); // again after a miss
		if(p.c.action == -15)
			p.key(53); // a level up that offers a move: learn it
		assertEquals(-10, p.next()); // back on the route
		assertEquals("its HP fell to 0", -100, foe.stats[17]);
		assertTrue(mine.experience > 0 || mine.stats[11] > 7);
	}
}
