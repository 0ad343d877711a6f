/*
 * Runs a pinball table in which a byte collision map decides where the ball bounces, and a set of
 * light switches turns ball positions into scores and rule events. Flipper layers are built over
 * that same map. The caller builds the table once, then calls step once per tick and passes player
 * input to pressFlipper, releaseFlipper, nudge and launchBall. Every event goes back out through
 * the canvas as sounds and messages. Position and speed share one fixed-point scale of 1024 units
 * per pixel, and reset restores the state of a whole game.
 */
import javax.microedition.lcdui.Image;

public class GameLevel {

	// Values of the collision map, one byte a table pixel, WIDTH per row.
	static final int FREE = 0, WALL = 1, KICKER = 2, BUMPER = 3, SPRING = 4;
	/**
	 * at() treats anything left of, right of or above these bounds as wall and anything below as
	 * free, so a ball can drop out of the bottom.
	 */
	static final int WIDTH = 100, HEIGHT = 280;

	// Speeds are in 1/1024 px per step, the ball's position in px with 10 fractional bits.
	static final int GRAVITY = 12, MAX_SPEED = 3584, LAUNCH_SPEED = 2048, LAUNCH_STEP = 12;
	/**
	 * Each nudge adds TILT_STEP to tiltLevel, which step lowers by one a tick; three nudges in a
	 * row give 200, 400, 600, and 600 passes 450, while nudges 200 or more ticks apart never
	 * stack.
	 */
	static final int NUDGE = 600, TILT_STEP = 200, TILT_LIMIT = 450;

	// Groups of targets
	static final int SPACE = 0, GAS = 1, IN = 2, CAR = 3, NITE = 4, TAXI = 5, RAMPS = 6, ARROWS = 7;

	/** Flipper layers on the map: x, y of a 20 x 21 rectangle. */
	static final int[][] flipperRects = {{26, 241}, {47, 241}, {2, 140}, {74, 110}};

	GameCanvas canvas;
	byte[] map;
	Image tableImage;
	Image[] flipperImages;
	int[][] flipperOrigins = {{26, 243}, {50, 243}, {2, 142}, {75, 112}};
	/**
	 * flipperIndices[side] lists the flippers one key moves: side 0 the ones at flipperRects 0 and
	 * 2, side 1 those at 1 and 3.
	 */
	int[][] flipperIndices = {{0, 2}, {1, 3}};
	/**
	 * Indexed by side, then flipper number; only the four pairs named by flipperIndices are filled
	 * and the rest stay null.
	 */
	TouchArea[][] flipperAreas = new TouchArea[2][4];
	DoubleBufferLayer[] flippers = new DoubleBufferLayer[4];
	/**
	 * targets[group][i], with the group constants as the outer index; ARROWS holds zero-sized
	 * switches that only carry lights.
	 */
	LightSwitch[][] targets;
	/**
	 * Also stored as targets[ARROWS][6], so reset turns it off with the rest; while it is on,
	 * addScore doubles every award.
	 */
	Light nightLight;

	/**
	 * Positive y runs down the table, so speedY < 0 means moving up, which the taxi and ramp rules
	 * test.
	 */
	int ballX, ballY, speedX, speedY;
	boolean ballInPlay, gameOver, tilted, skillShot;
	/**
	 * nextExtraBall doubles at each award: 100000, 200000, 400000.
	 */
	int balls, score, multiplier, rampLevel, nextExtraBall;
	/**
	 * shake counts down from 16 after a nudge and is read through getShake; tiltLevel is the
	 * decaying sum of nudges.
	 */
	int shake, tiltLevel;

