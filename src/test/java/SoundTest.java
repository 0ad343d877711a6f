/*
 * Plays sounds through the game's SoundManager and checks which of its first two tracks play, stop
 * or finish.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The game's sounds through SoundManager and the sound wrapper */
public class SoundTest {

	static final int READY = 1, PLAYING = 2;

	@Test
	public void soundsPlayForTheirLengthAndExclusiveOnesStopTheOthers() throws Exception {
		Emulator.start();
		Emulator.level();
		Class<?> sm = Emulator.gameClass("SoundManager");
		Object[] tracks = (Object[]) Emulator.get(sm, "tracks");
		Emulator.call(sm, "stopSounds");
		Emulator.call(sm, "playSound", 0);
		Emulator.call(sm, "playSound", 5);
		assertEquals(PLAYING, Emulator.call(tracks[0], "getState"));
		assertEquals(PLAYING, Emulator.call(tracks[1], "getState"));
		// Sound 18 takes track 0 and sets track 1 back to READY.
		Emulator.call(sm, "playSound", 18);
		assertEquals(PLAYING, Emulator.call(tracks[0], "getState"));
		assertSame(((Object[]) Emulator.get(sm, "sounds"))[18], Emulator.get(Emulator.get(tracks[0], "st"), "sound"));
		assertEquals(READY, Emulator.call(tracks[1], "getState"));
		Emulator.call(sm, "playSound", 6);
		// Track 1 finishes on the stub's timer, one millisecond per byte, so sound 6 must be under
		// about 1000 bytes long.
		Emulator.waitFor(() -> Emulator.call(tracks[1], "getState").equals(READY), 1000);
		assertEquals(PLAYING, Emulator.call(tracks[0], "getState"));
	}
}
