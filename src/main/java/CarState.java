/*
 * Moves each motorbike through one race frame by frame, and keeps the shared race order and the
 * championship standings in its static fields. Per frame, step() turns keys into heading and
 * speed; the keys come from this phone, from the linked phone, or from ride(). It then moves the
 * bike in 16.16 coordinates and stops it at fence tiles. followPath() then snaps progress to the
 * nearest path step and calls completeLap() when the bike crosses the line. updateAll() pushes
 * overlapping bikes apart, and sortOrder() and sortStandings() rank them. setup() must run before
 * step(), and all track data (path, tiles, trig tables) is read from RaceCanvas statics.
 */
import javax.microedition.lcdui.Graphics;

// One motorbike of the race, and the race itself. Headings turn 320 to a circle: 0 left, 80 down,
// 160 right, 240 up; positions are 16.16 world units, speeds 256 a world unit a frame
final class CarState {

    /**
     * Milliseconds added to the running lap time on each frame until the bike finishes.
     */
    static final int FRAME_MS = 83;
    /**
     * Steps per Bezier segment; pathAt reads four weights a step, so the weight table needs STEPS
     * * 4 entries.
     */
    static final int STEPS = 20;
    /**
     * Starting best lap: a first completed lap below it replaces it in completeLap.
     */
    static final int NO_TIME = 268435455;
    /**
     * Heading units one turn key adds or removes per frame, out of 320.
     */
    static final int TURN = 6;
    /**
     * Lowest speed of a moving bike: the throttle from rest jumps straight to it, and anything
     * slower drops to 0.
     */
    static final int MOVING = 1024;
    static final int BIKE_SPRITES = 36;
    /**
     * Surface code that blocks movement in step().
     */
    static final int FENCE = 3;

    /**
     * Number of bikes in RaceCanvas.cars that take part; the loops here use indices 0 to count -
     * 1.
     */
    static byte count;
    /**
     * Car indices in race order, rewritten by sortOrder.
     */
    static byte[] order = new byte[6];
    /**
     * Car indices by points, highest first, rewritten by sortStandings.
     */
    static byte[] standings = new byte[6];
    /**
     * Set to 70 once, by the first qualifying finish, and only while it is 0.
     */
    static int finishTimer;
    /**
     * Divides the catch-up bonus in step(), so a larger value gives the bikes behind less extra
     * speed.
     */
    static int speedDivisor;
    /**
     * RaceCanvas.tick value before which step() does nothing, not even run the clock.
     */
    static int startTicks;

    // 0 ridden by its rider, 1 finished and ridden on by the game
    byte status;
    int speed;
    int maxSpeed;
    /**
     * 0 until the bike first crosses the line; completeLap finishes the bike once this exceeds the
     * race's lap count.
     */
    byte lap;
    int currentTime;
    int finalTime;
    /**
     * Sum of the lap times since the first crossing, which is what finished bikes are ranked by.
     */
    int totalTime;
    int bestLapTime;
    /**
     * 0 while racing, 1 once finished; isAhead ranks finished bikes first.
     */
    byte finished;
    /**
     * Place written by sortOrder(0); setup starts it at the grid slot.
     */
    byte rank;
    short points;
    byte wins;
    short heading;
    short viewHeading;
    /**
     * 16.16 world x; step() wraps it to 26 bits, i.e. 0 to 1023 world units.
     */
    int posX;
    int posY;
    /**
     * progress / STEPS, the segment whose end point the corner warning and ride() read.
     */
    int segment;
    short screenX;
    short screenY;
    /**
     * speed >> 6, set only for the bike ridden on this phone.
     */
    int drift;

    byte carId;
    // Steps along the path from the start line, STEPS a segment
    int progress;
    boolean halfway;
    // The rider's line beside the path, in world units
    int lane;
    /**
     * Tile code from surfaceAt, 0 to 31; it indexes the penalty and mark colour tables.
     */
    int surface;
    /**
     * Whether this frame leaves a tyre mark.
     */
    boolean marking;
    int sprite;
    int manipulation;

    /**
     * Index of the bike ridden on this phone: the link's local id while linked, else 0.
     */
    static int localCar() {
        return RaceCanvas.instance.linkActive? RaceCanvas.instance.link.localId : 0;
    }

