package com.ixvoza.v10.sound;

public class SoundTrack {
	
	/**
	 * getState passes the underlying value through unchanged, so these numbers must match the
	 * underlying track's state codes.
	 */
	public static final int NO_DATA = 0;
	public static final int READY = 1;
	public static final int PLAYING = 2;
	public static final int PAUSED = 3;
	
	/**
	 * Public so SoundPlayer.disposeTrack and setSubjectTo can reach the wrapped track.
	 */
	public com.gcjsp.v10.sound.SoundTrack st;
	
	public SoundTrack(com.gcjsp.v10.sound.SoundTrack st) {
		this.st = st;
	}
	
	/** Weist diesem SoundTrack ein Sound Objekt zu.
	 *
	 * @param s das Sound Objekt
	 */
	public void setSound(Sound s) {
		
		st.setSound(s);
	}
	
	/**
	 * Liefert das zugewiesene Sound Objekt.
	 * 
	 *@return
	 * das zugewiesen Sound Objekt
	 */
	
	public Sound getSound(){
		
		// The cast holds while the sound was assigned through setSound, which accepts only this
		// subclass.
		return (Sound) st.getSound();
	}
	
	
	/** Gibt das zugewiesene Sound Objekt wieder frei.	
	 */
	public void removeSound(){
		
		st.removeSound();
	}
	
	/**
	 * Startet das zugewiesene Sound Objekt.
	 */
	public void play(){
		st.play();
	}
	
	/**
	 * Startet das zugewiesene Sound Objekt puls mal. 
	 * 
	 *@param pulse Anzahl der Wiederholungen.
	 */
	public void play(int pulse){
		
		st.play(pulse);
	}
	
	
	/**
	 * Stoppt das Sound Objekt.
	 */
	public void stop(){
		st.stop();
	}
	
	/**
	 * Pausiert das Sound Objekt.
	 */
	public void pause(){
		st.pause();
	}
	
	/**
	 * Setzt das Sound Objekt an dem durch pause() definierten Punkt fort
	 */
	public void resume(){
		st.resume();
	}

	/** mutet einen SoundTrack.
	 * 
	 * @param mute true to mute, false to unmute
	 */
	
	public void mute(boolean mute){
		
		st.mute(mute);
	}
	
	/** Liefert den Status eines SoundTracks.
	 * 
	 * @return der Status des Sound Tracks, z.B. SoundTrack::NO_DATA
	 */
	
public int getState(){
		
		return st.getState();
	}
/**
 * Setzt den Volume Faktor für einen SoundTrack.
 * 
 *@param volume der Volume Faktor
 */
	public void setVolume(int volume){
		
		st.setVolume(volume);
	}
	
	/**
	 * Liefert den derzeitigen  Volume Faktor für einen SoundTrack.
	 * 
	 * @return der derzeitige Volume Faktor
	 */
	
	public int getVolume(){
		
		return st.getVolume();
	}
	
	/**
	 * Setzt den Panpot Faktor für einen SoundTrack.
	 * 
	 *@param panpot der Panpot Faktor
	 */
	public void setPanpot(int panpot){
		
		st.setPanpot(panpot);
	}
	
	/**
	 * Liefert den derzeitigen  Panpot Faktor für einen SoundTrack.
	 * 
	 * @return der derzeitige Panpot Faktor
	 */
	
	public int getPanpot(){
		
		return st.getPanpot();
	}
	
	/** Synchronisiert einen Sound Track mit einem anderen
	 * 
	 *@param st der Master SoundTrack
	 */
	public void setSubjectTo(SoundTrack st){
		
		this.st.setSubjectTo(st.st);
	}
	
	
	/** liefert den SyncMaster, mit dem ein gegebener SoundTrack synchronisiert worden ist.	
	 * @return der Master SoundTrack, auf den ein gegebener SoundTrack synchronisiert worden ist.    
	 */
	public SoundTrack getSyncMaster(){
		
		// Returns a new wrapper on every call.
		return new SoundTrack(st.getSyncMaster());
	}
	
	/** Returns the ID of SoundTrack Object. 
	 * @return the ID of SoundTrack Object
	 */
	public int getID(){
	
		return st.getID();
	}
	
	/** sets the EventListener for this SoundTrack.
	 * @param lis the Listener
	 */
	public void setEventListener(SoundTrackListener lis){
		st.setEventListener(lis);
	}
	
	/** returns true, if SoundTrack is mute. otherwise false.
	 * @return true for muted.
	 */
	
	public boolean isMute(){
		
		return st.isMute();
	}
	

}