	/** Konstruktor */
	public GameLevel(GameCanvas canvas) {
		this.canvas = canvas;
		map = GameCanvas.readResource("/table.map", 0, WIDTH * HEIGHT);
		tableImage = GameCanvas.loadImage("/table.png");
		flipperImages = GameCanvas.splitImage(GameCanvas.loadImage("/flippers.png"), 4, 0, 0, 16, 9);
		for (int i = 0; i < flippers.length; i++) {
			// Each flipper gets its own 105-byte block of flippers.map, at offset i * 105,
			// together with the shared table map.
			flippers[i] = new DoubleBufferLayer(flipperRects[i][0], flipperRects[i][1], 20, 21,
					GameCanvas.readResource("/flippers.map", i * 105, 105), false, map, WIDTH);
		}
		// The area above each lowered flipper, with its pivot
		flipperAreas[0][0] = new TouchArea(28, 240, 14, 21, 0, 10, 0, 0);
		flipperAreas[1][1] = new TouchArea(51, 240, 14, 21, 13, 10, 0, 1);
		flipperAreas[0][2] = new TouchArea(3, 140, 15, 20, 0, 10, 0, 0);
		flipperAreas[1][3] = new TouchArea(75, 110, 15, 20, 14, 10, 0, 1);

		Image y = GameCanvas.loadImage("/light.png"), g = GameCanvas.loadImage("/light_green.png");
		targets = new LightSwitch[8][];
		targets[SPACE] = new LightSwitch[5];
		for (int i = 0; i < 5; i++) {
			// Lanes sit 12 px apart, and each light is 3 px right of and 14 px below its switch.
			targets[SPACE][i] = new LightSwitch(19 + 12 * i, 26, 11, 8, new Light(y, 22 + 12 * i, 40, false), null, 1000, SPACE);
		}
		targets[GAS] = new LightSwitch[] {
			new LightSwitch(28, 52, 6, 5, new Light(y, 29, 53, false), null, 2000, GAS),
			new LightSwitch(45, 52, 6, 5, new Light(y, 46, 53, false), null, 2000, GAS),
			new LightSwitch(62, 52, 6, 5, new Light(y, 63, 53, false), null, 2000, GAS)};
		targets[IN] = new LightSwitch[] {
			new LightSwitch(2, 124, 8, 5, new Light(y, 4, 125, false), null, 500, IN),
			new LightSwitch(12, 162, 10, 5, new Light(y, 15, 163, false), null, 500, IN)};
		targets[CAR] = new LightSwitch[] {
			new LightSwitch(84, 140, 5, 6, new Light(y, 79, 141, false), null, 1000, CAR),
			new LightSwitch(84, 150, 5, 6, new Light(y, 79, 151, false), null, 1000, CAR),
			new LightSwitch(84, 160, 5, 6, new Light(y, 79, 161, false), null, 1000, CAR)};
		targets[NITE] = new LightSwitch[4];
		for (int i = 0; i < 4; i++) {
			targets[NITE][i] = new LightSwitch(26 + 12 * i, 185, 6, 5, new Light(y, 27 + 12 * i, 186, false), null, 500, NITE);
		}
		// The taxi stand, then the destinations
		targets[TAXI] = new LightSwitch[] {
			new LightSwitch(2, 95, 8, 6, new Light(y, 4, 96, false), null, 5000, TAXI),
			new LightSwitch(44, 100, 8, 6, new Light(g, 46, 101, false), null, 25000, TAXI),
			new LightSwitch(80, 180, 8, 6, new Light(g, 82, 181, false), null, 25000, TAXI),
			new LightSwitch(10, 180, 8, 6, new Light(g, 12, 181, false), null, 25000, TAXI)};
		// The tops of the left and right ramps, with the lights at their entrances
		targets[RAMPS] = new LightSwitch[] {
			new LightSwitch(26, 112, 10, 6, new Light(y, 29, 150, false), null, 0, RAMPS),
			new LightSwitch(60, 97, 10, 6, new Light(y, 63, 130, false), null, 0, RAMPS)};
		// Lights alone: three arrows at each ramp, then Nightshift
		targets[ARROWS] = new LightSwitch[7];
		for (int i = 0; i < 3; i++) {
			// The six-argument switches carry no value or group; because they sit in targets,
			// reset and step reach these lights along with the rest.
			targets[ARROWS][i] = new LightSwitch(0, 0, 0, 0, new Light(y, 29, 165 + 5 * i, false), null);
			targets[ARROWS][i + 3] = new LightSwitch(0, 0, 0, 0, new Light(y, 63, 142 + 5 * i, false), null);
		}
		nightLight = new Light(g, 46, 200, false);
		targets[ARROWS][6] = new LightSwitch(0, 0, 0, 0, nightLight, null);
		// reset must come after targets is filled, since it walks every light.
		reset();
	}

