package unnamed;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

/**
 * For the rule tests: the live GameCanvas at the main menu with its loop stopped, so that only the
 * test calls its methods, on the shipped data; and a scripted random source.
 */
class Bench
{

	static GameCanvas menu() throws InterruptedException
	{
		Phone phone = new Phone();
		phone.toMainMenu();
		GameCanvas c = phone.canvas;
		// run() stops when quitRequested is set and leaves the MIDlet alive in state 101
		c.screen = 101;
		c.quitRequested = true;
		// Waits until no thread is inside GameCanvas.run, so that the loop no longer touches the
		// canvas.
		phone.until(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
			.noneMatch(e -> e.getClassName().equals("unnamed.GameCanvas") && e.getMethodName().equals("run")));
		// the tables (the main menu releases them) and the empty party, box and bag that a new
		// game loads from the fresh record store
		c.loadTables();
		c.loadParty(0);
		c.loadParty(1);
		c.loadBag();
		return c;
	}

	/**
	 * randomBelow(n) gives these values in turn (each below its n), then 0.
	 */
	static void rolls(int... values)
	{
		final ArrayDeque<Integer> queue = new ArrayDeque<>();
		for(int v : values)
		{
			queue.add(v);
		}
		// The field is static, so the script stays in force for later tests in the same JVM until
		// it is replaced. Only nextInt() is overridden.
		GameCanvas.random = new Random()
		{
			@Override
			public int nextInt()
			{
				return queue.isEmpty() ? 0 : queue.poll();
			}
		};
	}

	static int held(GameCanvas c, int item)
	{
		// findItemSlot sets itemKind and bagSlot as it searches. An item not in the bag counts as
		// 0.
		return c.findItemSlot(item) ? c.bagItems[c.itemKind][c.bagSlot][1] : 0;
	}
}
