package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 3: in the town (walls round the edge, the professor at 3,1, a guard at 6,2 before the door
 * at 7,2) an arrow steps one tile; walls and people stop the player; the door leads to the route.
 */
public class WalkingTest
{

	static void assertAt(Playthrough p, int stage, int x, int y)
	{
		assertEquals("stage", stage, p.c.currentStage);
		assertEquals("x", x, p.x());
		assertEquals("y", y, p.y());
	}

	@Test
	public void stepsAreStoppedByWallsAndPeopleAndDoorsLeadOn() throws Exception
	{
		Playthrough p = new Playthrough();
		p.newGame();
		// the opening leaves the player under the professor, facing him
		assertAt(p, 0, 3, 2);
		// Already facing the professor, so up neither turns nor moves.
		p.key(-1);
		assertAt(p, 0, 3, 2);
		p.go(-4, 1);
		assertAt(p, 0, 4, 2);
		// the guard stands in the way of the second step, the wall in that of the second here
		p.go(-4, 2);
		assertAt(p, 0, 5, 2);
		// From (5,2): one step to (5,1), then the wall at y=0 stops the second.
		p.go(-1, 2);
		assertAt(p, 0, 5, 1);
		// the professor's gift sends the guard away from the door
		p.go(-3, 1);
		p.use(-3);
		p.settle();
		p.go(-2, 1);
		// The first press only turns; the steps reach (5,2), then (6,2) where the guard stood,
		// then the door.
		p.go(-4, 3);
		// the door (7,2) leads to the route's door (0,4), and the player steps in
		assertAt(p, 1, 1, 4);
	}
}
