/*
 * Plays a new game with one revive pill bought and loses a battle on the route. It then accepts
 * the revive prompt and checks that the pill is used up, the monster has full HP and the player is
 * still on the route.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefeatTest
{

	@Test
	public void aRevivePillRevivesThePartyAfterALostBattle() throws Exception
	{
		Playthrough p = new Playthrough();
		GameCanvas c = p.c;
		p.newGame();
		p.takeGift();
		p.buy(4); // a revive pill
		assertEquals(1, c.findAmount(27));
		p.toRoute();
		Actor mine = c.party[0];
		p.loseABattle();
		p.key(53);
		assertEquals(52, c.action); // the revive prompt
		p.key(53);
		assertTrue(p.until(() -> c.action == -10 && c.blockFlag == 0));
		assertEquals(0, c.findAmount(27));
		assertEquals(mine.stats[18], mine.stats[17]); // full HP
		assertEquals(1, c.currentStage); // on the route still
		p.key(-6);
		assertEquals("the game menu opens", 99, c.action);
	}
}
