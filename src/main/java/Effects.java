import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Sound effects. The game ships no sound files, so each sound number plays a tone of its own
 * through the MIDP media Manager.
 */
public final class Effects {

    public boolean enabled = true;
    public final Tones output = new Tones();

    public static final class Tones {
        public final void play(int sound, int loops) {
            try {
                Manager.playTone(60 + sound * 4, 120 * loops, 80);
            } catch (MediaException e) {
                // no tone on this device
            }
        }
    }
}
