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

	boolean idle()
	{
		return c.cursorY == 30 && c.action == -10 && c.eventResult < 0 && c.actionCode == 0 && c.blockFlag == 0
			&& c.busyFlag == 0 && c.menuCursor == -1 && c.spawnRate >= c.stepLimit;
	}

	/** Reads texts and fights until the player can walk again (idle for 0.3 s) or must choose. */
	void settle() throws InterruptedException
	{
		for(long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;)
		{
			if(idle())
			{
				Thread.sleep(300);
				if(idle())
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

	int x()
	{
		return c.playerX / 16;
	}

	int y()
	{
		return c.playerY / 16;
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

	/** How many of the item the bag holds. */
	int bag(int item)
	{
		int n = 0;
		for(int list = 0; list < 3; list++)
		{
			for(int i = 0; i < c.eventData[list]; i++)
			{
				n += c.dialogScripts[list][i][0] == item ? c.dialogScripts[list][i][1] : 0;
			}
		}
		return n;
	}
}
