package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A ball thrown at a wild monster (updateScene, action -19, at frame 17): the chance grows with the
 * monster's lost HP and shrinks with its level, by three level tiers; ball 8 keeps 10% of it,
 * ball 24 half, ball 25 always catches, as does any ball at level 3 or less; nothing is caught
 * when party and box are full; the ball is used up every time.
 */
public class CaptureRulesTest
{

	static GameCanvas c;

	static boolean caught(int ball, int level, int hp, int roll)
	{
		Actor wild = new Actor(c, 3, level, 0);
		wild.stats[18] = 0; // 100 max HP
		wild.stats[17] = (byte)(hp - 100);
		c.activeChar = wild;
		// the battle screen: the player's first monster and both sprites
		c.cursor = c.activeUnit = 0;
		c.loadActiveImage();
		c.loadNewUnitImage();
		c.loadEffectImage();
		c.itemId = (byte)ball;
		c.action = -19;
		c.animFrame = 16; // the scene's first step makes it 17, the frame that decides
		// Counts taken before the throw, to compare with after it.
		int balls = Bench.held(c, ball), monsters = c.partySize + c.reserveCount;
		// A single roll decides the catch.
		Bench.rolls(roll);
		c.updateScene();
		assertEquals(balls - 1, Bench.held(c, ball));
		boolean caught = c.partySize + c.reserveCount > monsters;
		if(caught)
		{
			// A catch goes to the end of the party while it has room, otherwise to the end of the
			// box.
			assertSame(wild, c.partySize < 5 || c.reserveCount == 0 ? c.party[c.partySize - 1] : c.reserveUnits[c.reserveCount - 1]);
		}
		return caught;
	}

	@Test
	public void ballsCatchByHpLevelAndKind() throws Exception
	{
		c = Bench.menu();
		c.party[0] = new Actor(c, 0, 7, 0);
		c.partySize = 1;
		c.addItemCount(8, 20);
		c.addItemCount(24, 20);
		c.addItemCount(25, 20);
		// level 20 at 1 HP: 100 x 2 x 50 / 101 = 99, ball 24 keeps 49, ball 8 keeps 9
		assertTrue(caught(24, 20, 1, 48));
		assertFalse(caught(24, 20, 1, 49));
		assertTrue(caught(8, 20, 1, 8));
		assertFalse(caught(8, 20, 1, 9));
		// at full HP: 1 x 2 x 50 / 101 = 0
		assertFalse(caught(24, 20, 100, 0));
		// level 10 at 50 HP: 80 x 6 x 30 / 130 = 110, half 55
		assertTrue(caught(24, 10, 50, 54));
		assertFalse(caught(24, 10, 50, 55));
		// level 45 at 1 HP: 100 x 1 x 55 / 101 = 54, half 27
		assertTrue(caught(24, 45, 1, 26));
		assertFalse(caught(24, 45, 1, 27));
		// Ball 25 catches at full HP, even with the highest roll of 99.
		assertTrue(caught(25, 45, 100, 99));
		// At level 3 any ball catches, whatever the roll.
		assertTrue(caught(8, 3, 100, 99));
		// The party now holds the starter and six catches: five in the party and two in the box.
		assertEquals(5, c.partySize);
		assertEquals(2, c.reserveCount);
		c.reserveCount = 50; // a full box beside the full party, without 48 more catches
		// Even ball 25 at 1 HP fails with no room, and the ball is still used up, as caught
		// checks.
		assertFalse(caught(25, 20, 1, 0));
	}
}
