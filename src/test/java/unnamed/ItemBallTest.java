package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 5: the town's item ball at (4,6) holds 2 potions (item 0); '5' facing it puts them in the
 * bag, and the ball is then gone.
 */
public class ItemBallTest
{

	@Test
	public void theBallsPotionsGoInTheBagOnce() throws Exception
	{
		Playthrough p = new Playthrough();
		p.newGame();
		assertEquals(0, p.c.findAmount(0));
		p.goTo(4, 5);
		p.use(-2);
		p.settle();
		assertEquals(2, p.c.findAmount(0));
		// A second use finds no ball there, so the count stays 2.
		p.use(-2);
		p.settle();
		assertEquals(2, p.c.findAmount(0));
	}
}
