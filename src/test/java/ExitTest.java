/*
 * Opens the main menu from the attract loop and picks Exit, then checks that the emulator drops
 * the MIDlet and that the canvas is quitting.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the menu ends the MIDlet */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Object c = Emulator.start();
		Emulator.key(22);
		Emulator.shows(Emulator.get(c, "mainMenu"));
		Emulator.select("mainMenu", "Exit");
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet, 3000);
		assertEquals(true, Emulator.get(c, "quitting"));
	}
}
