/*
 * Listener type for SoundTrack.setEventListener, which hands it unchanged to the wrapped platform
 * track.
 */
package com.ixvoza.v10.sound;

public interface SoundTrackListener extends com.gcjsp.v10.sound.SoundTrackListener {
	
	public void eventOccurred(int event);

}
