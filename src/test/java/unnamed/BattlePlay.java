package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Plays a new game as a player would, for the battle and game-menu tests. */
class BattlePlay
{
	final Phone p;
	final GameCanvas c;

	/** A new game up to the professor's gift: the player stands at (3,2) in the town. */
	BattlePlay() throws Exception
	{
		p = new Phone();
		c = p.canvas;
		p.toMainMenu();
		p.key(53); // with no save this starts a new game
		assertTrue(p.waitFor(30));
		assertEquals(-10, next()); // the professor calls
		p.key(53); // talk to him
		assertEquals(-10, next());
		assertEquals(1, c.partySize);
	}

	/** Idle now and 300 ms later: script texts come a few frames apart. */
	boolean settled() throws Exception
	{
		if(!p.mapIdle()) return false;
		Thread.sleep(300);
		return p.mapIdle();
	}

	/**
	 * Reads texts and battle messages until a screen that wants a choice: the battle's command
	 * menu (-70), a move offer (-15), the lost battle (51), a shop (18), the PC (-65), a choice
	 * on the map or the idle map (-10); returns the action.
	 */
	int next() throws Exception
	{
		for(int i = 0; i < 400; i++)
		{
			assertTrue("the MIDlet has ended", c.cursorY != 101);
			int a = c.action;
			if(a == -70 && c.subState == 0 && c.blockFlag == 0 || a == -15 && c.menuCursor >= 0 || a == 51 || a == 18 || a == -65
				|| a == -10 && c.menuCursor >= 0 || settled())
				return c.action;
			if(a == -40)
			{
				// the opening message takes only a key held over a frame
				p.display.keyPressed(53);
				Thread.sleep(200);
				p.display.keyReleased(53);
			} else if(a == -10 && (c.eventResult >= 0 || c.actionCode == 11))
				p.key(53);
			else
				Thread.sleep(50);
		}
		fail("stuck at action " + c.action);
		return 0;
	}

	/** Walks to tile (x, y), across first; false if a battle starts on the way. */
	boolean walk(int x, int y) throws Exception
	{
		for(int i = 0; i < 100 && c.action == -10; i++)
		{
			if(!p.mapIdle()) Thread.sleep(50); // a step or a text
			else if(p.x() == x && p.y() == y) return true;
			else p.key(p.x() < x ? -4 : p.x() > x ? -3 : p.y() < y ? -2 : -1);
		}
		return false;
	}

	/** Through the town's door to the route (stage 1). */
	void toRoute() throws Exception
	{
		assertTrue(walk(6, 2));
		p.key(-4);
		assertEquals(-10, next()); // a warning on arrival
		assertEquals(1, c.pendingMode);
	}

	/** Walks to and fro on the route's grass until a wild monster appears. */
	void encounter() throws Exception
	{
		for(int i = 0; i < 40 && walk(3 + (i & 1), 2); i++)
		{
		}
		assertEquals(-70, next());
	}

	/** Picks an entry of the battle's 2x2 command menu: fight, items / party, run. */
	void choose(int col, int row) throws Exception
	{
		while(c.cursor != row) p.key(c.cursor < row ? -2 : -1);
		while(c.cursorIndex != col) p.key(-4);
		p.key(53);
	}

	/** Attacks with the first move. */
	void fight() throws Exception
	{
		choose(0, 0);
		assertTrue(p.until(() -> c.action == -80));
		p.key(53);
	}

	/** Presses keys, each once the message shown has gone. */
	void keys(int... keys) throws Exception
	{
		for(int k : keys)
		{
			assertTrue(p.until(() -> c.blockFlag == 0));
			p.key(k);
		}
	}

	/** Buys item index i of the nurse's shop, declining her healing first. */
	void buy(int i) throws Exception
	{
		assertTrue(walk(1, 2));
		keys(-1, 53); // face the nurse and talk
		assertEquals(-10, next());
		keys(-2, 53); // no healing
		assertEquals(18, next());
		for(int k = 0; k < i; k++) keys(-2);
		keys(53, 53, -7); // one, buy, leave
		assertEquals(-10, next());
	}
}
