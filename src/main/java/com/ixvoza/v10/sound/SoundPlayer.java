package com.ixvoza.v10.sound;

public class SoundPlayer {
	
	
	/** das eigentliche SoundPlayer Objekt */
	private com.gcjsp.v10.sound.SoundPlayer sp;
	
	
	/** Konstruktor nicht öffentlich zugreifbar. stattdessen muss getPlayer() benutzt werden */
	private SoundPlayer() {
		sp = com.gcjsp.v10.sound.SoundPlayer.getPlayer();
	}
	
	/** liefert einen neuen Player
	 * @return ein SoundPlayer, der den Standard Player kapselt
	 */
	
	public static SoundPlayer getPlayer() {
		
		
		// Each call builds a new wrapper around the player returned by the underlying getPlayer.
		return new SoundPlayer();
	}
	
	/** Liefert einen SoundTrack des Players. Danach kann ein
	 * Sound Objekt zugewiesen, gestartet, etc. werden.
	 * @return der neue SoundTrack
	 */
	public SoundTrack getTrack(){
		
		
		// Each call returns a new wrapper; compare tracks by getID rather than by reference.
		return new SoundTrack(sp.getTrack());
	}
	
	/**
	 * Liefert einen SoundTrack zur übergebenen ID.
	 * 
	 * @param deviceID die ID des Tracks
	 * @return der SoundTrack
	 */
	public SoundTrack getTrack(int deviceID){
		
		
		return new SoundTrack(sp.getTrack(deviceID));
	}
	
	public int getTrackCount(){
		
		return sp.getTrackCount();
	}

	
	/** Gibt den SoundPlayer wieder frei.*/
	public void disposePlayer(){
		
		sp.disposePlayer();
	}
	
	
	/** Gibt den übergebenen Track wieder frei. 
	 * @param td der zu entfernenden SoundTrack
	 */
	public void disposeTrack(SoundTrack td)	{
		
		// Passes the wrapped track, so td must come from this wrapper layer.
		sp.disposeTrack(td.st);
	}
	
	/**
	 * Beendet den Player.
	 */
	public void kill() {
		
		sp.kill();
	}
	
	
	/** Pausiert alle SoundTracks. Rückgängig mit resume()
	 */
	public void pause() {
		
		sp.pause();
	}
	
	/** Setzt alle SoundTracks fort, die zuvor pausiert wurden. 
	 */
	public void resume() {
		
		sp.resume();
	}
	
	
}
