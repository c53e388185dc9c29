import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * Plays the game's music through MMAPI. Tracks: 0 to 2 level music, 3 stage won, 4 stage lost,
 * 5 chase. mode 0 is sound on, 1 is off.
 */
public final class SoundPlayer {
    static int mode;
    private static Player player;

    public static void play(int track) {
        stop();
        if (mode != 0) {
            return;
        }
        try {
            InputStream in = "".getClass().getResourceAsStream("/sound/track" + track + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            // The level music loops; the short jingles play once.
            player.setLoopCount(track <= 2 || track == 5 ? -1 : 1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("sound error " + track);
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player = null;
        }
    }
}
