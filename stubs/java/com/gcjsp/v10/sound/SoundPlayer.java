package com.gcjsp.v10.sound;

/**
 * Stand-in for the phone's own sound API (a device): one player with a fixed set of tracks.
 */
public class SoundPlayer {

	private static SoundPlayer player;
	private SoundTrack[] tracks = new SoundTrack[4];
	private boolean[] used = new boolean[tracks.length];

	private SoundPlayer() {
		for (int i = 0; i < tracks.length; i++) tracks[i] = new SoundTrack(i);
	}

	public static synchronized SoundPlayer getPlayer() {
		if (player == null) player = new SoundPlayer();
		return player;
	}

	public int getTrackCount() {
		return tracks.length;
	}

	/** Hands out a free track, or null when all are taken. */
	public synchronized SoundTrack getTrack() {
		for (int i = 0; i < tracks.length; i++) {
			if (!used[i]) {
				used[i] = true;
				return tracks[i];
			}
		}
		return null;
	}

	public SoundTrack getTrack(int id) {
		return tracks[id];
	}

	public synchronized void disposeTrack(SoundTrack track) {
		track.removeSound();
		used[track.getID()] = false;
	}

	public void disposePlayer() {
		for (int i = 0; i < tracks.length; i++) disposeTrack(tracks[i]);
	}

	public void kill() {
		disposePlayer();
	}

	public void pause() {
		for (int i = 0; i < tracks.length; i++) tracks[i].pause();
	}

	public void resume() {
		for (int i = 0; i < tracks.length; i++) tracks[i].resume();
	}
}
