package com.gcjsp.v10.sound;

/**
 * Stand-in for the phone's own sound API (a device): hears a track's events.
 */
public interface SoundTrackListener {

	public void eventOccurred(int event);
}
