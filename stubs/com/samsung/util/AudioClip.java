/*
 * Stand-in for Samsung's AudioClip, which no registry serves, in place of the phone's sound
 * hardware: it reads the clip's resource as the phone does and keeps whether it plays, but makes
 * no sound.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    private boolean playing;

    public AudioClip(int format, String file) throws IOException {
        InputStream stream = AudioClip.class.getResourceAsStream(file);
        if (stream == null) {
            throw new IOException(file);
        }
        stream.close();
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
