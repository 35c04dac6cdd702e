package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * Job 16: when another screen (a call) hides the game during play it pauses; when the game shows
 * again it waits on the pause message for a key, which returns to the screen it left.
 */
public class PauseTest
{

	@Test
	public void aHiddenGamePausesAndAKeyResumesIt() throws Exception
	{
		Playthrough p = new Playthrough();
		GameCanvas c = p.c;
		p.newGame();
		p.key(-6);
		assertEquals(99, c.action);
		String[] gameMenu = c.menuItems;
		// Showing any other Displayable hides the game.
		p.display.setCurrent(new Canvas()
		{
			protected void paint(Graphics g)
			{
			}
		});
		// Screen 100 holds the pause message.
		assertTrue(p.waitFor(100));
		assertArrayEquals(new String[] {"游戏暂停"}, c.menuItems);
		p.display.setCurrent(c);
		assertTrue(p.waitFor(30));
		// Action 98 waits for the resume key.
		assertEquals(98, c.action);
		// 35, the '#' key, resumes.
		p.key(35);
		assertEquals(99, c.action);
		// The game menu's rows come back as they were.
		assertArrayEquals(gameMenu, c.menuItems);
	}
}
