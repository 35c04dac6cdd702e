package unnamed;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RPGMIDlet in MicroEmulator without a window, with the jar's MIDlet attributes and its
 * records in memory (Headless asks for --rms memory), and presses keys as the keypad does.
 */
class Phone
{

	interface Condition
	{
		boolean holds();
	}

	RPGMIDlet midlet;
	GameCanvas canvas;
	DisplayAccess display;

	Phone() throws InterruptedException
	{
		// With the system class loader, the MIDlet's classes are the test's own, so the cast below
		// and canvas access work. SMS-Number and the other attributes come from manifest.mf.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "manifest.mf", "unnamed.RPGMIDlet"});
		midlet = (RPGMIDlet)MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// setCurrent takes effect on MicroEmulator's event thread
		while(display.getCurrent() == null)
		{
			Thread.sleep(5);
		}
		canvas = midlet.canvas;
	}

	void press(int key)
	{
		// Pressed and released at once; the game reads the press.
		display.keyPressed(key);
		display.keyReleased(key);
	}

	/**
	 * Holds a key down for a few frames: some screens (the battle's start) act only on a held key.
	 */
	void hold(int key) throws InterruptedException
	{
		display.keyPressed(key);
		Thread.sleep(300);
		display.keyReleased(key);
		Thread.sleep(100);
	}

	/**
	 * Presses a key once the game takes keys again (a message or a screen change drops them), and
	 * gives the game's loop (80 ms a frame, longer on a busy machine) time to handle it and draw.
	 */
	void key(int key) throws InterruptedException
	{
		// On the map (screen 30), keys are lost while a message blocks or the stage name shows. On
		// other screens the key is pressed at once.
		until(() -> canvas.screen != 30 || canvas.blockFlag == 0 && canvas.stageNameTimer == 0);
		press(key);
		Thread.sleep(300);
		// newKeyPress clears once the loop has taken the key.
		until(() -> !GameCanvas.newKeyPress);
	}

	void keys(int... keys) throws InterruptedException
	{
		for(int key : keys)
		{
			key(key);
		}
	}

	void repeat(int key, int times) throws InterruptedException
	{
		for(int i = 0; i < times; i++)
		{
			key(key);
		}
	}

	/**
	 * Waits up to 10 s for the condition.
	 */
	boolean until(Condition condition) throws InterruptedException
	{
		// 500 x 20 ms = 10 s.
		for(int i = 0; i < 500 && !condition.holds(); i++)
		{
			Thread.sleep(20);
		}
		// Checked once more, so a condition met during the last wait still counts.
		return condition.holds();
	}

	/**
	 * On the map with nothing pending: no text, message, menu or step under way.
	 */
	boolean mapIdle()
	{
		return canvas.screen == 30 && canvas.action == -10 && canvas.textPageStart < 0 && canvas.actionCode == 0
			&& canvas.blockFlag == 0 && canvas.busyFlag == 0 && canvas.menuCursor == -1 && canvas.stepTick >= canvas.stepLimit;
	}

	int x()
	{
		// Tiles are 16 pixels.
		return canvas.playerX / 16;
	}

	int y()
	{
		return canvas.playerY / 16;
	}

	boolean waitFor(final int screen) throws InterruptedException
	{
		return until(() -> canvas.screen == screen);
	}

	/**
	 * From the intro to the title's main menu: any key on the title screen (state 11).
	 */
	void toMainMenu() throws InterruptedException
	{
		waitFor(11);
		key(53);
		// Screen 60 is the main menu.
		waitFor(60);
	}
}
