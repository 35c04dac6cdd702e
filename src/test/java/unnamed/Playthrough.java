package unnamed;

/**
 * A player for the job tests: starts a new game and walks the shipped world by keys, reading
 * texts (any key) and winning wild battles with the first move.
 */
class Playthrough extends Phone
{

	final GameCanvas c = canvas;

	Playthrough() throws InterruptedException
	{
	}

	/** Main menu row 1, new game; the erase warning's "yes"; the professor's welcome read. */
	void newGame() throws InterruptedException
	{
		toMainMenu();
		key(-2);
		key(53);
		waitFor(20);
		key(-2);
		key(53);
		waitFor(30);
		settle();
	}

	/** Reads texts and fights until the player can walk again (idle for 0.3 s) or must choose. */
	void settle() throws InterruptedException
	{
		for(long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;)
		{
			if(mapIdle())
			{
				Thread.sleep(300);
				if(mapIdle())
				{
					return;
				}
			}
			boolean map = c.cursorY == 30 && c.action == -10;
			if(map && c.menuCursor >= 0)
			{
				return;
			} else if(map && (c.eventResult >= 0 || c.actionCode != 0))
			{
				key(35); // the next text; '#' talks to no one
			} else if(c.action == -40)
			{
				hold(53); // a wild monster appears
			} else if(c.action == -70 && c.subState == 0 && c.blockFlag == 0)
			{
				key(c.cursorIndex > 0 ? -3 : c.cursor > 0 ? -1 : 53); // "fight", top left
			} else if(c.action == -80 || c.action == -15 && c.menuCursor >= 0)
			{
				key(53); // the first move; learn the move offered
			} else
			{
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("not idle: action " + c.action + ", actionCode " + c.actionCode);
	}

	/** Presses an arrow (-1 up, -2 down, -3 left, -4 right): turns, then steps. */
	void go(int arrow, int steps) throws InterruptedException
	{
		if(c.health != -arrow)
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

	/** Walks to the tile, first along x, then along y. */
	void goTo(int x, int y) throws InterruptedException
	{
		if(x != x())
		{
			go(x > x() ? -4 : -3, Math.abs(x - x()));
		}
		if(y != y())
		{
			go(y > y() ? -2 : -1, Math.abs(y - y()));
		}
	}

	/** Faces the way and presses '5': talks to an NPC, picks up a ball. */
	void use(int arrow) throws InterruptedException
	{
		if(c.health != -arrow)
		{
			key(arrow);
			settle();
		}
		key(53);
	}
}
