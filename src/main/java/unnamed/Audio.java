package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// The in-game SMS shop: buys one of four items (coins, double experience, open stages, revive)
// by sending a purchase SMS to the number the MIDlet's SMS-Number attribute names.
public class Audio
	implements Runnable
{

	GameCanvas canvas;
	// -1 idle, 1 sending, 2 failed, 3 done
	public int status = -1;
	public int selection;
	// where leaving goes: -1 the list, 1 the revive prompt, 0 back to the map
	public int direction;

	public Audio(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public void handle(int key)
	{
		// A purchase starts only when idle, on '5', -6 or -5. The SMS goes out on its own thread
		// because sending may block the key handler.
		if(status == -1 && (key == -6 || key == 53 || key == -5))
		{
			status = 1;
			(new Thread(this)).start();
		} else
		if(status != 1 && key == -7)
		{
			leave();
		}
	}

	public void run()
	{
		try
		{
			// Any failure to open, build or send the message leads to status 2, and then leave
			// grants nothing.
			MessageConnection connection = (MessageConnection)Connector.open("sms://" + canvas.midlet.getAppProperty("SMS-Number"));
			TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			// The payload is only the chosen item's index, 0 to 3.
			message.setPayloadText("" + selection);
			try
			{
				connection.send(message);
			}
			finally
			{
				// The connection is closed whether or not the send succeeds.
				connection.close();
			}
			status = 3;
		}
		catch(Exception e)
		{
			status = 2;
		}
	}

	void leave()
	{
		// Rewards are given only after a completed send, and the game is saved at once so they
		// persist.
		if(status == 3)
		{
			if(selection == 0)
			{
				canvas.gold += canvas.coins;
				canvas.addItemCount(27, 2);
			} else
			if(selection == 1)
			{
				canvas.battleSpeed++;
			} else
			if(selection == 2)
			{
				canvas.gold += canvas.coins - 4000;
			} else
			{
				canvas.endBattleRound();
				canvas.resetBattle();
				canvas.gold += 2500;
			}
			canvas.saveGame();
		}
		if(direction == -1)
		{
			canvas.action = -12;
			canvas.cursor = (byte)selection;
		} else
		if(direction == 0)
		{
			canvas.resetState();
		} else
		if(status != 3)
		{
			canvas.action = 52;
			canvas.cursor = 1;
			canvas.wrapLines(canvas.confirmMessages, 124);
		}
		// Back to idle, so the next visit can buy again.
		status = -1;
	}
}
