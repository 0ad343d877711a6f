/*
 * A key pressed while the game loads turns sound off without leaving state 0; after loading, one
 * key reaches state 5 and another on the splash state 12, all within three seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Keys on the loading screen and the splash */
public class LoadingKeysTest {

	@Test
	public void keyFourTurnsSoundOffAndKeysSkipAhead() throws Exception {
		// canvas() presses no keys, so the loading screen is still up if the emulator boots here.
		Object c = Emulator.canvas();
		Emulator.key(52);
		assertEquals(false, Emulator.get(c.getClass(), "soundOn"));
		assertEquals(0, Emulator.state());
		Emulator.waitFor(() -> Emulator.getInt(c, "loadProgress") == 100, 20000);
		long t = System.currentTimeMillis();
		Emulator.key(49);
		assertEquals(5, Emulator.state());
		Emulator.waitFor(() -> Emulator.get(c, "splashImage") != null, 2000);
		Emulator.key(49);
		assertEquals(12, Emulator.state());
		Emulator.waitFor(() -> Emulator.get(c, "aboutForm") != null, 2000);
		assertTrue(System.currentTimeMillis() - t < 3000);
		assertEquals(12, Emulator.state());
	}
}
