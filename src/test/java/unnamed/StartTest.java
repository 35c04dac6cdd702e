/*
 * Starts the game in the emulator and checks that it passes screens 0, 10 and 11 in that order,
 * then, after key 53 ('5'), reaches screen 60's six-row menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{

	@Test
	public void showsTheLogoLoadsThenTheTitleAndTheMainMenu() throws Exception
	{
		Phone phone = new Phone();
		assertEquals(0, phone.canvas.screen);
		assertTrue(phone.waitFor(10));
		assertTrue(phone.waitFor(11));
		phone.key(53);
		assertTrue(phone.waitFor(60));
		// Row 0 must be textTable[102], which is the continue entry in the shipped text chunk.
		assertEquals(phone.canvas.textTable[102], phone.canvas.menuItems[0]);
		assertEquals(6, phone.canvas.menuItems.length);
	}
}
