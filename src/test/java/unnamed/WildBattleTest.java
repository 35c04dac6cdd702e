package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WildBattleTest
{

	@Test
	public void movesBeatAWildMonsterForExperience() throws Exception
	{
		BattlePlay b = new BattlePlay();
		b.toRoute();
		b.encounter();
		Actor foe = b.c.activeChar, mine = b.c.party[0];
		do
		{
			b.fight();
		} while(b.next() == -70);
		assertEquals(-10, b.c.action); // back on the route
		assertEquals("its HP fell to 0", -100, foe.stats[17]);
		assertTrue(mine.experience > 0);
	}
}