	/** A new game */
	public void reset() {
		balls = 3;
		score = 0;
		multiplier = 1;
		rampLevel = 1;
		nextExtraBall = 100000;
		ballInPlay = gameOver = tilted = skillShot = false;
		shake = tiltLevel = 0;
		for (int i = 0; i < targets.length; i++) {
			for (int j = 0; j < targets[i].length; j++) {
				// Every light goes off, nightLight and the arrows included; showArrows then
				// applies ramp level 1 to the arrows.
				targets[i][j].light.setState(Light.STATE_OFF);
			}
		}
		showArrows();
		dropFlippers();
	}

	/**
	 * Only raised flippers are lowered; lowered ones are left alone.
	 */
	private void dropFlippers() {
		for (int i = 0; i < flippers.length; i++) {
			if (flippers[i].flipped) flippers[i].showFrame(false);
		}
	}

	/** The map's value at a pixel; outside the table is wall, below it free. */
	private int at(int x, int y) {
		// Sides and top are tested before the bottom, so a point below and beside the table still
		// counts as wall.
		if (x < 0 || x >= WIDTH || y < 0) return WALL;
		if (y >= HEIGHT) return FREE;
		return map[y * WIDTH + x];
	}

	/** One tick of the table */
	public void step() {
		// These timers run even with no ball in play, so tilt drains between balls.
		if (shake > 0) shake--;
		if (tiltLevel > 0) tiltLevel--;
		if (!ballInPlay) return;
		speedY += GRAVITY;
		// n = speed / 1024 + 1 keeps every sub-step under one pixel, so no wall pixel is skipped;
		// for example, speedY 3584 gives n = 4 and 896 units per sub-step.
		int n = (Math.max(Math.abs(speedX), Math.abs(speedY)) >> 10) + 1;
		for (int i = 0; i < n; i++) {
			int x = ballX + speedX / n, y = ballY + speedY / n;
			// The target pixel is tested before the ball moves into it.
			int v = at(x >> 10, y >> 10);
			if (v != FREE) {
				// Since a sub-step is under a pixel, bx and by are each -1, 0 or 1, the pixel step
				// toward the wall.
				bounce(v, (x >> 10) - (ballX >> 10), (y >> 10) - (ballY >> 10));
				// rolls on along the wall with what is left of the speed, or slides along one axis
				x = ballX + speedX / n;
				y = ballY + speedY / n;
				// The move is recomputed with the bounced speed; if that is blocked too, the free
				// axis is kept, and with neither free the ball stays put for the rest of the tick.
				if (at(x >> 10, y >> 10) != FREE) {
					if (at(x >> 10, ballY >> 10) == FREE) y = ballY;
					else if (at(ballX >> 10, y >> 10) == FREE) x = ballX;
					else break;
				}
			}
			ballX = x;
			ballY = y;
		}
		// A flipper raised over the ball pushes it out
		for (int i = 0; i < 3 && at(ballX >> 10, ballY >> 10) != FREE; i++) {
			// normal(0, 0) uses only the surrounding pixels, and each push moves about one pixel,
			// so at most three pixels a tick.
			int[] u = normal(0, 0);
			ballX += u[0];
			ballY += u[1];
		}
		for (int i = 0; i < targets.length; i++) {
			for (int j = 0; j < targets[i].length; j++) {
				// Every switch is tested against the new position and speed on every tick, and hit
				// applies the rules to those that report a press.
				if (targets[i][j].press(ballX, ballY, speedX, speedY)) hit(i, j);
			}
		}
		// 277 px lies inside the map height; rows from HEIGHT down count as free, so a ball past
		// the flippers keeps falling.
		if (ballY >= 277 << 10) loseBall();
	}

