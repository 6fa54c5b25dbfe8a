import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's music, run by RaceCanvas's soundCommand / soundTune: 2 idle, 3 play tune soundTune, 4 pause, 5 stop
final class AudioPlayer {

    // Tunes: 0 intro, 1 menu, 2 result and message jingle, 3 race start
    String[] tuneFileNames = new String[] {"/13", "/14", "/15", "/18"};
    RaceCanvas game;
    Player player;

    void init() {
        // Runs after RaceCanvas.instance is set.
        game = RaceCanvas.instance;
    }

    void start() {
        game.soundCommand = 2;
    }

    // Called by the game loop each frame, and at once on pause (hideNotify) and stop
    synchronized void update() {
        int state = game.soundCommand;
        if(state == 2) {
            return;
        }

        // Reset first so that each command runs once.
        game.soundCommand = 2;
        try {
            if(player != null) {
                // Pause keeps the player for a later resume.
                if(state == 4) {
                    player.stop();
                    return;
                }

                // Any other command closes the current tune before anything new starts.
                player.close();
                player = null;
            }

            // Plays only while the sound slot, saveData[4], is on.
            if(state == 3 && game.saveData[4] != 0) {
                player = Manager.createPlayer(getClass().getResourceAsStream(tuneFileNames[game.soundTune]), "audio/midi");
                if(game.soundTune == 1) {
                    // The menu tune loops until another command arrives.
                    player.setLoopCount(-1);
                }

                player.start();
            }
        } catch(Exception e) {
        }
    }
}
