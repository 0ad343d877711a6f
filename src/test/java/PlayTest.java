/*
 * Plays through the canvas's keys, then, for the physics, stops the game loop and calls step on
 * the table directly. Positions and speeds are set in the table's 1/1024 px units, and put
 * converts whole pixels for positions.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Play, nudge, the points code, messages and the high score through the keys, then the table's
 * physics stepped by the test
 */
public class PlayTest {

	Object c, level;

	@Before
	public void newGame() throws Exception {
		c = Emulator.start();
		// An earlier test may have hidden the canvas through level(), which stops the loop that
		// these tests need running.
		Emulator.set(c, "hidden", false);
		Emulator.call(c, "resetGame");
		Emulator.waitFor(() -> Emulator.state() == 1, 2000);
		level = Emulator.get(c, "level");
	}

	void launch() throws Exception {
		// Holds the launch key until the spring reaches 275, releases it, then waits until the
		// table has the ball in play.
		Emulator.key(8);
		Emulator.call(c, "keyPressed", 8);
		Emulator.waitFor(() -> Emulator.getInt(c, "springY") == 275, 3000);
		Emulator.call(c, "keyReleased", 8);
		Emulator.waitFor(() -> Emulator.get(level, "ballInPlay") == Boolean.TRUE, 2000);
	}

	void put(int x, int y, int speedX, int speedY) throws Exception {
		// Positions are shifted to fixed point, while speeds are passed through unchanged.
		Emulator.set(level, "ballX", x << 10);
		Emulator.set(level, "ballY", y << 10);
		Emulator.set(level, "speedX", speedX);
		Emulator.set(level, "speedY", speedY);
		// Without ballInPlay, step would not move the ball.
		Emulator.set(level, "ballInPlay", true);
	}

	void steps(int n) throws Exception {
		for (int i = 0; i < n; i++) Emulator.call(level, "step");
	}

	@Test
	public void launchKeyShootsAndFlipperKeysFlipAndLostBallCounts() throws Exception {
		Object ball = Emulator.get(c, "ball");
		Emulator.waitFor(() -> Emulator.call(ball, "getState").equals(0), 2000);
		Emulator.key(53);
		Emulator.waitFor(() -> Emulator.call(ball, "getState").equals(1), 1000);
		launch();
		Emulator.waitFor(() -> Emulator.getInt(level, "ballY") < 100 << 10, 3000);
		Object[] flippers = (Object[]) Emulator.get(level, "flippers");
		Object[] lights = (Object[]) Emulator.get(c, "lights");
		// Key 21 raises flippers 0 and 2, the side-0 pair, and lights[0], while flipper 1 stays
		// down.
		Emulator.call(c, "keyPressed", 21);
		Emulator.waitFor(() -> Emulator.get(flippers[0], "flipped") == Boolean.TRUE, 1000);
		assertEquals(true, Emulator.get(flippers[2], "flipped"));
		assertEquals(true, Emulator.call(lights[0], "isOn"));
		assertEquals(false, Emulator.get(flippers[1], "flipped"));
		Emulator.call(c, "keyReleased", 21);
		Emulator.waitFor(() -> Emulator.get(flippers[0], "flipped") == Boolean.FALSE, 1000);
		// A ball falling from 268 px between the flippers passes 277 px and is lost, leaving two
		// balls with the game still on.
		put(46, 268, 0, 500);
		Emulator.waitFor(() -> Emulator.get(level, "ballInPlay") == Boolean.FALSE, 2000);
		assertEquals(2, Emulator.get(level, "balls"));
		assertEquals(false, Emulator.get(level, "gameOver"));
	}

	@Test
	public void dpadNudgesShakeAndTooManyTilt() throws Exception {
		Emulator.key(8);
		launch();
		// A single nudge shakes the table but must not tilt it; three do.
		Emulator.key(1);
		Emulator.waitFor(() -> Emulator.getInt(level, "shake") > 0, 1000);
		assertEquals(false, Emulator.get(level, "tilted"));
		Emulator.key(2);
		Emulator.key(5);
		Emulator.waitFor(() -> Emulator.get(level, "tilted") == Boolean.TRUE, 1000);
		// While tilted, flipper 1 stays down after key 51.
		Emulator.key(51);
		Thread.sleep(100);
		assertEquals(false, Emulator.get(((Object[]) Emulator.get(level, "flippers"))[1], "flipped"));
	}

	@Test
	public void codeAddsPointsAndMessagesFollowOneAnother() throws Exception {
		Emulator.key(8);
		launch();
		Emulator.waitFor(() -> Emulator.getInt(level, "ballY") < 200 << 10, 3000);
		// level() stops the loop before the code is typed, so the score cannot change in between.
		level = Emulator.level();
		int score = Emulator.getInt(level, "score");
		// These five keys make up a code worth 10000 points.
		for (int k : new int[] {55, 50, 54, 55, 51}) Emulator.key(k);
		assertEquals(score + 10000, Emulator.getInt(level, "score"));
		Emulator.call(c, "showMessage", "NEXT");
		String[] messages = (String[]) Emulator.get(c, "messages");
		assertEquals("+10000", messages[0]);
		// Each message stays for 64 updates; NEXT waits behind the score message and then clears
		// too.
		for (int i = 0; i < 64; i++) Emulator.call(c, "updateMessages");
		assertEquals("NEXT", messages[0]);
		for (int i = 0; i < 64; i++) Emulator.call(c, "updateMessages");
		assertNull(messages[0]);
	}

