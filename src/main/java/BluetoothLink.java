import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

// The two-player link over Bluetooth (JSR-82). Alone it is player 0. The host (player 0) offers a
// service and waits, the other phone finds it and joins as player 1; then each frame both phones
// send their keys and state row and wait for the other's, so both run the same game in lockstep
final class BluetoothLink implements Runnable {

    /**
     * 1 when alone, 2 once a frame has been exchanged.
     */
    int playerCount = 1;
    int localId;
    /**
     * One row of 4 ints per player. Row 0 holds the held keys.
     */
    int[][] playerStates;
    int[] remoteKeys;

    UUID service;
    boolean hosting;
    Thread worker;
    StreamConnectionNotifier server;
    StreamConnection connection;
    DataInputStream in;
    DataOutputStream out;
    boolean multiplayer;
    boolean lost;

    BluetoothLink(int maxPlayers, int gameId, int sessionId) {
        playerStates = new int[maxPlayers][4];
        remoteKeys = new int[maxPlayers];
        // Both phones must use the same game and session ids to find each other.
        service = new UUID(Integer.toHexString(gameId) + Integer.toHexString(sessionId), false);
    }

    boolean isAvailable() {
        try {
            // A phone without Bluetooth throws here, and that reads as unavailable.
            return LocalDevice.getLocalDevice() != null;
        } catch(Exception e) {
            return false;
        }
    }

    // 1 hosts, 2 joins; the connection is made on a thread while the waiting menu polls
    void start(int role) {
        // Clears any earlier link, so an old worker sees that it was replaced.
        close();
        hosting = role == 1;
        worker = new Thread(this);
        worker.start();
    }

    public void run() {
        Thread self = Thread.currentThread();
        try {
            StreamConnection opened;
            if(hosting) {
                server = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + service + ";name=PedrosaGP");
                // Blocks until a phone joins. close() closing the server ends the wait with an
                // exception.
                opened = server.acceptAndOpen();
            } else {
                String url = null;
                // Searches again until a service is found or this worker is replaced.
                while(url == null && worker == self) {
                    url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(service, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                }

                opened = (StreamConnection)Connector.open(url);
            }

            // A link opened after close() or a new start() is shut rather than kept.
            if(worker == self) {
                connection = opened;
                out = opened.openDataOutputStream();
                in = opened.openDataInputStream();
            } else {
                opened.close();
            }
        } catch(Exception e) {
            // A failure counts as lost only while this thread is still the worker, so close() does
            // not mark the link lost.
            lost = worker == self;
        }
    }

    boolean isMultiplayer() {
        return multiplayer;
    }

    boolean isLost() {
        return lost;
    }

    void close() {
        worker = null;
        try {
            // in set means out and connection are set too.
            if(in != null) {
                in.close();
                out.close();
                connection.close();
            }

            if(server != null) {
                server.close();
            }
        } catch(Exception e) {
        }

        in = null;
        server = null;
        multiplayer = false;
        lost = false;
        playerCount = 1;
        localId = 0;
        // Keeps the player count and clears every row.
        playerStates = new int[playerStates.length][4];
    }

    // Sends this frame's held keys, new keys and state row, and waits for the other phone's. Both
    // phones take the new keys of both (the race's pause and result screens); the host's drive the menus
    void pollInput() {
        RaceCanvas game = RaceCanvas.instance;
        if(in != null && !lost) {
            // The host is 0 and the joining phone 1, once connected.
            localId = hosting? 0 : 1;
        }

        int[] row = playerStates[localId];
        row[0] = game.keysDown;
        remoteKeys[localId] = game.keysJustPressed;
        // Alone, only the own row and keys are updated.
        if(in == null || lost) {
            return;
        }

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream message = new DataOutputStream(bytes);
            message.writeInt(game.keysJustPressed);
            for(int i = 0; i < 4; i++) {
                message.writeInt(row[i]);
            }

            out.write(bytes.toByteArray());
            out.flush();
            // Each side writes its 20 bytes before it reads, so the two phones do not wait on each
            // other. The read blocks until the peer's frame arrives.
            byte[] received = new byte[20];
            in.readFully(received);
            DataInputStream peer = new DataInputStream(new ByteArrayInputStream(received));
            remoteKeys[1 - localId] = peer.readInt();
            for(int i = 0; i < 4; i++) {
                playerStates[1 - localId][i] = peer.readInt();
            }

            // Both phones act on both players' new keys.
            game.keysJustPressed |= remoteKeys[1 - localId];
            playerCount = 2;
            multiplayer = true;
        } catch(Exception e) {
            // Once lost, later calls return early and the game runs alone.
            lost = true;
            multiplayer = false;
        }
    }

    // pollInput carries the state rows with the keys, so that both phones see a change on the same
    // frame: nothing is left for the end of a frame or a change of the race's state
    void update() {
    }

    void sync() {
    }
}
