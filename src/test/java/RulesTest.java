/*
 * Checks the table's rules with the game loop stopped, by placing the ball straight into a switch
 * and calling step. Each test starts from reset with a ball in play. pass places the ball at a
 * switch's centre with a chosen vertical speed, lit reads a switch's light and score reads the
 * table's score.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The Instructions text's rules, the ball driven over the switches by the test */
public class RulesTest {

	/**
	 * Must match GameLevel's group order to index targets.
	 */
	static final int SPACE = 0, GAS = 1, IN = 2, CAR = 3, NITE = 4, TAXI = 5, RAMPS = 6, ARROWS = 7;

	Object c, level;
	Object[][] targets;

	@Before
	public void newGame() throws Exception {
		c = Emulator.start();
		level = Emulator.level();
		Emulator.call(level, "reset");
		Emulator.set(level, "ballInPlay", true);
		targets = (Object[][]) Emulator.get(level, "targets");
	}

	/** Puts the ball into switch j of group g, moving up or down, for one step */
	void pass(int g, int j, int speedY) throws Exception {
		Object s = targets[g][j];
		// The first step, at 30, 200 px, leaves the ball outside every switch, so each placement
		// starts from outside one.
		Emulator.set(level, "ballX", 30 << 10);
		Emulator.set(level, "ballY", 200 << 10);
		Emulator.set(level, "speedX", 0);
		Emulator.set(level, "speedY", 0);
		Emulator.call(level, "step");
		Emulator.set(level, "ballX", Emulator.getInt(s, "originX") + Emulator.getInt(s, "width") / 2);
		Emulator.set(level, "ballY", Emulator.getInt(s, "originY") + Emulator.getInt(s, "height") / 2);
		Emulator.set(level, "speedY", speedY);
		Emulator.call(level, "step");
	}

	boolean lit(int g, int j) throws Exception {
		return (Boolean) Emulator.call(Emulator.get(targets[g][j], "light"), "isOn");
	}

	int score() throws Exception {
		return Emulator.getInt(level, "score");
	}

	@Test
	public void lettersLightAndScoreAndGoOutWhenAllLit() throws Exception {
		// Each GAS letter scores 2000, and the third completes the group, turning all three off
		// and adding 5000: 6000 + 5000.
		pass(GAS, 0, 0);
		assertTrue(lit(GAS, 0));
		assertEquals(2000, score());
		pass(GAS, 1, 0);
		assertTrue(lit(GAS, 0) && lit(GAS, 1) && !lit(GAS, 2));
		pass(GAS, 2, 0);
		assertFalse(lit(GAS, 0) || lit(GAS, 1) || lit(GAS, 2));
		assertEquals(6000 + 5000, score());
	}

	@Test
	public void taxiStandPicksUpFromBelowOnlyWhenLitAndDestinationDelivers() throws Exception {
		// Moving up through an unlit stand scores nothing.
		pass(TAXI, 0, -1000);
		assertEquals(0, score());
		assertFalse(lit(TAXI, 1) || lit(TAXI, 2) || lit(TAXI, 3));
		// Completing IN lights the stand, and passing it downward keeps it lit without a pickup.
		pass(IN, 0, 0);
		pass(IN, 1, 0);
		assertTrue(lit(TAXI, 0));
		pass(TAXI, 0, 1000);
		assertTrue(lit(TAXI, 0));
		int score = score();
		pass(TAXI, 0, -1000);
		assertFalse(lit(TAXI, 0));
		// A pickup worth 5000 leaves exactly one of the three destinations lit.
		int dest = lit(TAXI, 1) ? 1 : lit(TAXI, 2) ? 2 : 3;
		assertTrue(lit(TAXI, dest));
		assertEquals(score + 5000, score());
		// dest % 3 + 1 is another destination (1 gives 2, 2 gives 3, 3 gives 1), and an unlit one
		// pays nothing.
		pass(TAXI, dest % 3 + 1, 0);
		assertEquals(score + 5000, score());
		pass(TAXI, dest, 0);
		assertFalse(lit(TAXI, dest));
		// The lit destination pays 25000 and goes out: 5000 + 25000.
		assertEquals(score + 30000, score());
	}

	@Test
	public void leftRampScoresWhenLitAndRaisesRampScoreRightRampAlways() throws Exception {
		pass(RAMPS, 0, -1000);
		assertEquals(0, score());
		// Completing CAR lights the left ramp; at ramp level 1 only the first arrow of each ramp
		// shows.
		for (int i = 0; i < 3; i++) pass(CAR, i, 0);
		assertTrue(lit(RAMPS, 0));
		assertTrue(lit(ARROWS, 0) && !lit(ARROWS, 1));
		int score = score();
		pass(RAMPS, 0, -1000);
		// Going up, the left ramp pays 5000 * 1 and raises the level to 2, showing arrows 1 and 4;
		// going down it pays nothing.
		assertEquals(score + 5000, score());
		assertTrue(lit(ARROWS, 1) && lit(ARROWS, 4));
		pass(RAMPS, 0, 1000);
		assertEquals(score + 5000, score());
		pass(RAMPS, 1, -1000);
		// The right ramp pays 5000 * 2 every time without raising the level: +10000 twice.
		assertEquals(score + 15000, score());
		pass(RAMPS, 1, -1000);
		assertEquals(score + 25000, score());
	}

