import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One tune, /NAME.mid. Without a sound device it stays silent and the game goes on.
 */
public final class MusicTrack {

    private Player player;

    public MusicTrack(String name) {
        try {
            // Any failure leaves player null, and then play and stop do nothing.
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name + ".mid"), "audio/midi");
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    /**
     * Plays; loops -1 repeats for ever.
     */
    public void play(int loops) {
        if(player == null) {
            return;
        }

        try {
            // A started player rejects setLoopCount. The catch then skips start, so playing a
            // running track changes nothing.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    /**
     * Stops and rewinds, so the next play starts from the beginning.
     */
    public void stop() {
        if(player == null) {
            return;
        }

        try {
            player.stop();
            player.setMediaTime(0);
        } catch (Exception e) {
        }
    }

    public void close() {
        if(player != null) {
            player.close();
            // Clearing player makes a second close harmless and turns play and stop into no-ops.
            player = null;
        }
    }
}
