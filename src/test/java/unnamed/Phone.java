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

	RPGMIDlet midlet;
	GameCanvas canvas;
	DisplayAccess display;

	Phone() throws InterruptedException
	{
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
		display.keyPressed(key);
		display.keyReleased(key);
	}

	/**
	 * Waits up to 10 s for cursorY to become the given state.
	 */
	boolean waitFor(int cursorY) throws InterruptedException
	{
		for(int i = 0; i < 500 && canvas.cursorY != cursorY; i++)
		{
			Thread.sleep(20);
		}
		return canvas.cursorY == cursorY;
	}
}