	@Test
	public void niteDoublesScoresUntilNightshiftEnds() throws Exception {
		for (int i = 0; i < 3; i++) pass(NITE, i, 0);
		// Three of the four NITE letters do not double awards yet; the fourth starts Nightshift.
		assertEquals(1000, Emulator.call(level, "addScore", 1000));
		pass(NITE, 3, 0);
		assertEquals(2000, Emulator.call(level, "addScore", 1000));
		Class<?> canvas = c.getClass();
		// Moving the canvas's static frame counter 3001 frames on passes the 3000 set by complete,
		// so awards are single again.
		Emulator.set(canvas, "frameCounter", Emulator.getInt(canvas, "frameCounter") + 3001);
		assertEquals(1000, Emulator.call(level, "addScore", 1000));
	}

	@Test
	public void spaceRaisesMultiplierLettersTurnWithFlippersAndLostBallResetsIt() throws Exception {
		pass(SPACE, 0, 0);
		// With lane 0 lit, the right flipper moves it to lane 1.
		Emulator.call(level, "pressFlipper", 1);
		assertTrue(lit(SPACE, 1) && !lit(SPACE, 0));
		Emulator.call(level, "releaseFlipper", 1);
		Emulator.call(level, "pressFlipper", 0);
		// The second press finds the left flipper already up and does nothing, so lane 0 stays
		// lit; after a release, the next press moves it to lane 4.
		Emulator.call(level, "pressFlipper", 0);
		assertTrue(lit(SPACE, 0));
		Emulator.call(level, "releaseFlipper", 0);
		Emulator.call(level, "pressFlipper", 0);
		assertTrue(lit(SPACE, 4) && !lit(SPACE, 0));
		// Lanes 0 to 3 plus the lit lane 4 complete SPACE and raise the multiplier to 2; the ball
		// at 278 px is then lost, which resets it.
		for (int i = 0; i < 4; i++) pass(SPACE, i, 0);
		assertEquals(2, Emulator.getInt(level, "multiplier"));
		assertEquals(2000, Emulator.call(level, "addScore", 1000));
		Emulator.set(level, "ballY", 278 << 10);
		Emulator.call(level, "step");
		assertEquals(1, Emulator.getInt(level, "multiplier"));
	}

	@Test
	public void blinkingLaneAfterShotGivesSkillShotAnyOtherLaneEndsIt() throws Exception {
		for (int k = 0; k < 2; k++) {
			// Each round launches at strength 80, which makes one lane blink, and resets
			// afterward.
			Emulator.call(level, "launchBall", 80);
			int blink = -1;
			for (int i = 0; i < 5; i++) {
				if (Emulator.call(Emulator.get(targets[SPACE][i], "light"), "getState").equals(2)) blink = i;
			}
			assertTrue(blink >= 0);
			int score = score();
			int lane = k == 0 ? blink : (blink + 1) % 5;
			pass(SPACE, lane, 0);
			// Round 0 passes the blinking lane first: 50000 + 1000, then 1000 more. Round 1 passes
			// another lane first, which ends the skill shot, so the blinking lane pays only 1000.
			assertEquals(score + (k == 0 ? 51000 : 1000), score());
			pass(SPACE, blink, 0);
			assertEquals(score + (k == 0 ? 52000 : 2000), score());
			Emulator.call(level, "reset");
		}
	}

	@Test
	public void bumpersKickAndScore() throws Exception {
		// Dropped at 38, 62 px with speedY 1000, the ball reaches a bumper within 10 steps, and
		// the kick must send it up faster than it fell.
		Emulator.set(level, "ballX", 38 << 10);
		Emulator.set(level, "ballY", 62 << 10);
		Emulator.set(level, "speedX", 0);
		Emulator.set(level, "speedY", 1000);
		for (int i = 0; i < 10 && score() == 0; i++) Emulator.call(level, "step");
		assertEquals(1000, score());
		assertTrue(Emulator.getInt(level, "speedY") < -1000);
	}

	@Test
	public void scorePassingTheNextMarkGivesExtraBall() throws Exception {
		// The first mark is 100000, so 99000 gives nothing and 1000 more gives an extra ball; the
		// mark then doubles to 200000, which only the last 10000 reaches.
		Emulator.call(level, "addScore", 99000);
		assertEquals(3, Emulator.getInt(level, "balls"));
		Emulator.call(level, "addScore", 1000);
		assertEquals(4, Emulator.getInt(level, "balls"));
		Emulator.call(level, "addScore", 90000);
		assertEquals(4, Emulator.getInt(level, "balls"));
		Emulator.call(level, "addScore", 10000);
		assertEquals(5, Emulator.getInt(level, "balls"));
	}
}
