package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

/**
 * Job 15: the game menu's save, then the game is quit and started again, and "continue" puts the
 * player back on the same stage and tile with the same gold and party.
 */
public class SaveTest
{

	@Test
	public void aRestartedGameContinuesFromTheSave() throws Exception
	{
		Playthrough p = new Playthrough();
		GameCanvas c = p.c;
		p.newGame();
		p.use(-1);
		p.settle();
		p.go(-4, 4);
		p.go(-2, 1);
		// on the route at (1,5) with the starter and the professor's 500 gold
		assertEquals(1, c.currentStage);
		assertEquals(1, p.x());
		assertEquals(5, p.y());
		// game menu: row 2 saves, row 5 goes to the main menu, whose row 5 exits
		p.key(-6);
		p.repeat(-2, 2);
		p.key(53);
		// Action -10: the save has finished and the menu has closed, so the next -6 opens the menu
		// afresh.
		assertTrue(p.until(() -> c.action == -10));
		p.key(-6);
		p.repeat(-2, 5);
		p.key(53);
		// The screen that StartTest shows to be the main menu.
		assertTrue(p.waitFor(60));
		p.repeat(-2, 5);
		p.key(53);
		// Waits until the first MIDlet is gone, so initMIDlet starts a new one rather than meeting
		// the old one.
		assertTrue(p.until(() -> MIDletBridge.getMIDletContext(p.midlet) == null));
		// Headless keeps the records in memory, per emulator: a new Phone (Headless.main) would
		// start a new emulator with an empty store. So the game starts again as the emulator's
		// launcher does it (its Start command calls initMIDlet), in the same emulator: a new
		// RPGMIDlet and GameCanvas, linked to the first by nothing but the record store.
		((CommonInterface)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		assertTrue(p.until(() -> MIDletBridge.getCurrentMIDlet() instanceof RPGMIDlet));
		// The Phone's midlet and display must point at the new MIDlet, or keys would go to the
		// ended one.
		p.midlet = (RPGMIDlet)MIDletBridge.getCurrentMIDlet();
		p.display = MIDletBridge.getMIDletAccess(p.midlet).getDisplayAccess();
		assertTrue(p.until(() -> p.midlet.canvas != null));
		GameCanvas again = p.canvas = p.midlet.canvas;
		// A different canvas, so the values checked below can come only from the record store.
		assertNotSame(c, again);
		p.toMainMenu();
		p.key(53);
		assertTrue(p.waitFor(30));
		assertEquals(1, again.currentStage);
		// Positions are in pixels, 16 per tile: 16 to 31 is tile 1.
		assertEquals(1, again.playerX / 16);
		assertEquals(5, again.playerY / 16);
		assertEquals(500, again.gold);
		assertEquals(1, again.partySize);
		assertEquals(0, again.party[0].stats[16]);
		assertEquals(7, again.party[0].stats[11]);
		// a record that can't be read (the party's, gone from the store) is taken as never saved,
		// and the storage message tells of it
		p.key(-6);
		p.repeat(-2, 5);
		p.key(53);
		assertTrue(p.waitFor(60));
		// With false, the store "2" must already exist from the save; otherwise this throws.
		RecordStore.openRecordStore("2", false).deleteRecord(6);
		p.key(53);
		assertTrue(p.waitFor(30));
		assertEquals(0, again.partySize);
		assertEquals("存储空间不够，请释放一些空间。", again.statusText);
	}
}