    /**
     * Path length in steps, the modulus progress wraps at; for example 9 points give 8 segments,
     * so 160 steps.
     */
    static int pathSteps() {
        return (RaceCanvas.trackPointCount - 1) * STEPS;
    }

    // World x (axis 0) or y (axis 1) of a step on the path's Bezier segments
    static int pathAt(int step, int axis) {
        // Each point takes four ints in pathPoints (x, y and two values read by ride and
        // warnOfCorners), so step 45 starts at point index 8, the third point, with weight row 20.
        int point = step / STEPS * 4;
        int weight = step % STEPS * 4;
        int[] weights = RaceCanvas.bezierTable;
        // The cubic Bezier blend of start point, two control points and end point, with the sum
        // shifted down 14 bits; step must be below pathSteps() so that point + 4 exists.
        return weights[weight] * RaceCanvas.pathPoints[point + axis] + weights[weight + 1] * RaceCanvas.pathControls[point + axis]
                + weights[weight + 2] * RaceCanvas.pathControls[point + 2 + axis] + weights[weight + 3] * RaceCanvas.pathPoints[point + 4 + axis] >> 14;
    }

    /**
     * Maps a direction to a heading of 0 to 319 using the ratio table for the shallower axis; a
     * zero vector gives 0.
     */
    static int headingOf(int dx, int dy) {
        int across = dx < 0? -dx : dx;
        int down = dy < 0? -dy : dy;
        if(across == 0 && down == 0) {
            return 0;
        }

        // The index is the smaller axis over the larger, scaled to 0 to 128; a steep vector is
        // measured from 80 (down) back toward the horizontal instead.
        int angle = across >= down? RaceCanvas.trigBytes[down * 128 / across] : 80 - RaceCanvas.trigBytes[across * 128 / down];
        if(dx <= 0) {
            // Left half: the angle is measured from left toward down, and upward vectors mirror it
            // to 320 - angle, with % 320 turning 320 into 0.
            return dy >= 0? angle : (320 - angle) % 320;
        }

        // Right half: mirrored about 160 (right), below for down and above for up.
        return dy >= 0? 160 - angle : 160 + angle;
    }

    /**
     * Squared distance in world units from the bike to a path step; it is only compared, so no
     * square root is needed.
     */
    int distanceTo(int step) {
        int dx = pathAt(step, 0) - (posX >> 16);
        int dy = pathAt(step, 1) - (posY >> 16);
        return dx * dx + dy * dy;
    }

    static int surfaceAt(int x, int y) {
        // The map is 16 blocks of 64 world units a row; for example x 100, y 70 picks block entry
        // 17.
        int block = RaceCanvas.tileMap[(y >> 6) * 16 + (x >> 6)] & 255;
        // Each block holds 8 by 8 cells of 8 units; x 100, y 70 gives cell row 0, column 4, and
        // the low 5 bits are the surface code.
        return RaceCanvas.tileIndexMap[block * 64 + (y >> 3 & 7) * 8 + (x >> 3 & 7)] & 31;
    }

    // Race order: finished riders by time, then the others by the distance they covered
    static void sortOrder(byte live) {
        // Insertion sort on the previous order, which is nearly sorted from frame to frame;
        // isAhead is strict, so tied bikes keep their places.
        for(int i = 1; i < count; i++) {
            byte car = order[i];
            int j = i;
            while(j > 0 && RaceCanvas.cars[car].isAhead(RaceCanvas.cars[order[j - 1]])) {
                order[j] = order[j - 1];
                j--;
            }

            order[j] = car;
        }

        // A live value of 0 also stores each place in rank.
        if(live == 0) {
            for(int i = 0; i < count; i++) {
                RaceCanvas.cars[order[i]].rank = (byte)i;
            }
        }
    }

    boolean isAhead(CarState other) {
        if(finished != other.finished) {
            return finished > other.finished;
        }

        if(finished != 0) {
            return totalTime < other.totalTime;
        }

        // Distance covered in steps: with 160 steps a lap, lap 2 at step 10 (330) is ahead of lap
        // 1 at step 150 (310).
        return lap * pathSteps() + progress > other.lap * pathSteps() + other.progress;
    }

