package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 6: the swim ring (item 16), the fisherman's (3,7) first choice on the route, carries the
 * player onto the water (x 9). The shortest field-item path: the axe and the hammer each take a
 * battle with the trainer first. Wild monsters may attack on the way; Playthrough runs from
 * them.
 */
public class FieldItemTest
{

	@Test
	public void theSwimRingCarriesThePlayerOverWater() throws Exception
	{
		Playthrough p = new Playthrough();
		p.newGame();
		// the professor's gift opens the door (7,2) to the route
		p.takeGift();
		p.toRoute();
		p.goTo(3, 6);
		// From (3,6), faces down to him at (3,7) and speaks.
		p.use(-2);
		p.settle();
		assertEquals(0, p.c.menuCursor); // his choices, the ring first
		p.key(53);
		p.settle();
		assertEquals(1, p.c.findAmount(16));
		// round the trainer (5,5) and the tree (7,6) to the shore (8,5), then into the water
		p.goTo(6, 5);
		p.goTo(9, 5);
		// Column 9 is water, reachable only because the ring is held.
		assertEquals(9, p.x());
		assertEquals(5, p.y());
	}
}
