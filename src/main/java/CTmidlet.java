/*
 * Creates the RaceCanvas on the first startApp and runs its loop on a new thread. When the loop
 * returns, the thread opens selectedEntry through platformRequest if a link was chosen, then ends
 * the MIDlet. destroyApp only sets the canvas exit flag, so shutdown still passes through run.
 * getMode fills entries from the More-Games-1 to 4 properties until ackMode is called, and reuses
 * them afterwards.
 */
import javax.microedition.midlet.MIDlet;

public final class CTmidlet extends MIDlet implements Runnable {

    // More games links from the .jad, and the one chosen in the menu
    static String[] entries = new String[4];
    static String selectedEntry;

    RaceCanvas canvas;
    boolean modeTaken;

    protected void startApp() {
        if(canvas == null) {
            canvas = new RaceCanvas(this);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if(canvas != null) {
            canvas.exitRequested = true;
        }
    }

    public void run() {
        canvas.runLoop();
        if(selectedEntry != null) {
            try {
                platformRequest(selectedEntry);
            } catch(Exception e) {
            }
        }

        notifyDestroyed();
    }

    // 2 when the .jad names more games links, 0 when it names none
    int getMode() {
        int mode = 0;
        for(int i = 0; i < entries.length; i++) {
            if(!modeTaken) {
                entries[i] = getAppProperty("More-Games-" + (i + 1));
            }

            if(entries[i] != null) {
                mode = 2;
            }
        }

        return mode;
    }

    void ackMode() {
        modeTaken = true;
    }
}
