package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{

	@Test
	public void paintsTheIntroThenLoads() throws Exception
	{
		Phone phone = new Phone();
		assertEquals(0, phone.canvas.cursorY);
		assertTrue(phone.waitFor(10));
	}
}
