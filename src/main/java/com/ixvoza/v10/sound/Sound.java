package com.ixvoza.v10.sound;

import java.io.IOException;

public class Sound extends com.gcjsp.v10.sound.Sound {
	
	/** Erzeugt ein Sound Objekt, welches anschließend einem SoundTrack zugewiesen werden kann. 
	 * Die Sounddaten werden in SPF format geladen.
	 * 
	 * @param s der FileName (inkl. vollem pfad innerhalb der JAR) der SPF Datei
	 * @throws IOException Fehler beim einlesen der SPF Datei (z.B. nicht vorhanden)
	 */
	
	public Sound(String s) throws IOException {
		// The file is read here, so a missing file fails at construction.
		super(s);
	}

}
