/*
 * Drives the canvas's menus and forms through keys and command actions, and reads their state back
 * by reflection. Each test starts from the canvas, reached through showMainMenu. items reads a
 * menu's labels, and the assertions use the canvas's state numbers and field names.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The attract loop, the menus, their forms and the sound option; and the frame pace */
public class MenuTest {

	Object c;

	@Before
	public void attractLoop() throws Exception {
		// Waiting until the canvas is shown undoes whatever screen the previous test left open.
		c = Emulator.start();
		Emulator.call(c, "showMainMenu");
		Emulator.shows(c);
	}

	String[] items(String menu) throws Exception {
		Object m = Emulator.get(c, menu);
		String[] s = new String[(Integer) Emulator.call(m, "size")];
		for (int i = 0; i < s.length; i++) s[i] = (String) Emulator.call(m, "getString", i);
		return s;
	}

	@Test
	public void attractLoopPlaysDemoAndSoftKeysStartOrOpenMenu() throws Exception {
		// The demo starts in state 13; some flipper must rise within 30 s, and then the demo must
		// return to state 12.
		Emulator.waitFor(() -> Emulator.state() == 13, 10000);
		Object level = Emulator.get(c, "level");
		Object[] flippers = (Object[]) Emulator.get(level, "flippers");
		Emulator.waitFor(() -> Emulator.get(flippers[0], "flipped") == Boolean.TRUE || Emulator.get(flippers[1], "flipped") == Boolean.TRUE
				|| Emulator.get(flippers[2], "flipped") == Boolean.TRUE || Emulator.get(flippers[3], "flipped") == Boolean.TRUE, 30000);
		Emulator.waitFor(() -> Emulator.state() == 12, 5000);
		Emulator.key(22);
		Emulator.shows(Emulator.get(c, "mainMenu"));
		// Back on the main menu returns to the canvas, where key 21 starts a game with three
		// balls.
		Emulator.call(c, "commandAction", Emulator.get(c, "backCommand"), Emulator.get(c, "mainMenu"));
		Emulator.shows(c);
		Emulator.key(21);
		assertEquals(1, Emulator.state());
		assertEquals(3, Emulator.get(level, "balls"));
	}

	@Test
	public void mainMenuOffersItsItems() throws Exception {
		Emulator.key(51);
		Emulator.shows(Emulator.get(c, "mainMenu"));
		// The labels must match in order, including the current sound setting.
		assertArrayEquals(new String[] {"Start game", "High scores", "Sound: on", "Instructions", "About", "Exit"}, items("mainMenu"));
		Emulator.select("mainMenu", "High scores");
		Emulator.shows(c);
		assertEquals(12, Emulator.state());
		Emulator.key(51);
		Emulator.shows(Emulator.get(c, "mainMenu"));
		Emulator.select("mainMenu", "Start game");
		Emulator.shows(c);
		assertEquals(1, Emulator.state());
	}

	@Test
	public void gameMenuContinuesOrRestarts() throws Exception {
		Emulator.key(49);
		// Key 49 starts a game first, so that key 48 opens the game menu rather than the main
		// menu.
		Emulator.key(48);
		Emulator.shows(Emulator.get(c, "gameMenu"));
		assertArrayEquals(new String[] {"Restart", "Sound: on", "Instructions", "About", "Exit"}, items("gameMenu"));
		Emulator.call(c, "commandAction", Emulator.get(c, "continueCommand"), Emulator.get(c, "gameMenu"));
		Emulator.shows(c);
		assertEquals(1, Emulator.state());
		Emulator.key(48);
		Emulator.shows(Emulator.get(c, "gameMenu"));
		Emulator.select("gameMenu", "Restart");
		Emulator.shows(c);
		// Restart leaves the game and lands in state 12.
		assertEquals(12, Emulator.state());
	}

	@Test
	public void formsGoBackToTheirMenu() throws Exception {
		String[][] ways = {{"51", "mainMenu"}, {"49", "gameMenu"}};
		// The same round trip through Instructions and About is checked from both menus: Back on a
		// form returns to its menu, and Back on the menu returns to the canvas.
		for (String[] way : ways) {
			Emulator.key(Integer.parseInt(way[0]));
			if (way[1].equals("gameMenu")) Emulator.key(48);
			Emulator.shows(Emulator.get(c, way[1]));
			for (String item : new String[] {"Instructions", "About"}) {
				Emulator.select(way[1], item);
				Object form = Emulator.get(c, item.equals("About") ? "aboutForm" : "helpForm");
				Emulator.shows(form);
				Emulator.call(c, "commandAction", Emulator.get(c, "backCommand"), form);
				Emulator.shows(Emulator.get(c, way[1]));
			}
			Emulator.call(c, "commandAction", Emulator.get(c, "backCommand"), Emulator.get(c, way[1]));
			Emulator.shows(c);
		}
	}

	@Test
	public void soundOptionStopsSoundsRelabelsMenusAndIsSaved() throws Exception {
		Class<?> sm = Emulator.gameClass("SoundManager");
		// A sound is started first so that turning sound off has a track to stop.
		Emulator.call(sm, "playSound", 18);
		Object[] tracks = (Object[]) Emulator.get(sm, "tracks");
		Emulator.key(51);
		Emulator.shows(Emulator.get(c, "mainMenu"));
		Emulator.select("mainMenu", "Sound");
		assertEquals(false, Emulator.get(c.getClass(), "soundOn"));
		// No track may still be in state 2 once sound is off.
		for (Object t : tracks) assertNotEquals(2, Emulator.call(t, "getState"));
		assertEquals("Sound: off", items("mainMenu")[2]);
		assertEquals("Sound: off", items("gameMenu")[1]);
		// Forcing the flag the other way and reloading the options shows the choice was stored and
		// not only held in memory; the same is then checked for turning sound back on.
		Emulator.set(c.getClass(), "soundOn", true);
		Emulator.call(c, "loadOptions");
		assertEquals(false, Emulator.get(c.getClass(), "soundOn"));
		Emulator.select("mainMenu", "Sound");
		Emulator.set(c.getClass(), "soundOn", false);
		Emulator.call(c, "loadOptions");
		assertEquals(true, Emulator.get(c.getClass(), "soundOn"));
		assertEquals("Sound: on", items("gameMenu")[1]);
	}

	@Test
	public void paintedFramesTakeThePhonesTime() throws Exception {
		Emulator.call(c, "setState", 12, 1000);
		long t = System.currentTimeMillis();
		Thread.sleep(1000);
		// stateTimer counts down from 1000 once per painted frame, so the difference is the number
		// of frames in one second.
		int frames = 1000 - Emulator.getInt(c, "stateTimer");
		assertTrue(frames > 5);
		// n frames need at least (n - 1) * 40 ms, so frames come no faster than one per 40 ms; 26
		// frames, for example, need 1000 ms.
		assertTrue((frames - 1) * 40 <= System.currentTimeMillis() - t);
	}
}
