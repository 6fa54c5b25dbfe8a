import javax.microedition.media.Player;

// The game's music; it plays nothing until the tunes come with the "Music" issue
final class AudioPlayer {

    Player player;

    void init() {
    }

    void start() {
    }

    void update() {
    }
}
