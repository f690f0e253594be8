/*
 * Plays short Nokia sounds, each looked up by the index at which it was loaded. loadSounds reads
 * each name plus the ".nokia" suffix through ResourceLoader and keeps one Sound per name in a
 * Vector. playSound stops whatever is current, applies the stored volume, and plays the chosen
 * entry. loadSounds must run before playSound, which reads the Vector's size.
 */
package game.ui;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

import game.engine.ResourceLoader;

public class SoundPlayer {
    private static final String SOUND_EXTENSION = ".nokia";
    private Vector sounds;
    private Sound current;
    /**
     * Either a percentage from 0 to 100 or -1, meaning the gain is left untouched.
     */
    private int volume;
    private boolean enabled;

    public SoundPlayer() {
        this.volume = -1;
        this.enabled = true;
    }

    public void loadSounds(final String[] names) {
        this.sounds = new Vector();
        for (int i = 0; i < names.length; ++i) {
            this.current = null;
            final byte[] sfx = ResourceLoader.load(names[i] + SOUND_EXTENSION);
            try {
                this.current = new Sound(sfx, 1);
            }
            catch (Exception ex) {}
            // Added even when null, so indices stay aligned with the names array.
            this.sounds.addElement(this.current);
        }
    }

    public void playSound(final int soundId, int loopCount, final boolean stopCurrent) {
        // Returns silently when disabled or when the id is out of range.
        if (!this.isEnabled() || soundId < 0 || soundId >= this.sounds.size()) {
            return;
        }
        if (stopCurrent) {
            this.stopCurrent();
        }
        if (this.sounds.elementAt(soundId) != null) {
            try {
                this.stopCurrent();
                // A null entry from a failed load is skipped above; exceptions here are swallowed
                // and the call plays nothing.
                this.current = (Sound) this.sounds.elementAt(soundId);
                if (this.volume != -1) {
                    // Scales the percentage to a 0–255 gain: 50 gives 50 * 255 / 100 = 127.
                    this.current.setGain(this.volume * 255 / 100);
                }
                // Negative loop counts are clamped to 0.
                if (loopCount <= 0) {
                    loopCount = 0;
                }
                this.current.play(loopCount);
            }
            catch (Exception ex) {}
        }
    }

    public void stopCurrent() {
        if (this.current != null) {
            this.current.stop();
        }
    }

    /**
     * Does the same thing as stopCurrent.
     */
    public void stopSounds() {
        if (this.current != null) {
            this.current.stop();
        }
    }

    public void resumeSound() {
        if (this.current != null) {
            this.current.resume();
        }
    }

    public void setVolume(final int volume) {
        int vol = volume;
        // Any value outside 0 to 100 becomes -1, so later plays stop changing the gain.
        if (volume < 0 || volume > 100) {
            vol = -1;
        }
        this.volume = vol;
    }

    public int getVolume() {
        return this.volume;
    }

    public boolean isPlaying() {
        if (this.current != null && this.current.getState() == Sound.SOUND_PLAYING) {
            return true;
        }
        return false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        // Disabling also stops the sound that is playing.
        if (!this.enabled) {
            this.stopCurrent();
        }
    }

    public void play(final int soundId) {
        // Plays the sound with a loop count of 1, stopping any current sound first.
        this.playSound(soundId, 1, true);
    }
}