    // Bikes that touch push each other apart, and the one behind loses speed
    static void updateAll() {
        if(RaceCanvas.raceMode == 2 && RaceCanvas.subMode == 1) {
            // Qualifying: each rides alone against the clock
            return;
        }

        for(int i = 0; i < count; i++) {
            for(int j = i + 1; j < count; j++) {
                CarState first = RaceCanvas.cars[i];
                CarState second = RaceCanvas.cars[j];
                // Differences in 8.8 world units, so 10 << 8 is a touch distance of 10 world
                // units.
                int dx = (second.posX - first.posX) >> 8;
                int dy = (second.posY - first.posY) >> 8;
                // A cheap box test first, so the square root runs only for nearby pairs.
                if(Math.abs(dx) >= 10 << 8 || Math.abs(dy) >= 10 << 8) {
                    continue;
                }

                int distance = (int)Math.sqrt(dx * dx + dy * dy);
                if(distance >= 10 << 8) {
                    continue;
                }

                // Bikes at the same point are pushed apart along x, and the division below never
                // sees zero.
                if(distance == 0) {
                    dx = distance = 1;
                }

                // Each bike moves half the overlap: at a distance of 1536 (6 units), each moves
                // 512 (2 units), leaving them 10 units apart.
                int push = ((10 << 8) - distance) / 2;
                // dx * push / distance is the 8.8 push along the unit direction, and << 8 turns it
                // back into 16.16.
                first.posX -= (dx * push / distance) << 8;
                first.posY -= (dy * push / distance) << 8;
                second.posX += (dx * push / distance) << 8;
                second.posY += (dy * push / distance) << 8;
                CarState behind = first.isAhead(second)? second : first;
                // The bike behind loses a quarter of its speed.
                behind.speed -= behind.speed >> 2;
                if(i == localCar() || j == localCar()) {
                    RaceCanvas.instance.vibrate(100);
                }
            }
        }
    }

    static void sortStandings() {
        // Always ranks six bikes, whatever count is; tied points keep the lower index first.
        for(byte i = 0; i < 6; i++) {
            standings[i] = i;
        }

        for(int i = 1; i < 6; i++) {
            byte car = standings[i];
            int j = i;
            while(j > 0 && RaceCanvas.cars[car].points > RaceCanvas.cars[standings[j - 1]].points) {
                standings[j] = standings[j - 1];
                j--;
            }

            standings[j] = car;
        }
    }

    // Tyre marks: drawn into the track view, they stay until the view is drawn again
    static void drawTrackObjects(Graphics g) {
        for(int i = 0; i < count; i++) {
            CarState car = RaceCanvas.cars[i];
            if(car.marking) {
                g.setColor(RaceCanvas.markColors[car.surface]);
                // A 2 by 2 dot at the bike's draw offset, coloured by the surface under it.
                g.fillRect(car.screenX + 7, car.screenY + 32, 2, 2);
            }
        }
    }

    void setup(short x, short y, byte carId, byte startHeading, byte gridSlot) {
        this.carId = carId;
        // Start position in world units, stored as 16.16.
        posX = x << 16;
        posY = y << 16;
        // The start heading comes in tenths, one of 32 directions.
        heading = (short)(startHeading * 10);
        viewHeading = heading;
        // Track speed scaled down by the rider's slowdown: 3000 with slowdown 200 gives 3000 *
        // 1000 / 1200 = 2500.
        maxSpeed = RaceCanvas.instance.trackSpeeds[RaceCanvas.currentTrack] * 1000 / (1000 + RaceCanvas.instance.riderSlowdowns[carId]);
        bestLapTime = NO_TIME;
        rank = gridSlot;
        // Even grid slots ride 12 units to one side of the path, odd slots 12 units to the other.
        lane = gridSlot % 2 == 0? -12 : 12;
        // A full scan for the step nearest the start position, since followPath only searches a
        // few steps around progress.
        for(int step = 1; step < pathSteps(); step++) {
            if(distanceTo(step) < distanceTo(progress)) {
                progress = step;
            }
        }

        segment = progress / STEPS;
        surface = surfaceAt(x, y);
    }

