package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A player for the job tests: starts a new game and walks the shipped world by keys, reading
 * texts and taking each outcome that the game's dice allow in battle.
 */
class Playthrough extends Phone
{

	/**
	 * Read once when built: a later change to canvas does not reach c, which every helper below
	 * reads.
	 */
	final GameCanvas c = canvas;

	Playthrough() throws InterruptedException
	{
	}

	/**
	 * With no save the main menu's first row starts a new game; the professor's welcome is read,
	 * and the player stands at (3,2) under him, facing him.
	 */
	void newGame() throws Exception
	{
		toMainMenu();
		// 53 is the '5' key (Canvas.KEY_NUM5), which confirms; 35 below is '#'.
		key(53);
		assertTrue(waitFor(30));
		assertEquals(-10, next());
	}

	/** Talks to the professor, whose gift is the starter. */
	void takeGift() throws Exception
	{
		use(-1);
		assertEquals(-10, next());
		assertEquals(1, c.partySize);
	}

	/** Idle now and 300 ms later: script texts come a few frames apart. */
	boolean settled() throws Exception
	{
		// Two idle checks 300 ms apart, so a gap between two script texts is not taken for the end
		// of a script.
		if(!mapIdle()) return false;
		Thread.sleep(300);
		return mapIdle();
	}

	/**
	 * Reads texts and battle messages until a screen that wants a choice: the battle's command
	 * menu (-70), a move offer (-15), the lost battle (51) and its revive prompt (52), the shop
	 * (18), the PC (-65), the status screen (50), the SMS shop (-12, -13), the game menu (99), a
	 * choice on the map or the idle map (-10); returns the action.
	 */
	int next() throws Exception
	{
		// A budget of 60 seconds; when it runs out, the failure names the action the game is stuck
		// on.
		for(long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;)
		{
			assertTrue("the MIDlet has ended", c.screen != 101);
			int a = c.action;
			// The command menu counts only with subState and blockFlag both 0, and a move offer or
			// map choice only once menuCursor is set, so a screen still being built is not
			// answered.
			if(a == -70 && c.subState == 0 && c.blockFlag == 0 || a == -15 && c.menuCursor >= 0 || a == 51 || a == 52 || a == 18
				|| a == -65 || a == 50 || a == -12 || a == -13 || a == 99 || a == -10 && c.menuCursor >= 0 || settled())
				return c.action;
			if(a == -40)
				hold(53); // a wild monster appears: the opening message takes only a held key
			else if(a == -10 && (c.textPageStart >= 0 || c.actionCode == 11))
				key(35); // the next text; '#' talks to no one
			else
				Thread.sleep(50);
		}
		fail("stuck at action " + c.action);
		// fail always throws; this return only gives the method a value on every path.
		return 0;
	}

	/** Reads texts until the player can walk again or must choose, running from wild monsters. */
	void settle() throws Exception
	{
		while(next() == -70)
		{
			choose(1, 1); // run; it fails at times, and the wild monster attacks
		}
	}

	/** Presses an arrow (-1 up, -2 down, -3 left, -4 right): turns, then steps. */
	void go(int arrow, int steps) throws Exception
	{
		// facing holds the negated arrow (1 up to 4 right); the first press only turns, so steps
		// counts real steps.
		if(c.facing != -arrow)
		{
			key(arrow);
			settle();
		}
		for(int i = 0; i < steps; i++)
		{
			key(arrow);
			settle();
		}
	}

	/** Walks to the tile, first along x, then along y; false if the way is blocked. */
	boolean goTo(int x, int y) throws Exception
	{
		// At most 40 presses: a blocked step leaves the position as it was, so a wall ends in
		// false, not a hang.
		for(int i = 0; i < 40 && (x() != x || y() != y); i++)
		{
			// All of x before any of y, so the way along x must be open.
			key(x() < x ? -4 : x() > x ? -3 : y() < y ? -2 : -1);
			settle();
		}
		return x() == x && y() == y;
	}

	/** Faces the way and presses '5': talks to an NPC, picks up a ball. */
	void use(int arrow) throws Exception
	{
		if(c.facing != -arrow)
		{
			key(arrow);
			settle();
		}
		key(53);
	}

	/** Moves down to a menu's row and confirms it. */
	void chooseRow(int row) throws Exception
	{
		repeat(-2, row);
		key(53);
	}

	/** Through the town's door (7,2) to the route (stage 1). */
	void toRoute() throws Exception
	{
		assertTrue(goTo(6, 2));
		key(-4);
		assertEquals(-10, next()); // a warning on arrival
		assertEquals(1, c.currentStage);
	}

	/**
	 * Walks to and fro on the route's grass until a wild monster appears; a battle won on the way
	 * may offer a move, which is learnt.
	 */
	void encounter() throws Exception
	{
		// The keys keep the player on (3,2) and (4,2), inside the route's grass at x2..6, y1..3:
		// right from (3,2), left from (4,2), and towards that pair from elsewhere.
		for(int i = 0; i < 100; i++)
		{
			int a = next();
			if(a == -70)
				return;
			if(a == -15)
				key(53);
			else
				key(x() < 3 ? -4 : x() > 4 ? -3 : y() > 2 ? -1 : y() < 2 ? -2 : x() == 3 ? -4 : -3);
		}
		fail("no wild monster");
	}

	/** Picks an entry of the battle's 2x2 command menu: fight, items / party, run. */
	void choose(int col, int row) throws Exception
	{
		while(c.cursor != row) key(c.cursor < row ? -2 : -1);
		while(c.cursorIndex != col) key(-4);
		key(53);
	}

	/** Attacks with the first move. */
	void fight() throws Exception
	{
		choose(0, 0);
		// -80 is the move list; '5' takes its first row.
		assertTrue(until(() -> c.action == -80));
		key(53);
	}

	/**
	 * Loses a wild battle on the route: the first monster is kept at 1 HP (a full-strength starter
	 * wins every battle), fights, and learns a move a won battle offers; the foe strikes back in
	 * all but the luckiest battles. Ends on the lost battle's message (51).
	 */
	void loseABattle() throws Exception
	{
		for(int i = 0; i < 20 && c.action != 51; i++)
		{
			encounter();
			// stats[17] holds HP - 100, so -99 is 1 HP; it is set again before each battle, since
			// the last one may have changed it.
			c.party[0].stats[17] = -99;
			while(next() == -70)
				fight();
		}
		assertEquals(51, c.action);
	}

	/** Buys item index i of the nurse's shop, declining her healing first. */
	void buy(int i) throws Exception
	{
		assertTrue(goTo(1, 2));
		keys(-1, 53); // face the nurse and talk
		assertEquals(-10, next());
		keys(-2, 53); // no healing
		assertEquals(18, next());
		// Row i counted from the top, one down press per row.
		repeat(-2, i);
		keys(53, 53, -7); // one, buy, leave
		assertEquals(-10, next());
	}
}
