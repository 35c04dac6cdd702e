package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SmsShopTest extends Town
{

	// On the shop's item screen (action -13): buy, wait for the answer, leave.
	static void buy(int status) throws Exception
	{
		assertEquals(-13, c.action);
		key(53);
		assertTrue(p.until(() -> c.audio.status > 1));
		assertEquals(status, c.audio.status);
		key(-7);
	}

	// The battle reads some keys only while they are held down during a frame.
	static void hold() throws Exception
	{
		p.display.keyPressed(53);
		Thread.sleep(200);
		p.display.keyReleased(53);
		Thread.sleep(100);
	}

	@Test
	public void grantsItsFourItemsOnlyWhenPaid() throws Exception
	{
		newGame();
		int gold = c.gold, pills = c.findAmount(27);
		key(-7);
		assertEquals(-12, c.action);
		key(53);
		buy(2); // the billing stand-in answers unpaid
		assertEquals(-12, c.action);
		assertEquals(gold, c.gold);
		assertEquals(pills, c.findAmount(27));
		key(-7);
		assertTrue(p.mapIdle());

		Connection.paid = true;
		talk(2, 6, 3); // the merchant: item 2
		buy(3);
		idle();
		assertTrue(p.mapIdle());
		assertEquals(gold += c.coins - 4000, c.gold);
		key(-7);
		key(-2);
		key(53);
		buy(3); // item 1
		assertEquals(-12, c.action);
		assertEquals(2, c.battleSpeed);
		key(-7);

		// item 3: lose a fight on the route (kept at 1 HP to lose soon), then buy the revive
		talk(6, 2, 4);
		for(int i = 0, dir = -4; i < 300 && c.action != 52; i++)
		{
			if(p.mapIdle())
			{
				c.party[0].stats[17] = -99;
				int x = c.playerX / 16;
				dir = x < 3 ? -4 : x > 5 ? -3 : dir; // back and forth between x 2 and 6
				p.key(dir);
			} else if(c.action == -10)
				idle();
			else if(c.action == -70 && c.subState == 0 && c.blockFlag == 0 || c.action == -15 && c.menuCursor >= 0)
				p.key(53);
			else if(c.action == -40 || c.action == -80 || c.action == 51)
				hold();
			else
				Thread.sleep(100);
		}
		assertEquals(52, c.action);
		gold = c.gold;
		key(53);
		assertEquals(-13, c.action);
		assertTrue(p.until(() -> c.audio.status == 3));
		key(-7);
		assertTrue(p.until(() -> c.action == -10 && c.blockFlag == 0));
		assertEquals(c.party[0].stats[18], c.party[0].stats[17]);
		assertEquals(gold += 2500, c.gold);

		key(-7);
		key(53);
		buy(3); // item 0
		assertEquals(gold + c.coins, c.gold);
		assertEquals(pills + 2, c.findAmount(27));
		assertEquals(-12, c.action);
		key(-7);
		key(-6); // on the map again: the game menu opens
		assertEquals(99, c.action);
	}
}