    void step() {
        if(RaceCanvas.tick < startTicks) {
            return;
        }

        if(finished == 0) {
            currentTime += FRAME_MS;
        }

        // Only while the bike is still racing; after finishing, status is 1 and ride() steers even
        // this phone's bike.
        boolean rider = status == 0 && carId == localCar();
        int keys;
        if(status == 0 && count == 2 && RaceCanvas.instance.link.isMultiplayer()) {
            // Two players: each bike takes its own phone's keys, the same on both phones
            keys = RaceCanvas.instance.link.playerStates[carId][0];
        } else {
            keys = rider? RaceCanvas.instance.keysDown : ride();
        }

        // Key bits: 4 turns one way, 8 the other, any bit of 49 accelerates and 2 brakes, matching
        // what ride() returns.
        if((keys & 4) != 0) {
            heading = (short)((heading + TURN) % 320);
        } else if((keys & 8) != 0) {
            heading = (short)((heading + 320 - TURN) % 320);
        }

        int topSpeed = maxSpeed;
        // The catch-up bonus goes only to bikes ridden by the game in races of more than two
        // bikes.
        if(!rider && count > 2) {
            // The riders behind catch up a little, more in longer races
            CarState leader = RaceCanvas.cars[localCar()];
            int gap = (leader.lap - lap) * pathSteps() + leader.progress - progress;
            // The gap in steps to this phone's bike is clamped to 0 to 40; a gap of 25 with
            // divisor 4 adds 25 * 16 / 4 = 100.
            topSpeed += (gap < 0? 0 : gap > 40? 40 : gap) * 16 / speedDivisor;
        }

        if((keys & 49) != 0) {
            // Min also pulls a bike that is faster than topSpeed back down to it.
            speed = speed < MOVING? MOVING : Math.min(speed + 40, topSpeed);
        } else if((keys & 2) != 0) {
            speed -= 96;
        } else {
            speed -= 16;
        }

        if(speed < MOVING) {
            speed = 0;
        } else {
            // Surface drag never stops a moving bike; it leaves at least MOVING.
            speed = Math.max(MOVING, speed - RaceCanvas.instance.penalties[surface]);
        }

        // Heading 0 is left, so x moves against the table value 80 entries on; the table needs
        // heading + 80 entries, and the masks wrap x to 1024 and y to 2048 world units.
        int x = posX - (RaceCanvas.trigShorts[heading + 80] * speed >> 6) & 0x3ffffff;
        int y = posY + (RaceCanvas.trigShorts[heading] * speed >> 6) & 0x7ffffff;
        // The move is dropped, so position and surface stay as they were.
        if(surfaceAt(x >> 16, y >> 16) == FENCE) {
            // The bike stops at the fence
            speed = 0;
        } else {
            posX = x;
            posY = y;
            surface = surfaceAt(x >> 16, y >> 16);
        }

        // Surfaces with a mark colour of -1 leave none, and surface 0 marks only under hard
        // braking above 2048.
        marking = RaceCanvas.markColors[surface] != -1 && (surface != 0 || (keys & 2) != 0 && speed > 2048);
        followPath();
        if(rider) {
            warnOfCorners();
        }
    }

    // Moves progress to the nearest step of the path; crossing the start line counts a lap
    void followPath() {
        int steps = pathSteps();
        int nearest = progress;
        // Searches only 3 steps back and 6 ahead, wrapping past the line; ties keep the current
        // step.
        for(int ahead = -3; ahead <= 6; ahead++) {
            int step = (progress + ahead + steps) % steps;
            if(distanceTo(step) < distanceTo(nearest)) {
                nearest = step;
            }
        }

        // halfway is set only by a move from the first half to within 6 steps past the middle, so
        // a lap needs the bike to pass the far side.
        if(progress < steps / 2 && nearest >= steps / 2 && nearest < steps / 2 + 6) {
            halfway = true;
        }

        // A drop of more than half the path is the bike crossing the line: with 160 steps, 158 to
        // 2 gives 2 < 78; on lap 0 the first crossing needs no halfway.
        if(nearest < progress - steps / 2 && (halfway || lap == 0)) {
            completeLap();
        }

        progress = nearest;
        segment = progress / STEPS;
    }

