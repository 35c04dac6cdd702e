package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: the professor's script: talking shows his text, and his gift (track 1) puts the
 * starter, monster 0 at level 7, in the party once; afterwards he only says his new line.
 */
public class ScriptTest
{

	/**
	 * The speaker, a colon, then every buffer joined; with no buffers, just the name and the
	 * colon.
	 */
	static String text(GameCanvas c)
	{
		String s = c.speakerName + ":";
		for(int i = 0; c.textBuffers != null && i < c.textBuffers.length; i++)
		{
			s += c.textBuffers[i];
		}
		return s;
	}

	@Test
	public void theProfessorGivesTheStarterOnce() throws Exception
	{
		Playthrough p = new Playthrough();
		GameCanvas c = p.c;
		p.newGame();
		assertEquals(0, c.partySize);
		p.use(-1);
		assertTrue(p.until(() -> text(c).startsWith("博士:这只芽芽兽")));
		p.settle();
		assertEquals(1, c.partySize);
		assertEquals(0, c.party[0].stats[16]);
		assertEquals(7, c.party[0].stats[11]);
		assertEquals(500, c.gold);
		p.use(-1);
		assertTrue(p.until(() -> text(c).startsWith("博士:路上小心")));
		p.settle();
		// Still one monster and 500 gold: track 1 has ended, so the gift is not given again.
		assertEquals(1, c.partySize);
		assertEquals(500, c.gold);
	}
}
