/*
 * Fakes playback with one shared Timer. play schedules a task lasting the sound's byte length
 * times pulse in milliseconds, and pause saves the time left for resume. finish ignores any task
 * that stop, pause or a newer play has already replaced.
 */
package com.gcjsp.v10.sound;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the phone's own sound API (a device). No audio plays here: a play lasts one
 * millisecond a byte of the sound's file, then the track is READY again and its listener hears it.
 */
public class SoundTrack {

	public static final int NO_DATA = 0;
	public static final int READY = 1;
	public static final int PLAYING = 2;
	public static final int PAUSED = 3;

	private static Timer timer = new Timer();

	private int id, state = NO_DATA, volume = 100, panpot = 0;
	private boolean muted;
	private Sound sound;
	private SoundTrack master;
	private SoundTrackListener listener;
	private TimerTask end;
	private long endTime, remaining;

	SoundTrack(int id) {
		this.id = id;
	}

	public synchronized void setSound(Sound s) {
		stop();
		sound = s;
		state = READY;
	}

	public Sound getSound() {
		return sound;
	}

	public synchronized void removeSound() {
		stop();
		sound = null;
		state = NO_DATA;
	}

	public void play() {
		play(1);
	}

	public synchronized void play(int pulse) {
		if (sound == null) return;
		stop();
		start((long) sound.data.length * pulse);
	}

	private void start(long length) {
		state = PLAYING;
		endTime = System.currentTimeMillis() + length;
		end = new TimerTask() {
			public void run() {
				finish(this);
			}
		};
		timer.schedule(end, length);
	}

	private void finish(TimerTask task) {
		SoundTrackListener l;
		synchronized (this) {
			if (task != end) return;
			end = null;
			state = READY;
			l = listener;
		}
		if (l != null) l.eventOccurred(READY);
	}

	public synchronized void stop() {
		if (end != null) end.cancel();
		end = null;
		if (state == PLAYING || state == PAUSED) state = READY;
	}

	public synchronized void pause() {
		if (state != PLAYING) return;
		end.cancel();
		end = null;
		remaining = Math.max(0, endTime - System.currentTimeMillis());
		state = PAUSED;
	}

	public synchronized void resume() {
		if (state == PAUSED) start(remaining);
	}

	public void mute(boolean mute) {
		muted = mute;
	}

	public boolean isMute() {
		return muted;
	}

	public synchronized int getState() {
		return state;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getVolume() {
		return volume;
	}

	public void setPanpot(int panpot) {
		this.panpot = panpot;
	}

	public int getPanpot() {
		return panpot;
	}

	public void setSubjectTo(SoundTrack master) {
		this.master = master;
	}

	public SoundTrack getSyncMaster() {
		return master;
	}

	public int getID() {
		return id;
	}

	public void setEventListener(SoundTrackListener listener) {
		this.listener = listener;
	}
}
