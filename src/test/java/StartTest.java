/*
 * Starts the game with no input and checks that loading, the splash and the state after it all
 * advance on timers alone.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start, the loading screen and the splash with no key pressed */
public class StartTest {

	@Test
	public void loadsTheTableThenSplashThenAttractLoopOnTimers() throws Exception {
		Object c = Emulator.canvas();
		assertEquals(0, Emulator.state());
		Emulator.waitFor(() -> Emulator.getInt(c, "loadProgress") == 100, 20000);
		assertNotNull(Emulator.get(Emulator.get(c, "level"), "map"));
		assertEquals(0, Emulator.state());
		Object device = Emulator.call(Emulator.gameClass("com.ixvoza.v10.system.device.DeviceControl"), "getDefaultDeviceControl");
		// Device 5 must have been switched on by the game during start.
		assertEquals(true, Emulator.call(device, "isDeviceActive", 5));
		// Timed from the end of loading, so reaching state 12 must take over 3.5 seconds after it.
		long t = System.currentTimeMillis();
		Emulator.waitFor(() -> Emulator.state() == 5, 8000);
		assertNotNull(Emulator.get(c, "splashImage"));
		Emulator.waitFor(() -> Emulator.state() == 12, 8000);
		assertTrue(System.currentTimeMillis() - t > 3500);
	}
}
