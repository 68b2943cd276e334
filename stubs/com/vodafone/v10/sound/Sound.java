// Stand-in for the handset's Vodafone v10 device API (a device): not game code.
package com.vodafone.v10.sound;

import java.io.IOException;
import java.io.InputStream;

public class Sound {
    private final byte[] data;

    /** Loads the named resource from the class path, as the handset loads a sound file. */
    public Sound(String name) throws IOException {
        InputStream in = Sound.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        try {
            byte[] buf = new byte[in.available()];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            data = buf;
        } finally {
            in.close();
        }
    }
}
