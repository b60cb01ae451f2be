/*
 * Wraps one MMAPI Player: load closes any earlier player and builds a new one from a jar resource,
 * then play, stop and setLevel act on it and close releases it. If creating or realizing the
 * player throws, player stays null and every later call does nothing to the sound. The playing
 * flag follows play and stop whether or not a player exists.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// One tune from the jar; silent when the file is missing or the host can't play it.
public class MusicPlayer {

    public boolean looping;
    public boolean playing;
    private Player player;

    public void load(String file) {
        close();
        try {
            // A file name ending in .mid is played as MIDI; any other name is handed over as AMR.
            player = Manager.createPlayer(MusicPlayer.class.getResourceAsStream("/" + file),
                    file.endsWith(".mid") ? "audio/midi" : "audio/amr");
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public void setLevel(int level) {
        if (player != null && player.getControl("VolumeControl") != null) {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
        }
    }

    public void play() {
        playing = true;
        if (player == null) {
            return;
        }
        try {
            // A loop count of -1 repeats without end and 1 plays once, so looping must be set
            // before play is called.
            player.setLoopCount(looping ? -1 : 1);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        playing = false;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public void close() {
        stop();
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