	@Test
	public void qualifyingScoreAsksInitialsAndSavesTheTable() throws Exception {
		// A score of 123456 with gameOver set must lead to initials entry in state 20.
		Emulator.set(level, "score", 123456);
		Emulator.set(level, "gameOver", true);
		Emulator.waitFor(() -> Emulator.state() == 20, 2000);
		// These keys edit the initials to CBB, and the following key 8 confirms them.
		for (int k : new int[] {22, 8, 6, 2, 6, 53, 5, 22, 21, 6}) Emulator.key(k);
		assertEquals("CBB", new String((char[]) Emulator.get(c, "initials")));
		Emulator.key(8);
		assertEquals(12, Emulator.state());
		String[] names = (String[]) Emulator.get(c, "scoreNames");
		assertEquals("CBB", names[2]);
		assertEquals(123456, ((int[]) Emulator.get(c, "scoreValues"))[2]);
		// Changing the name in memory and reloading the scores proves that the table was saved.
		names[2] = "CPU";
		Emulator.call(c, "loadScores");
		assertEquals("CBB", ((String[]) Emulator.get(c, "scoreNames"))[2]);
	}

	@Test
	public void wallTurnsTheBallBackWithLoss() throws Exception {
		level = Emulator.level();
		// From 20 px at speedX -3000 the ball hits the left wall within 12 steps; it must come
		// back slower than it came and stay at least 2 px inside.
		put(20, 170, -3000, 0);
		steps(12);
		int speedX = Emulator.getInt(level, "speedX");
		assertTrue(speedX > 0 && speedX < 3000);
		assertTrue(Emulator.getInt(level, "ballX") >= 2 << 10);
	}

	@Test
	public void raisedFlipperStrikesBallInItsAreaHarderNearTheTip() throws Exception {
		level = Emulator.level();
		Object[] areas = ((Object[][]) Emulator.get(level, "flipperAreas"))[0];
		int[] speeds = new int[2];
		int[] xs = {32, 41};
		for (int i = 0; i < 2; i++) {
			// Both positions lie in the left flipper's area, and 41 px is farther from the pivot
			// than 32 px, so the strike must give a more negative speedY.
			put(xs[i], 252, 0, 0);
			assertEquals(true, Emulator.call(level, "isHit", areas[0], Emulator.getInt(level, "ballX"), Emulator.getInt(level, "ballY")));
			Emulator.call(level, "pressFlipper", 0);
			speeds[i] = Emulator.getInt(level, "speedY");
			Emulator.call(level, "releaseFlipper", 0);
		}
		assertTrue(speeds[0] < 0 && speeds[1] < speeds[0]);
		// Within 30 steps the struck ball must climb above 235 px.
		steps(30);
		assertTrue(Emulator.getInt(level, "ballY") < 235 << 10);
		// Outside every flipper area, pressFlipper leaves the speed alone.
		put(60, 100, 0, 0);
		Emulator.call(level, "pressFlipper", 0);
		assertEquals(0, Emulator.getInt(level, "speedY"));
	}

	@Test
	public void ballPastTheFlippersIsLostAndTheLastEndsTheGame() throws Exception {
		level = Emulator.level();
		Emulator.set(level, "balls", 2);
		// tilted is set to check that losing a ball clears it.
		Emulator.set(level, "tilted", true);
		for (int i = 2; i > 0; i--) {
			// From 262 px at speed 800 the ball passes 277 px well within 40 steps.
			put(46, 262, 0, 800);
			steps(40);
			assertEquals(false, Emulator.get(level, "ballInPlay"));
			assertEquals(false, Emulator.get(level, "tilted"));
			assertEquals(i - 1, Emulator.getInt(level, "balls"));
		}
		assertEquals(true, Emulator.get(level, "gameOver"));
		// The game-over message is the first one queued.
		assertEquals("GAME OVER", ((String[]) Emulator.get(c, "messages"))[0]);
	}

	@Test
	public void nudgesCloseTogetherTiltButSpacedOnesDoNot() throws Exception {
		level = Emulator.level();
		put(50, 150, 0, 0);
		for (int i = 0; i < 5; i++) {
			// Bit 32 is ignored by nudge; 300 steps drain each 200 of tilt completely, since step
			// lowers tiltLevel even with no ball in play.
			Emulator.call(level, "nudge", 32 | 8);
			steps(300);
		}
		assertEquals(false, Emulator.get(level, "tilted"));
		// Three nudges with no steps between reach 600, above the limit of 450.
		for (int i = 0; i < 3; i++) Emulator.call(level, "nudge", 32 | 1);
		assertEquals(true, Emulator.get(level, "tilted"));
	}
}
