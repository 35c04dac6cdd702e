package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 2: the title's main menu, row by row: 0 continue, 1 new game, 2 sound, 3 help, 4 about,
 * 5 exit.
 */
public class MainMenuTest
{

	@Test
	public void everyRowDoesItsJob() throws Exception
	{
		Playthrough p = new Playthrough();
		GameCanvas c = p.c;
		p.toMainMenu();
		// sound: on, off, on again (the row's label follows the flag)
		p.repeat(-2, 2);
		assertTrue(c.soundOn);
		p.key(53);
		assertFalse(c.soundOn);
		p.key(53);
		assertTrue(c.soundOn);
		// help: the first page, the next, the first again; back to the menu on its row
		p.key(-2);
		p.key(53);
		assertEquals(0, c.textPageStart);
		p.key(53);
		// The second help page starts at 7, and another '5' wraps back to 0.
		assertEquals(7, c.textPageStart);
		p.key(53);
		assertEquals(0, c.textPageStart);
		p.key(-7);
		// -1 means the help is closed.
		assertEquals(-1, c.textPageStart);
		assertEquals(3, c.cursor);
		// about: arrows don't move the menu behind it; back returns to its row
		p.key(-2);
		p.key(53);
		p.key(-2);
		assertEquals(4, c.cursor);
		p.key(-7);
		p.key(-2);
		assertEquals(5, c.cursor);
		// new game: the erase warning's "no" returns to the menu, "yes" starts the opening
		p.repeat(-1, 4);
		p.key(53);
		assertTrue(p.waitFor(20));
		p.key(53);
		assertEquals(60, c.screen);
		p.key(-2);
		p.key(53);
		p.key(-2);
		p.key(53);
		assertTrue(p.waitFor(30));
		assertTrue(p.until(() -> "博士".equals(c.speakerName)));
		p.settle();
		// Speaking to the professor gives the 500 gold.
		p.use(-1);
		p.settle();
		assertEquals(500, c.gold);
		// back to the main menu (the game menu's last row), without saving
		p.key(-6);
		p.repeat(-2, 5);
		p.key(53);
		assertTrue(p.waitFor(60));
		// continue: nothing was saved, so play resumes at the new game's start, before the gift
		p.key(53);
		assertTrue(p.waitFor(30));
		// The unsaved gold and gift are gone.
		assertEquals(0, c.gold);
		assertEquals(0, c.partySize);
		p.settle();
		p.key(-6);
		p.repeat(-2, 5);
		p.key(53);
		assertTrue(p.waitFor(60));
		// exit: the game's loop ends and the phone destroys the MIDlet
		assertNotNull(MIDletBridge.getMIDletContext(p.midlet));
		// Down to exit, row 5.
		p.repeat(-2, 5);
		p.key(53);
		assertTrue(p.until(() -> MIDletBridge.getMIDletContext(p.midlet) == null));
	}
}
