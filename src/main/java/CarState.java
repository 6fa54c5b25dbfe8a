import javax.microedition.lcdui.Graphics;

// One motorbike of the race, and the race itself; the riding comes with "The race" issue
final class CarState {

    static byte count;
    static byte[] order = new byte[6];
    static byte[] standings = new byte[6];
    static int finishTimer;
    static int speedDivisor;
    static int startTicks;

    byte status;
    int speed;
    int maxSpeed;
    byte lap;
    int currentTime;
    int finalTime;
    int totalTime;
    int bestLapTime;
    byte finished;
    byte rank;
    short points;
    byte wins;
    short heading;
    short viewHeading;
    int posX;
    int posY;
    int segment;
    short screenX;
    short screenY;
    int drift;

    static void sortOrder(byte live) {
    }

    static void updateAll() {
    }

    static void sortStandings() {
    }

    static void drawTrackObjects(Graphics g) {
    }

    void setup(short x, short y, byte carId, byte startHeading, byte gridSlot) {
    }

    void step() {
    }

    void prepareDraw() {
    }

    void draw() {
    }
}
