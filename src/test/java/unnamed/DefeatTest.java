package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefeatTest
{

	@Test
	public void aRevivePillRevivesThePartyAfterALostBattle() throws Exception
	{
		BattlePlay b = new BattlePlay();
		GameCanvas c = b.c;
		b.buy(4); // a revive pill
		assertEquals(1, c.findAmount(27));
		b.toRoute();
		Actor mine = c.party[0];
		for(int i = 0; i < 5 && c.action != 51; i++)
		{
			b.encounter();
			// 1 HP, so that a wild monster wins at once (a full-strength starter wins every battle)
			mine.stats[17] = -99;
			while(b.next() == -70)
				b.fight();
		}
		assertEquals(51, c.action); // lost
		b.keys(53);
		assertEquals(52, c.action); // the revive prompt
		b.keys(53);
		assertTrue(b.p.until(() -> c.action == -10 && c.blockFlag == 0));
		assertEquals(0, c.findAmount(27));
		assertEquals(mine.stats[18], mine.stats[17]); // full HP
		assertEquals(1, c.pendingMode); // on the route still
		b.keys(-6);
		assertEquals("the game menu opens", 99, c.action);
	}
}
