/*
 * Keeps a set of Samsung AudioClip objects loaded from '.mmf' resources and plays at most one of
 * them at a time. load replaces the whole set, and play stops the current clip before starting
 * another. Nothing sounds until setEnabled(true), and release stops playback and drops every clip.
 */
import com.samsung.util.AudioClip;

public final class SoundManager {
    private static AudioClip[] clips;
    private static AudioClip current;
    private static boolean looping = false;
    private static boolean soundEnabled = false;

    /**
     * Each clip is built from '/name.mmf' with format hint 1; a clip that fails to load leaves a
     * null slot, which play skips. A half-frame pause before and after each clip spaces out the
     * loading.
     */
    public static void load(String[] trackNames) {
        clearClips();
        clips = new AudioClip[trackNames.length];
        int[] formatHint = new int[]{1};
        String[] extensionHint = new String[]{".mmf"};
        GameUtils.sleepMillis(GameUtils.frameTime >> 1);

        for(int clipIndex = 0; clipIndex < trackNames.length; ++clipIndex) {
            try {
                clips[clipIndex] = new AudioClip(formatHint[0], String.valueOf(new StringBuffer().append("/").append(trackNames[clipIndex]).append(extensionHint[0])));
            } catch (Exception ignored) {
                ;
            }

            GameUtils.sleepMillis(GameUtils.frameTime >> 1);
        }

    }

    /**
     * Does nothing when sound is disabled, the index is past the end or the slot is empty; if
     * starting fails, current is cleared so stop has nothing to stop.
     */
    public static void play(int clipIndex, boolean loopPlayback) {
        if (soundEnabled && clips != null && clips.length > clipIndex && clips[clipIndex] != null) {
            stop();

            try {
                looping = loopPlayback;
                current = clips[clipIndex];
                current.play(looping ? 0 : 1, 5);
            } catch (Exception e) {
                current = null;
                looping = false;
            }

        }
    }

    public static void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Exception ignored) {
                ;
            }

            current = null;
        }

    }

    public static void release() {
        stop();
        clearClips();
        System.gc();
    }

    private static void clearClips() {
        stop();
        if (clips != null) {
            for(int i = 0; i < clips.length; ++i) {
                clips[i] = null;
            }
        }

        clips = null;
        System.gc();
    }

    /**
     * Disabling also stops whatever is playing; enabling does not resume it.
     */
    public static void setEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!soundEnabled) {
            stop();
        }

    }

    public static boolean isEnabled() {
        return soundEnabled;
    }
}