	/**
	 * The unit vector (10 fractional bits) pointing away from the walls around the ball, above all
	 * from the wall pixel bx, by that it runs into
	 */
	private int[] normal(int bx, int by) {
		// Starting at four times the opposite of the hit direction lets the struck pixel outweigh
		// any single neighbour.
		int px = ballX >> 10, py = ballY >> 10, nx = -4 * bx, ny = -4 * by;
		for (int j = -2; j <= 2; j++) {
			for (int i = -2; i <= 2; i++) {
				// Each blocked pixel in the 5 x 5 square pushes the vector away from itself; a
				// wall at i = -1 and -2 adds 1 and 2 a row, turning nx positive, away from the
				// wall.
				if (at(px + i, py + j) != FREE) {
					nx -= i;
					ny -= j;
				}
			}
		}
		// With nothing blocked and no hit direction the sum is zero, so straight up is returned
		// instead of dividing by zero.
		if (nx == 0 && ny == 0) return new int[] {0, -1024};
		int len = GameCanvas.sqrtFixed((nx * nx + ny * ny) << 8);
		return new int[] {(nx << 18) / len, (ny << 18) / len};
	}

	private void bounce(int v, int bx, int by) {
		int[] u = normal(bx, by);
		// dot is the speed along the normal in 1/1024 px units; a negative value means the ball
		// moves into the wall.
		int dot = (speedX * u[0] + speedY * u[1]) >> 10;
		if (dot < 0) {
			// Half of the speed into the wall comes back
			speedX -= (3 * dot * u[0]) >> 11;
			speedY -= (3 * dot * u[1]) >> 11;
		} else {
			// If the ball already moves away yet lands in a blocked pixel, the whole speed turns
			// back at half size.
			speedX = -speedX / 2;
			speedY = -speedY / 2;
		}
		if (v == BUMPER || v == KICKER) {
			// Bumpers and kickers add twice the normal, at most 2048 per axis, on top of the
			// rebound.
			speedX += u[0] * 2;
			speedY += u[1] * 2;
			canvas.playSound(v == BUMPER ? SoundManager.BUMPER : SoundManager.KICKER);
			addScore(v == BUMPER ? 1000 : 500);
		} else if (v == SPRING) {
			speedX = 0;
			// The spring drops the rebound and shoots straight up at 2048 + 80 * 12 = 3008, the
			// same as a launch of strength 80.
			speedY = -(LAUNCH_SPEED + 80 * LAUNCH_STEP);
			canvas.playSound(SoundManager.SHOOTER_OUT);
		}
		// Clamping to ±3584 after each bounce stops repeated bumper kicks from building up speed.
		speedX = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, speedX));
		speedY = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, speedY));
	}

	private void loseBall() {
		// Tilt, skill shot and multiplier last for one ball only.
		ballInPlay = tilted = skillShot = false;
		multiplier = 1;
		stopBlinking();
		// balls reaches 0 on the last ball; once gameOver is set, later losses only play the lost
		// sound, so the game-over message comes once.
		if (--balls > 0 || gameOver) {
			canvas.playSound(SoundManager.LOST);
		} else {
			gameOver = true;
			canvas.playSound(SoundManager.GAMEOVER);
			canvas.showMessage("GAME OVER");
		}
	}

	/** Shoots the ball from the spring; strength 60 to 100 */
	public void launchBall(int strength) {
		ballX = 96 << 10;
		// 265 px minus 2560 units (2.5 px) starts the ball at y 262.5.
		ballY = (265 << 10) - 2560;
		speedX = 0;
		// Strength 60 gives speedY -2768 and 100 gives -3248, both within MAX_SPEED.
		speedY = -(LAUNCH_SPEED + strength * LAUNCH_STEP);
		ballInPlay = true;
		canvas.playSound(SoundManager.SHOOT);
		// Skill shot: one unlit top lane blinks until the ball passes a lane
		stopBlinking();
		int r = GameCanvas.randomInt(0, 5);
		// Counting from a random lane, the first unlit lane blinks; if all five are lit, none
		// blinks and skillShot stays false.
		for (int i = 0; i < 5 && !skillShot; i++) {
			Light l = targets[SPACE][(r + i) % 5].light;
			if (!l.isOn()) {
				l.setState(Light.STATE_BLINK);
				skillShot = true;
			}
		}
	}

	/**
	 * Only blinking lanes go off; lit lanes keep their state.
	 */
	private void stopBlinking() {
		for (int i = 0; i < 5; i++) {
			if (targets[SPACE][i].light.getState() == Light.STATE_BLINK) targets[SPACE][i].light.setState(Light.STATE_OFF);
		}
	}

	public void pressFlipper(int side) {
		boolean raised = false, struck = false;
		for (int i = 0; i < flipperIndices[side].length; i++) {
			int f = flipperIndices[side][i];
			// A flipper already up is skipped, so holding the key never strikes twice; with both
			// up, nothing happens, not even a sound or a lane turn.
			if (flippers[f].flipped) continue;
			flippers[f].showFrame(true);
			raised = true;
			// flipperAreas is indexed by side and flipper number, the same pairs as
			// flipperIndices.
			TouchArea a = flipperAreas[side][f];
			if (ballInPlay && isHit(a, ballX, ballY)) {
				// Up over the raised flipper, then away from the pivot, harder near the tip
				int x = ballX >> 10, y = ballY >> 10;
				while (y > (a.originY >> 10) && at(x, y) == FREE) y--;
				while (at(x, y) != FREE) y--;
				// The first loop climbs through free pixels to the area's top, the second past the
				// raised flipper's pixels, and +512 centres the ball in the free pixel above.
				ballY = (y << 10) + 512;
				// dx is the distance from the pivot in 1/1024 px; speedX takes an eighth of it and
				// speedY grows by 110 per whole pixel, so 10 px out gives -2700.
				int dx = ballX - a.originX - a.pivotX;
				speedX = dx >> 3;
				speedY = -(1600 + (Math.abs(dx) >> 10) * 110);
				struck = true;
			}
		}
		if (!raised) return;
		canvas.playSound(struck ? SoundManager.HIT : SoundManager.NOHIT);
		// The lit SPACE letters turn one lane along
		int[] states = new int[5];
		// States are copied first so that a shifted state never overwrites one still to be read.
		for (int i = 0; i < 5; i++) states[i] = targets[SPACE][i].light.getState();
		// Adding 4 modulo 5 moves each state one lane left, and adding 1 one lane right: with lane
		// 0 lit, the right flipper lights lane 1 and the left flipper lane 4.
		for (int i = 0; i < 5; i++) targets[SPACE][(i + (side == 0 ? 4 : 1)) % 5].light.setState(states[i]);
	}

	public void releaseFlipper(int side) {
		for (int i = 0; i < flipperIndices[side].length; i++) {
			int f = flipperIndices[side][i];
			// Only raised flippers are lowered.
			if (flippers[f].flipped) flippers[f].showFrame(false);
		}
	}

	/** FLAG_NUDGE with 1 up, 4 left, 8 right */
	public void nudge(int action) {
		// Only bits 1, 4 and 8 act, and other bits are ignored; shake and tilt rise on every call.
		if ((action & 1) != 0) speedY -= NUDGE;
		if ((action & 4) != 0) speedX -= NUDGE;
		if ((action & 8) != 0) speedX += NUDGE;
		shake = 16;
		canvas.playSound(SoundManager.PUSH);
		tiltLevel += TILT_STEP;
		// Tilt plays its sound and drops the flippers once, since tilted stays set until loseBall
		// clears it.
		if (tiltLevel > TILT_LIMIT && !tilted) {
			canvas.playSound(SoundManager.TILT);
			tilted = true;
			dropFlippers();
		}
	}

	public int getShake() {
		return shake;
	}

	public boolean isHit(TouchArea area, int x, int y) {
		return area.touchAt(x, y);
	}

	public int addScore(int points) {
		// The multiplier applies first, then the Nightshift doubling: 1000 at multiplier 2 with
		// the light on gives 4000.
		points *= multiplier;
		if (nightLight.isOn()) points <<= 1;
		score += points;
		// One extra ball per call at most, however many marks the score passes, after which the
		// mark doubles.
		if (score >= nextExtraBall) {
			balls++;
			nextExtraBall <<= 1;
			canvas.playSound(SoundManager.EXTRA);
			canvas.showMessage("EXTRA BALL");
		}
		// Returns the award after multiplier and doubling, which the messages show.
		return points;
	}

	/** The ball has entered switch j of group g */
	private void hit(int g, int j) {
		LightSwitch s = targets[g][j];
		Light l = s.light;
		if (g == TAXI) {
			// The stand picks up only when it is lit and the ball moves up; one destination is
			// then lit at random.
			if (j == 0 && l.isOn() && speedY < 0) {
				// A client is picked up, one destination lights
				l.setState(Light.STATE_OFF);
				targets[TAXI][GameCanvas.randomInt(1, 4)].light.setState(Light.STATE_ON);
				canvas.playSound(SoundManager.TAXI);
				canvas.showMessage("TAXI!");
				addScore(s.value);
			} else if (j > 0 && l.isOn()) {
				l.setState(Light.STATE_OFF);
				canvas.playSound(SoundManager.THANKS);
				canvas.showMessage("THANKS! +" + addScore(s.value));
			}
		} else if (g == RAMPS) {
			// Ramps count only upward: the right one (j 1) always pays and the left only when lit,
			// both 5000 times rampLevel.
			if (speedY < 0 && (j == 1 || l.isOn())) {
				canvas.playSound(SoundManager.RAMP);
				canvas.showMessage("RAMP +" + addScore(5000 * rampLevel));
				if (j == 0) {
					// Only the left ramp raises rampLevel, and its light is not turned off here,
					// so it keeps paying.
					rampLevel++;
					showArrows();
				} else {
					// The right ramp's light goes on with a timer of 100.
					l.setState(Light.STATE_ON);
					l.setTimer(100);
				}
			}
		} else {
			// The first lane after a launch ends the skill shot whichever lane it is, and only the
			// blinking one pays the 50000 bonus, through addScore like any award.
			if (g == SPACE && skillShot) {
				skillShot = false;
				boolean skill = l.getState() == Light.STATE_BLINK;
				stopBlinking();
				if (skill) {
					canvas.showMessage("SKILL SHOT +" + addScore(50000));
				}
			}
			// An already lit letter is lit again and still scores its value.
			l.setState(Light.STATE_ON);
			canvas.playSound(SoundManager.LIGHT1);
			addScore(s.value);
			// Returns at the first unlit letter; when all are lit they go out together before
			// complete, so a group can be completed again.
			for (int i = 0; i < targets[g].length; i++) {
				if (!targets[g][i].light.isOn()) return;
			}
			for (int i = 0; i < targets[g].length; i++) targets[g][i].light.setState(Light.STATE_OFF);
			complete(g);
		}
	}

	/** Rewards of a group whose letters are all lit */
	private void complete(int g) {
		// TAXI, RAMPS and ARROWS have no case and get nothing here.
		switch (g) {
		case IN:
			targets[TAXI][0].light.setState(Light.STATE_ON);
			canvas.playSound(SoundManager.LIGHT3);
			canvas.showMessage("TAXI STAND LIT");
			break;
		case CAR:
			targets[RAMPS][0].light.setState(Light.STATE_ON);
			canvas.playSound(SoundManager.LIGHT2);
			canvas.showMessage("LEFT RAMP LIT");
			break;
		case NITE:
			nightLight.setState(Light.STATE_ON);
			nightLight.setTimer(3000);
			canvas.playSound(SoundManager.NIGHTSHIFT);
			canvas.showMessage("NIGHTSHIFT");
			break;
		case SPACE:
			multiplier++;
			canvas.playSound(SoundManager.MULTIPLIER);
			canvas.showMessage("MULTIPLIER " + multiplier + "X");
			break;
		case GAS:
			canvas.showMessage("FULL TANK +" + addScore(5000));
			break;
		}
	}

	/** The arrows at both ramps show the ramp score */
	private void showArrows() {
		// i % 3 < rampLevel shows the first rampLevel arrows of each ramp: level 1 shows 0 and 3,
		// level 2 adds 1 and 4, and level 3 or more shows all six.
		for (int i = 0; i < 6; i++) {
			targets[ARROWS][i].light.setEnabled(i % 3 < rampLevel);
		}
	}
}
