import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** Job 14 through SoundManager, and the track and player calls of the sound wrapper (job 15) */
public class SoundTest {

	static final int NO_DATA = 0, READY = 1, PLAYING = 2, PAUSED = 3;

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
		Emulator.call(sm, "playSound", 18);
		assertEquals(PLAYING, Emulator.call(tracks[0], "getState"));
		assertSame(((Object[]) Emulator.get(sm, "sounds"))[18], Emulator.get(Emulator.get(tracks[0], "st"), "sound"));
		assertEquals(READY, Emulator.call(tracks[1], "getState"));
		Emulator.call(sm, "playSound", 6);
		Emulator.waitFor(() -> Emulator.call(tracks[1], "getState").equals(READY), 1000);
		assertEquals(PLAYING, Emulator.call(tracks[0], "getState"));
	}

	@Test
	public void trackAndPlayerCallsReachTheStandIn() throws Exception {
		Emulator.start();
		Object player = Emulator.call(Emulator.gameClass("com.ixvoza.v10.sound.SoundPlayer"), "getPlayer");
		Object[] tracks = (Object[]) Emulator.get(Emulator.gameClass("SoundManager"), "tracks");
		Object t = tracks[2], master = tracks[3];
		assertEquals(2, Emulator.call(Emulator.call(player, "getTrack", 2), "getID"));
		assertEquals(4, Emulator.call(player, "getTrackCount"));
		Object sound = Emulator.gameClass("com.ixvoza.v10.sound.Sound").getConstructor(String.class).newInstance("/theme1.spf");
		Emulator.call(t, "setVolume", 40);
		Emulator.call(t, "setPanpot", -20);
		Emulator.call(t, "mute", true);
		Emulator.call(t, "setSubjectTo", master);
		assertEquals(40, Emulator.call(t, "getVolume"));
		assertEquals(-20, Emulator.call(t, "getPanpot"));
		assertEquals(true, Emulator.call(t, "isMute"));
		assertEquals(3, Emulator.call(Emulator.call(t, "getSyncMaster"), "getID"));
		int[] heard = {-1};
		Class<?> listener = Emulator.gameClass("com.ixvoza.v10.sound.SoundTrackListener");
		Emulator.call(t, "setEventListener", Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener},
				(proxy, method, args) -> heard[0] = (Integer) args[0]));
		Emulator.call(t, "setSound", sound);
		assertSame(sound, Emulator.call(t, "getSound"));
		assertEquals(READY, Emulator.call(t, "getState"));
		Emulator.call(t, "play", 2);
		Emulator.call(player, "pause");
		assertEquals(PAUSED, Emulator.call(t, "getState"));
		Thread.sleep(200);
		Emulator.call(player, "resume");
		assertEquals(PLAYING, Emulator.call(t, "getState"));
		Emulator.call(t, "pause");
		Emulator.call(t, "resume");
		Emulator.call(t, "stop");
		assertEquals(READY, Emulator.call(t, "getState"));
		Emulator.call(t, "play");
		Emulator.waitFor(() -> heard[0] == READY, 5000);
		assertEquals(READY, Emulator.call(t, "getState"));
		Emulator.call(player, "disposeTrack", t);
		assertEquals(NO_DATA, Emulator.call(t, "getState"));
		Emulator.call(t, "removeSound");
		try {
			Emulator.gameClass("com.ixvoza.v10.sound.Sound").getConstructor(String.class).newInstance("/none.spf");
			fail();
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause() instanceof java.io.IOException);
		}
	}
}
