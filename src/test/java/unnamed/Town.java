package unnamed;

// Shared by the town tests: a new game up to the starter gift, then walking and talking.
class Town
{

	static Phone p;
	static GameCanvas c;

	static void newGame() throws Exception
	{
		p = new Phone();
		c = p.canvas;
		p.toMainMenu();
		p.key(53); // row 0 starts a new game when there is no save
		p.waitFor(30);
		idle();
		p.key(53); // the professor's gift
		idle();
	}

	// Reads and dismisses texts until the map takes keys, or a menu or another screen opens.
	static void idle() throws Exception
	{
		for(int i = 0; i < 60 && c.action >= -11 && c.action <= -10 && c.menuCursor < 0; i++)
		{
			if(p.mapIdle())
			{
				Thread.sleep(300);
				if(p.mapIdle())
					return;
			} else if(c.action == -10 && c.eventResult >= 0)
				p.key(53);
			else if(c.action == -10 && c.actionCode == 11)
				p.key(35); // not 5, which would talk again
			else
				Thread.sleep(200);
		}
	}

	// Presses a key once a message no longer holds keys.
	static void key(int key) throws Exception
	{
		p.until(() -> c.blockFlag == 0);
		p.key(key);
	}

	// Idles, walks to the tile (y first, which keeps off the item ball at (4,6)), turns to face
	// (1 up .. 4 right) and talks.
	static void talk(int x, int y, int face) throws Exception
	{
		idle();
		for(int i = 0; i < 20 && (c.playerX / 16 != x || c.playerY / 16 != y); i++)
		{
			int px = c.playerX / 16, py = c.playerY / 16;
			p.key(py < y ? -2 : py > y ? -1 : px < x ? -4 : -3);
			p.until(() -> c.spawnRate >= c.stepLimit);
		}
		p.key(-face);
		p.key(53);
	}

	// Moves down to a menu's row and confirms it.
	static void choose(int row) throws Exception
	{
		for(int i = 0; i < row; i++)
			key(-2);
		key(53);
	}
}
