// The two-player link; until the "Two players" issue it only plays alone, as player 0
final class BluetoothLink {

    int playerCount = 1;
    int localId;
    int[][] playerStates;
    int[] remoteKeys;

    BluetoothLink(int maxPlayers, int gameId, int sessionId) {
        playerStates = new int[maxPlayers][4];
        remoteKeys = new int[maxPlayers];
    }

    boolean isAvailable() {
        return false;
    }

    void start(int role) {
    }

    boolean isMultiplayer() {
        return false;
    }

    boolean isLost() {
        return false;
    }

    void close() {
    }

    void pollInput() {
    }

    void update() {
    }

    void sync() {
    }
}
