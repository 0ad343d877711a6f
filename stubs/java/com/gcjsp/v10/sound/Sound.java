package com.gcjsp.v10.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's own sound API (a device): a sound is the whole file read from the
 * game's resources.
 */
public class Sound {

	byte[] data;

	public Sound(String file) throws IOException {
		InputStream is = getClass().getResourceAsStream(file);
		if (is == null) throw new IOException("no sound " + file);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = is.read(buf)) > 0;) out.write(buf, 0, n);
		is.close();
		data = out.toByteArray();
	}
}
