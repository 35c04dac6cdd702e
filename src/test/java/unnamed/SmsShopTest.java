package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class SmsShopTest
{

	// On the shop's item screen (action -13): buy, wait for the answer, leave.
	static void buy(Playthrough p, int status) throws Exception
	{
		GameCanvas c = p.c;
		assertEquals(-13, c.action);
		p.key(53);
		// A status above 1 is an answer: 2 when send failed, 3 when paid, as the calls below
		// expect.
		assertTrue(p.until(() -> c.audio.status > 1));
		assertEquals(status, c.audio.status);
		p.key(-7);
	}

	@Test
	public void grantsItsFourItemsOnlyWhenPaid() throws Exception
	{
		Playthrough p = new Playthrough();
		GameCanvas c = p.c;
		p.newGame();
		p.takeGift();
		int gold = c.gold, pills = c.findAmount(27);
		// On the idle map the right soft key (-7) opens the shop's list, action -12.
		p.key(-7);
		assertEquals(-12, c.action);
		p.key(53);
		buy(p, 2); // the billing stand-in answers unpaid
		assertEquals(-12, c.action);
		assertEquals(gold, c.gold);
		assertEquals(pills, c.findAmount(27));
		p.key(-7);
		assertTrue(p.mapIdle());

		// Static: it stays true for any later test in the same JVM.
		Connection.paid = true;
		p.goTo(2, 6);
		p.use(-3); // the merchant: item 2
		assertEquals(-13, p.next());
		buy(p, 3);
		assertEquals(-10, p.next());
		assertTrue(p.mapIdle());
		assertEquals(gold += c.coins - 4000, c.gold);
		p.keys(-7, -2, 53);
		buy(p, 3); // item 1
		assertEquals(-12, c.action);
		assertEquals(2, c.battleSpeed);
		p.key(-7);

		// item 3: lose a fight on the route, then buy the revive
		p.goTo(2, 2);
		p.toRoute();
		p.loseABattle();
		// The lost battle (51), then the revive prompt (52), whose '5' goes to item 3's screen.
		p.key(53);
		assertEquals(52, c.action);
		gold = c.gold;
		p.key(53);
		assertEquals(-13, c.action);
		assertTrue(p.until(() -> c.audio.status == 3));
		p.key(-7);
		assertTrue(p.until(() -> c.action == -10 && c.blockFlag == 0));
		assertEquals(c.party[0].stats[18], c.party[0].stats[17]);
		assertEquals(gold += 2500, c.gold);

		p.keys(-7, 53);
		buy(p, 3); // item 0
		assertEquals(gold + c.coins, c.gold);
		assertEquals(pills + 2, c.findAmount(27));
		assertEquals(-12, c.action);
		p.key(-7);
		p.key(-6); // on the map again: the game menu opens
		assertEquals(99, c.action);
	}
}
