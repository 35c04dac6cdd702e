package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.Test;

public class StatusScreenTest
{

	static Playthrough p;
	static GameCanvas c;

	static String status() throws Exception
	{
		p.goTo(2, 5);
		p.use(-3);
		assertEquals(50, p.next());
		// Eight lines, as MakeData's status chunk holds.
		p.until(() -> c.menuItems != null && c.menuItems.length == 8);
		String line = c.menuItems[0];
		p.key(-6);
		p.next();
		return line;
	}

	// Line 0 as the shipped data builds it: chunk 5's string 0, the count, string 6.
	static String expected(int kinds) throws Exception
	{
		DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/2.dat"));
		// The container's header byte; after it, each of chunks 0..4 is [signed 16-bit
		// length][bytes].
		in.skipBytes(1);
		for(int i = 0; i < 5; i++)
			in.skipBytes(in.readShort());
		in.skipBytes(3); // chunk 5's length and string count
		String[] s = new String[7];
		for(int i = 0; i < 7; i++)
		{
			s[i] = "";
			// [L][L UTF-16BE chars], as MakeData's str writes them; readChar reads two bytes
			// big-endian.
			for(int n = in.readByte(); n > 0; n--)
				s[i] += in.readChar();
		}
		return s[0] + kinds + s[6];
	}

	@Test
	public void countsTheKindsOwned() throws Exception
	{
		p = new Playthrough();
		c = p.c;
		p.newGame();
		p.takeGift();
		assertEquals(expected(1), status());
		// At the PC: buy two monsters of one new kind (4000 gold; the town gives 500), then put
		// the starter in the box: two kinds, one of them only in the box.
		c.gold = 4000;
		p.goTo(2, 3);
		p.use(-3);
		p.next();
		p.chooseRow(2);
		p.chooseRow(0);
		p.chooseRow(1);
		p.chooseRow(0);
		p.chooseRow(1);
		p.key(-7);
		p.chooseRow(0);
		p.chooseRow(0);
		p.chooseRow(1);
		assertEquals(2, c.partySize);
		assertEquals(1, c.reserveCount);
		p.keys(-7, -7);
		p.next();
		assertEquals(expected(2), status());
	}
}