    void completeLap() {
        halfway = false;
        // The crossing from lap 0 is the start and records no time.
        if(lap > 0) {
            finalTime = currentTime;
            totalTime += currentTime;
            if(currentTime < bestLapTime) {
                bestLapTime = currentTime;
            }

            currentTime = 0;
            if(carId == localCar()) {
                // Restarts the lap time display for this phone's bike.
                RaceCanvas.countdownTimer = 24;
                RaceCanvas.countdownPhase = 0;
            }
        }

        lap++;
        if(lap > RaceCanvas.lapCount && finished == 0) {
            finished = 1;
            status = 1;
            // In a two-bike race either bike's finish starts the timer, so both phones start it
            // from the same event.
            if((carId == localCar() || count == 2) && finishTimer == 0) {
                finishTimer = 70;
            }
        }
    }

    // The corner warning: armed on the way to a point that starts a corner, cleared in the corner
    void warnOfCorners() {
        drift = speed >> 6;
        // The fourth value of the segment's end point; a non-zero value marks that point as the
        // start of a corner.
        int hint = RaceCanvas.pathPoints[(segment + 1) * 4 + 3];
        if(hint == 0) {
            // Leaving a corner with a warning set moves it to 1, not 0.
            if(RaceCanvas.hintFlags != 0) {
                RaceCanvas.hintFlags = 1;
            }
        } else if(RaceCanvas.hintFlags == 0) {
            // Low 3 bits are the arrow, bit 3 the flash mode, and bits 8 and up the limit.
            RaceCanvas.hintArrow = (byte)(hint & 7);
            RaceCanvas.flashMode = (byte)(hint >> 3 & 1);
            RaceCanvas.hintLimit = (byte)(hint >> 8);
            RaceCanvas.hintFlags = 2;
        }
    }

    // The game's rider: aims a few steps ahead on its line and keeps the path's speed
    int ride() {
        int steps = pathSteps();
        // Aims 3 steps ahead, using that step and the next one as the path's direction there.
        int ahead = (progress + 3) % steps;
        int dx = pathAt((ahead + 1) % steps, 0) - pathAt(ahead, 0);
        int dy = pathAt((ahead + 1) % steps, 1) - pathAt(ahead, 1);
        // Manhattan length, at least 1, scales the sideways offset.
        int length = Math.max(1, Math.abs(dx) + Math.abs(dy));
        // (-dy, dx) points across the path, so the aim point lies lane units to the side of the
        // path.
        int turn = headingOf(pathAt(ahead, 0) - dy * lane / length - (posX >> 16), pathAt(ahead, 1) + dx * lane / length - (posY >> 16)) - heading;
        // Brings the turn into -160 to 160, so the bike turns the short way: 200 becomes -120.
        if(turn > 160) {
            turn -= 320;
        } else if(turn < -160) {
            turn += 320;
        }

        // A dead zone of half a turn step keeps the bike from swinging across its aim each frame.
        int keys = turn > TURN / 2? 4 : turn < -TURN / 2? 8 : 0;
        int point = segment * 4;
        int target = RaceCanvas.pathPoints[point + 2];
        // In the second half of a segment the lower of the two points' speeds applies, so the bike
        // slows before a corner.
        if(progress % STEPS >= STEPS / 2 && RaceCanvas.pathPoints[point + 6] < target) {
            target = RaceCanvas.pathPoints[point + 6];
        }

        // Accelerates below target and brakes only when more than one brake step (96) over it; in
        // between it coasts.
        return keys | (speed < target? 1 : speed > target + 96? 2 : 0);
    }

    void prepareDraw() {
        // Rounds to the nearest of 32 directions: 316 gives 321 / 10 = 32, which wraps to 0.
        int direction = (heading + 5) / 10 % 32;
        // The upper 16 bits of the page id give the first sprite, and the table gives a sprite and
        // a manipulation for each direction.
        sprite = ((RaceCanvas.instance.racePageId & -65536) >> 16) + BIKE_SPRITES + RaceCanvas.directionSprites[direction * 2];
        manipulation = RaceCanvas.directionSprites[direction * 2 + 1];
    }

    void draw() {
        // The palette is chosen by carId.
        RaceCanvas.instance.drawSprite(RaceCanvas.screenGraphics, screenX + 8, screenY + 33, sprite, manipulation,
                RaceCanvas.instance.getPalette(RaceCanvas.instance.racePaletteId, 2 + carId));
    }
}
