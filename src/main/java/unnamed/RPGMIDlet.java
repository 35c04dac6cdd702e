package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RPGMIDlet extends MIDlet
{

	/**
	 * The key that action 52 hands to Audio.handle to buy at once: -6, the left soft key.
	 */
	int setting = -6;
	GameCanvas canvas;

	protected void startApp()
	{
		// startApp runs again after a pause. The canvas and its thread are made only on the first
		// call.
		if(canvas == null)
		{
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
		} else
		{
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp()
	{
	}

	/**
	 * Saves and closes the records. When the phone ends the MIDlet, this also stops the canvas
	 * loop; screen 101 keeps run() from calling destroyApp again.
	 */
	public void destroyApp(boolean unconditional)
	{
		canvas.quitRequested = true;
		canvas.screen = 101;
		// quitRequested and screen are set before saving, so the loop stops instead of acting
		// further.
		canvas.saveRecords();
		notifyDestroyed();
	}
}
