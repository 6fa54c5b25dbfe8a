/*
 * Plays the game through MicroEmulator's headless phone: start() launches the MIDlet from a JAD
 * file, and helpers press keys, wait for frames by polling frameNo, and read the game's static
 * fields. Before each test the user home is emptied, and after it any game still running is quit
 * through the menus. The Bluetooth tests share one BlueCove emulator server with a second JVM that
 * runs main() as the hosting phone. That JVM takes one command per line on stdin and answers each
 * with a "state" line, which is compared with this JVM's own state(). ride() steers the local bike
 * with real key presses toward the path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.intel.bluetooth.emu.EmuServer;

// The game as the phone runs it: CTmidlet started in MicroEmulator, keys sent as the phone sends them
public class GameTest {

    /**
     * The key codes the emulated phone sends for its keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT_KEY = -6;
    static final int RIGHT_SOFT_KEY = -7;
    static final String JAD = "src/main/jad/PedrosaGP.jad";
    /**
     * Space-separated lap times noted by ride(), lap 1 onward.
     */
    static String lapTimes;
    // Bluetooth: BlueCove's emulator server, and the other game in a second JVM (one game a JVM)
    static String port;
    static Process peer;
    static BufferedReader replies;

    @BeforeClass
    public static void startBluetooth() throws Exception {
        // The server must be running and these properties set before any game opens Bluetooth.
        port = freePort();
        EmuServer.main(new String[] {"--port", port});
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
    }

    @Before
    public void newPhone() {
        // Deletes everything under the user home, including the record store files, so each test
        // starts like a new phone.
        deleteAll(new File(System.getProperty("user.home")));
        // A phone language the game does not have
        System.setProperty("microedition.locale", "ja");
    }

    // The phone closes a game the test left running
    @After
    public void closeGame() throws Exception {
        if(peer != null) {
            peer.destroy();
        }

        // A game whose sound object is still set counts as running, the same test waitForEnd uses.
        if(game() != null && game().sound != null) {
            quit();
        }
    }

    @Test
    public void introPlaysUntilAKeyAndFirstStartAsksForTheLanguage() throws Exception {
        start(JAD);
        // The intro has not ended after 15 frames without a key.
        frames(15);
        assertEquals("the intro is still playing", 3, game().appMode);
        toMenu();
        assertEquals(0x80000006, game().currentMenuId);
        // The language chosen is saved as index 2.
        choose("Deutsch");
        assertEquals(0x80000000, game().currentMenuId);
        assertEquals("Spielen", game().itemLabels[0]);
        // The saved language index.
        assertEquals(2, game().saveData[6]);
    }

    @Test
    public void phoneLanguageTheGameKnowsSkipsTheLanguageMenu() throws Exception {
        System.setProperty("microedition.locale", "it");
        start(JAD);
        toMenu();
        assertEquals(0x80000000, game().currentMenuId);
        assertEquals(4, game().saveData[6]);
    }

    @Test
    public void eachLanguageChangesTheTextsAndIsKeptAfterARestart() throws Exception {
        startInEnglish();
        String[] mainMenus = new String[6];
        for(int language = 0; language < 6; language++) {
            // The labels come from texts, so the same steps work whatever language is current.
            choose(game().texts[2]);
            choose(game().texts[40]);
            choose(game().texts[52 + language]);
            // Back from the options to the main menu.
            key(RIGHT_SOFT_KEY);
            mainMenus[language] = labels();
            String help = game().texts[41];
            for(int other = 0; other < language; other++) {
                // Each language's main menu must differ from every one before it.
                assertFalse(mainMenus[language].equals(mainMenus[other]));
            }

            // After a restart the saved index, the menu and the help text must all be the same.
            restart(JAD);
            assertEquals(language, game().saveData[6]);
            assertEquals(mainMenus[language], labels());
            assertEquals(help, game().texts[41]);
        }
    }

    @Test
    public void optionsChangeTheirLabelsAndAreKeptAfterARestart() throws Exception {
        startInEnglish();
        choose("Options");
        assertEquals("Sound  On|Vibration  On|Laps  3|Language", labels());
        choose("Sound  On");
        choose("Vibration  On");
        // Laps cycle 3, 5, 7 and back to 3.
        choose("Laps  3");
        assertEquals("Sound  Off|Vibration  Off|Laps  5|Language", labels());
        restart(JAD);
        choose("Options");
        assertEquals("Sound  Off|Vibration  Off|Laps  5|Language", labels());
        choose("Laps  5");
        choose("Laps  7");
        assertEquals("Laps  3", game().itemLabels[2]);
        choose("Vibration  Off");
        assertEquals("Vibration  On", game().itemLabels[1]);
        assertEquals(1, game().saveData[5]);
    }

    @Test
    public void tunesPlayInTheIntroAndTheMenusOnlyWithSoundOn() throws Exception {
        start(JAD);
        frames(2);
        assertPlaying(0);
        toMenu();
        assertPlaying(1);
        choose("English");
        // A call comes in: the phone shows something else, then the game again
        show(new Form("Call"), true);
        // A hidden game stops its player without closing it, which leaves it prefetched.
        assertEquals("hiding the game pauses the tune", Player.PREFETCHED, game().sound.player.getState());
        show(game(), false);
        choose("Options");
        choose("Sound  On");
        assertNull("switching sound off stops the tune", game().sound.player);
        quit();
        start(JAD);
        frames(2);
        // With sound off the game still notes which tune is due but makes no player.
        assertEquals(0, game().soundTune);
        assertNull(game().sound.player);
        toMenu();
        frames(1);
        assertEquals(1, game().soundTune);
        assertNull(game().sound.player);
        choose("Options");
        choose("Sound  Off");
        assertPlaying(1);
        Player tune = game().sound.player;
        quit();
        assertEquals("the game's end stops the tune", Player.CLOSED, tune.getState());
    }

    @Test
    public void theVibrationSwitchVibratesOnlyWhenItSwitchesOn() throws Exception {
        startInEnglish();
        // The sum is taken only from here on.
        int[] vibrated = countVibrations();
        choose("Options");
        choose("Vibration  On");
        assertEquals(0, vibrated[0]);
        game().vibrate(100);
        frames(2);
        assertEquals("the game's own calls are still with vibration off", 0, vibrated[0]);
        choose("Vibration  Off");
        // Switching vibration on vibrates 333 ms at once.
        assertEquals(333, vibrated[0]);
        game().vibrate(100);
        frames(2);
        assertEquals(433, vibrated[0]);
    }

    @Test
    public void helpScrollsAndAboutNamesTheGame() throws Exception {
        startInEnglish();
        choose("Help");
        // The scroll offset counts down from 0 as the text scrolls.
        assertEquals(0, game().scrollOffset);
        key(UP);
        assertEquals("no scrolling above the first line", 0, game().scrollOffset);
        key(DOWN);
        key(DOWN);
        assertEquals(-2, game().scrollOffset);
        key(UP);
        assertEquals(-1, game().scrollOffset);
        key(RIGHT_SOFT_KEY);
        choose("About");
        String about = labels();
        assertTrue(about, about.indexOf("PedrosaGP 2007|Version 1.0.0|") >= 0);
        assertTrue(about, about.indexOf("Example Games") >= 0);
        assertTrue(about, about.endsWith("|Support:|support@games.example.com"));
    }

    @Test
    public void aJadWithoutSupportAndLinksHidesThem() throws Exception {
        File jad = new File("target/plain.jad");
        FileWriter writer = new FileWriter(jad);
        // Only the MIDlet attributes, with none of the links or the support entry.
        writer.write("MIDlet-1: PedrosaGP 2007, , CTmidlet\nMIDlet-Name: PedrosaGP 2007\nMIDlet-Vendor: Example Games\nMIDlet-Version: 1.0.0\n");
        writer.close();
        start(jad.getPath());
        toMenu();
        choose("English");
        assertEquals(-1, labels().indexOf("More games"));
        choose("About");
        assertEquals(-1, labels().indexOf("Support"));
    }

    @Test
    public void playLeadsToTheTracksWithOnlyTheFirstUnlocked() throws Exception {
        startInEnglish();
        choose("Play");
        assertEquals("Single race|Championship|Practice", labels());
        choose("Single race");
        assertEquals(0x8000000C, game().currentMenuId);
        // A single race stores 1 here and practice stores 0.
        assertEquals(1, game().saveData[113]);
        assertEquals("Choose a track|Valencia|1'12''0", labels());
        assertTrue((game().menuFlags & 16384) != 0);
        key(RIGHT);
        assertEquals("Choose a track|Jerez|Locked", labels());
        key(FIRE);
        assertEquals("a locked track refuses fire", 0x8000000C, game().currentMenuId);
        for(int i = 0; i < 6; i++) {
            // Six moves right stop at index 5, so the seventh track is not offered.
            key(RIGHT);
        }

        assertEquals("the seventh track stays hidden until it is unlocked", 5, game().carouselIndex);
        key(RIGHT_SOFT_KEY);
        choose("Practice");
        assertEquals(0x8000000C, game().currentMenuId);
        assertEquals(0, game().saveData[113]);
    }

    @Test
    public void moreGamesEndsTheGameWithTheChosenLink() throws Exception {
        startInEnglish();
        choose("More games");
        assertEquals("Desert Rally|Get it now", labels());
        // Game entries show a preview; the last entry, the site link, has none.
        assertTrue(game().carouselPreview != null);
        for(int i = 0; i < 3; i++) {
            key(RIGHT);
        }

        assertEquals("All our games|Visit", labels());
        assertNull(game().carouselPreview);
        key(FIRE);
        waitForEnd();
        // Fire on an entry ends the game with that entry's link.
        assertEquals("http://games.example.com/", CTmidlet.selectedEntry);
    }

    @Test
    public void backOnTheMainMenuAsksBeforeQuitting() throws Exception {
        startInEnglish();
        key(RIGHT_SOFT_KEY);
        assertEquals(0x8000000B, game().currentMenuId);
        assertEquals("Quit the game?|Yes|No", labels());
        // Down to "No", then back to the main menu.
        key(DOWN);
        key(FIRE);
        assertEquals(0x80000000, game().currentMenuId);
        key(RIGHT_SOFT_KEY);
        // "Yes" is selected first.
        key(FIRE);
        waitForEnd();
        // Quitting chooses no link.
        assertNull(CTmidlet.selectedEntry);
    }

    // Rides the player's bike round the track with the keys, as a player would, until the race
    // reaches that state; notes each lap time as the bike crosses the line
    static void ride(int state) throws Exception {
        // Two keys are encoded as tens and ones digits: LEFT with UP is -31, and Java's -31 / 10 =
        // -3 and -31 % 10 = -1 give them back; 0 means no key.
        int held = 0;
        lapTimes = "";
        int lap = 0;
        while(RaceCanvas.raceState != state) {
            CarState car = RaceCanvas.cars[CarState.localCar()];
            int ahead = (car.progress + 4) % CarState.pathSteps();
            int turn = CarState.headingOf(CarState.pathAt(ahead, 0) - (car.posX >> 16), CarState.pathAt(ahead, 1) - (car.posY >> 16)) - car.heading;
            // Brings the difference into -160 to 159: -300 + 480 is 180, which gives 20.
            turn = (turn + 480) % 320 - 160;
            int corner = RaceCanvas.pathPoints[car.segment * 4 + 6];
            // Brakes late in a segment (more than 8 of its 20 steps) when the next point's speed
            // is below 2000 and the bike is 128 or more over it.
            boolean brake = car.progress % 20 > 8 && corner < 2000 && car.speed > corner + 128;
            int wanted = (turn > 3? LEFT : turn < -3? RIGHT : 0) * 10 + (brake? DOWN : UP);
            // Keys change only when wanted changes, so held keys stay down across frames.
            if(wanted != held) {
                release(held / 10);
                release(held % 10);
                hold(wanted / 10);
                hold(wanted % 10);
                held = wanted;
            }

            // The crossing to lap 1 is the start, so only later crossings note finalTime.
            if(car.lap != lap && car.lap > 1) {
                lapTimes += car.finalTime + " ";
            }

            lap = car.lap;
            frames(1);
        }

        release(held / 10);
        release(held % 10);
    }

    static void startPractice() throws Exception {
        startInEnglish();
        choose("Play");
        choose("Practice");
        // Fire on the track chooser, then fire again once the race reaches state 3.
        key(FIRE);
        waitForState(3);
        key(FIRE);
        waitForState(4);
    }

    static void waitForMenus() throws Exception {
        while(game().appMode != 1) {
            frames(1);
        }
    }

    static void waitForState(int state) throws Exception {
        // Also needs appMode 2, so a race state left from an earlier race does not match.
        while(RaceCanvas.raceState != state || game().appMode != 2) {
            frames(1);
        }
    }

    /**
     * A press with no release, so the key stays down until release.
     */
    static void hold(int keyCode) {
        if(keyCode != 0) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        }
    }

    static void release(int keyCode) {
        if(keyCode != 0) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        }
    }

    @Test
    public void practiceTimesEachLapAndShowsTheBestLapAtTheEnd() throws Exception {
        startPractice();
        assertEquals(1, CarState.count);
        // State 9 is reached after the last lap of these races.
        ride(9);
        CarState car = RaceCanvas.cars[0];
        String[] laps = lapTimes.trim().split(" ");
        // The default of 3 laps gives three times.
        assertEquals(3, laps.length);
        int best = Integer.MAX_VALUE;
        int total = 0;
        for(int i = 0; i < laps.length; i++) {
            // Each lap takes over 5000 ms.
            assertTrue(lapTimes, Integer.parseInt(laps[i]) > 5000);
            best = Math.min(best, Integer.parseInt(laps[i]));
            total += Integer.parseInt(laps[i]);
        }

        assertEquals(best, car.bestLapTime);
        assertEquals(total, car.totalTime);
        frames(5);
        key(FIRE);
        waitForMenus();
    }

    @Test
    public void aSingleRaceAgainstFiveRidersSavesARecordAndUnlocksTheSecretTrack() throws Exception {
        startInEnglish();
        // Five tracks won before
        for(int i = 1; i < 6; i++) {
            // Sets the flags directly instead of winning five races.
            game().unlockFlags[i] = 1;
        }

        choose("Play");
        choose("Single race");
        for(int i = 0; i < 5; i++) {
            key(RIGHT);
        }

        // The best time shown, 1'12''0, is 72000 ms.
        assertEquals("Choose a track|Donington|1'12''0", labels());
        key(FIRE);
        waitForState(3);
        key(FIRE);
        waitForState(4);
        assertEquals(6, CarState.count);
        // The player's bike is index 0, last in order at the start.
        assertEquals("the player starts at the back of the grid", 0, CarState.order[5]);
        while(RaceCanvas.tick < 32) {
            frames(1);
        }

        assertEquals("the start tune when the lights go out", 3, game().soundTune);
        ride(9);
        frames(5);
        assertEquals("the result jingle", 2, game().soundTune);
        int time = RaceCanvas.cars[0].totalTime;
        assertTrue(time + " beats the best time", time < 72000);
        boolean[] placed = new boolean[6];
        for(int i = 0; i < 6; i++) {
            placed[CarState.order[i]] = true;
            assertEquals(i, RaceCanvas.cars[CarState.order[i]].rank);
            // Finished bikes are ordered by total time, and rank matches their place.
            assertTrue(i == 0 || RaceCanvas.cars[CarState.order[i]].totalTime >= RaceCanvas.cars[CarState.order[i - 1]].totalTime);
        }

        assertEquals("[true, true, true, true, true, true]", java.util.Arrays.toString(placed));
        key(FIRE);
        waitForState(5);
        // Winning the sixth track unlocks the seventh.
        assertEquals(1, game().unlockFlags[6]);
        frames(5);
        key(FIRE);
        waitForMenus();

        restart(JAD);
        // The record is kept over a restart.
        assertEquals(time, RaceCanvas.bestTimes[0][5]);
        choose("Play");
        choose("Single race");
        for(int i = 0; i < 6; i++) {
            key(RIGHT);
        }

        assertEquals("Choose a track|Motegi|1'12''0", labels());
    }

    @Test
    public void aRecordOverFiveLapsIsSavedAndStillBlinksOnTheResults() throws Exception {
        startInEnglish();
        choose("Options");
        // Laps go from 3 to 5.
        choose("Laps  3");
        key(RIGHT_SOFT_KEY);
        choose("Play");
        choose("Single race");
        key(FIRE);
        waitForState(3);
        key(FIRE);
        waitForState(4);
        ride(9);
        frames(10);
        int time = RaceCanvas.cars[0].totalTime;
        assertTrue(time + " beats the best time", time < 120000);
        // Row 1 of bestTimes holds the five-lap records.
        assertEquals(time, RaceCanvas.bestTimes[1][0]);
        Field blinkOn = RaceCanvas.class.getDeclaredField("blinkOn");
        blinkOn.setAccessible(true);
        // Read before fire leaves the results, and checked once the menus are back.
        boolean blinking = blinkOn.getBoolean(game());
        key(FIRE);
        waitForMenus();
        assertTrue("New record! blinks after the first frames", blinking);
    }

    @Test
    public void theChampionshipQualifiesRacesForPointsAndResumesAfterARestart() throws Exception {
        startInEnglish();
        // Four tracks of the season ridden
        game().saveData[9] = 4;
        choose("Play");
        choose("Championship");
        waitForState(3);
        assertEquals(4, RaceCanvas.currentTrack);
        key(FIRE);
        waitForState(4);
        // State 3 after qualifying is the starting grid.
        ride(3);
        assertEquals("the starting grid", 0, RaceCanvas.subMode);
        // gridPosition counts from 1.
        assertEquals(0, CarState.order[game().gridPosition - 1]);
        int qualifying = RaceCanvas.cars[0].totalTime;
        for(int i = 1; i < 6; i++) {
            assertTrue(RaceCanvas.cars[CarState.order[i]].totalTime >= RaceCanvas.cars[CarState.order[i - 1]].totalTime);
        }

        key(FIRE);
        waitForState(4);
        // The qualifying time is kept when the race starts.
        assertEquals(qualifying, game().qualifyingTime);
        ride(9);
        int points = 0;
        for(int i = 0; i < 6; i++) {
            // Each bike's points come from its place.
            assertEquals(game().placePoints[RaceCanvas.cars[i].rank], RaceCanvas.cars[i].points);
            points += RaceCanvas.cars[i].points;
        }

        // The six places share 26 points.
        assertEquals(26, points);
        assertEquals(RaceCanvas.cars[0].points, game().saveData[107]);
        // Fire through the results until the next track's qualifying.
        while(RaceCanvas.raceState != 3) {
            frames(5);
            key(FIRE);
        }

        assertEquals("the next track's qualifying", 5, RaceCanvas.currentTrack);
        key(RIGHT_SOFT_KEY);
        waitForMenus();

        restart(JAD);
        choose("Play");
        choose("Championship");
        waitForState(3);
        assertEquals(5, RaceCanvas.currentTrack);
        key(FIRE);
        waitForState(4);
        ride(3);
        key(FIRE);
        waitForState(4);
        assertEquals("the points so far", points, 0 + RaceCanvas.cars[0].points + RaceCanvas.cars[1].points + RaceCanvas.cars[2].points
                + RaceCanvas.cars[3].points + RaceCanvas.cars[4].points + RaceCanvas.cars[5].points);
        ride(9);
        // State 8 follows the season's last race.
        while(RaceCanvas.raceState != 8) {
            frames(5);
            key(FIRE);
        }

        assertEquals("the season is over", 0, game().saveData[9]);
        for(int i = 1; i < 6; i++) {
            // Standings run from most points to fewest.
            assertTrue(RaceCanvas.cars[CarState.standings[i]].points <= RaceCanvas.cars[CarState.standings[i - 1]].points);
        }

        frames(5);
        key(FIRE);
        waitForMenus();
    }

    @Test
    public void theLeftSoftKeyOrHidingTheGamePausesTheRace() throws Exception {
        startPractice();
        // UP is held through the race and released at the end.
        hold(UP);
        frames(45);
        // The left soft key pauses and opens the pause popup.
        key(LEFT_SOFT_KEY);
        int position = RaceCanvas.cars[0].posY;
        int time = RaceCanvas.cars[0].currentTime;
        frames(10);
        assertTrue(RaceCanvas.popupState != 0);
        assertEquals(position, RaceCanvas.cars[0].posY);
        assertEquals(time, RaceCanvas.cars[0].currentTime);
        // Fire chooses the first entry, Continue.
        key(FIRE);
        assertEquals("Continue", 0, RaceCanvas.popupState);
        frames(5);
        assertTrue(RaceCanvas.cars[0].currentTime > time);
        show(new Form("Call"), true);
        show(game(), false);
        assertTrue("the phone hiding the game paused it", RaceCanvas.popupState != 0);
        time = RaceCanvas.cars[0].currentTime;
        frames(5);
        assertEquals(time, RaceCanvas.cars[0].currentTime);
        // The second pause entry leaves the race for the menus.
        key(DOWN);
        key(FIRE);
        waitForMenus();

        release(UP);
    }

    @Test
    public void aSharpCornerIsWarnedAndLeavingTheRoadCostsSpeed() throws Exception {
        startPractice();
        hold(UP);
        // Holds the throttle until the game counts a corner warning.
        while(RaceCanvas.hintCount == 0) {
            frames(1);
        }

        assertEquals("the warning shows before the first corner", 0, RaceCanvas.cars[0].segment);

        hold(LEFT);
        // Turns off the road until the surface under the bike is 2.
        while(RaceCanvas.cars[0].surface != 2) {
            frames(1);
        }

        release(LEFT);
        int speed = RaceCanvas.cars[0].speed;
        // Surface drag pulls the speed down even with the throttle held.
        frames(3);
        assertEquals(2, RaceCanvas.cars[0].surface);
        assertTrue("slower on the grass at full throttle", RaceCanvas.cars[0].speed < speed);
        // A bike that hits the fence keeps the surface it had, which is still 2.
        while(RaceCanvas.cars[0].speed != 0) {
            frames(1);
        }

        assertEquals("stopped by the fence", 2, RaceCanvas.cars[0].surface);
        release(UP);
        key(LEFT_SOFT_KEY);
        key(DOWN);
        key(FIRE);
        waitForMenus();
    }

    @Test
    public void theHostsKeysDriveBothMenusAndItsTrackStartsTheSameRace() throws Exception {
        connect();
        // The joined phone has local id 1 and shows the waiting flag.
        assertTrue("the joined phone waits for the host (text 58)", (game().menuFlags & 4) != 0 && game().link.localId == 1);
        key(RIGHT);
        assertEquals("the joined phone's keys do not choose", 0, game().carouselIndex);
        // The host's right key moves the chooser on both phones; labels are field 2 of the host's
        // state.
        assertEquals("Choose_a_track|Jerez|1'12''0", peer("key " + RIGHT).split(" ")[2]);
        frames(2);
        assertEquals("Choose a track|Jerez|1'12''0", labels());
        peer("key " + FIRE);
        waitForState(3);
        assertEquals(1, RaceCanvas.currentTrack);
        key(FIRE);
        waitForState(4);
        assertEquals(2, CarState.count);
        // Both phones reach the race with the same state.
        assertEquals(state(), peer("waitForState 4"));
    }

    @Test
    public void twoBikesRaceEachRiddenFromItsOwnPhone() throws Exception {
        connect();
        peer("key " + FIRE);
        waitForState(3);
        key(FIRE);
        waitForState(4);
        // Only this phone's key, so only the joined bike, number 1, moves.
        hold(UP);
        frames(50);
        key(LEFT_SOFT_KEY);
        release(UP);
        assertTrue("paused", RaceCanvas.popupState != 0);
        assertTrue("the joined bike rode, the host's stayed", RaceCanvas.cars[1].progress > 5 && RaceCanvas.cars[0].speed == 0);
        // frames 1 makes the host report its state after one frame.
        assertEquals("pausing one phone pauses both at the same place", state(), peer("frames 1"));
        key(FIRE);
        // Sent without waiting for the answer, so both phones ride at once; the answer is read
        // after this ride.
        send("ride 9");
        ride(9);
        frames(5);
        assertTrue("text 78", game().link.isMultiplayer());
        // Only the winner's count grows.
        assertEquals(1, game().winCounts[CarState.order[0]]);
        assertEquals(0, game().winCounts[CarState.order[1]]);
        assertEquals("the same race on both phones", state(), reply());
        key(FIRE);
        waitForMenus();
    }

    @Test
    public void bluetoothOffIsNotAvailableAndAGameThatQuitsLosesTheConnection() throws Exception {
        // A game that chose to host with no emulator server on its port
        startPeer(freePort());
        assertTrue(peer("frames 1").indexOf("Bluetooth_is_not_available.") > 0);
        // The soft key returns to the two-player menu.
        assertTrue(peer("key " + RIGHT_SOFT_KEY).indexOf(" Host_a_race|Join_a_race ") > 0);
        peer.destroy();
        connect();
        peer("key " + FIRE);
        waitForState(3);
        // Ending the host's process cuts the link.
        peer.destroy();
        frames(5);
        assertEquals("Connection lost", game().messageLines[0]);
        waitForMenus();

        assertEquals(0x80000000, game().currentMenuId);
    }

    // This game joins the race of a new game that hosts it
    static void connect() throws Exception {
        startPeer(port);
        startInEnglish();
        choose("Two players");
        choose("Join a race");
        // Joining waits at most 30 s for the host's track chooser.
        long deadline = System.currentTimeMillis() + 30000;
        while(game().currentMenuId != 0x8000000E && System.currentTimeMillis() < deadline) {
            frames(1);
        }

        assertEquals(0x8000000E, game().currentMenuId);
    }

    // A new game in a second JVM that chooses to host a race
    static void startPeer(String port) throws Exception {
        // Same classpath, its own user home so the saves stay apart, Bluetooth on the same server,
        // and stderr to a log; stdout carries the answers.
        peer = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Duser.home=target/peer",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port, "GameTest")
                .redirectError(new File("target/peer.log")).start();
        replies = new BufferedReader(new InputStreamReader(peer.getInputStream()));
    }

    // Sends the host a command ("key -5", "ride 9") and returns its state after it
    static String peer(String command) throws Exception {
        send(command);
        return reply();
    }

    static void send(String command) throws Exception {
        // One command a line, flushed so the host reads it at once.
        peer.getOutputStream().write((command + "\n").getBytes());
        peer.getOutputStream().flush();
    }

    static String reply() throws Exception {
        String reply;
        // Skips any line without the prefix and returns the rest.
        while(!(reply = replies.readLine()).startsWith("state ")) {
        }

        return reply.substring(6);
    }

    static String state() {
        // Labels have spaces turned into underscores, so the fields split on spaces.
        String state = game().appMode + " " + RaceCanvas.raceState + " " + labels().replace(' ', '_') + " " + RaceCanvas.popupState;
        for(int i = 0; i < CarState.count; i++) {
            CarState car = RaceCanvas.cars[i];
            // (a rider who did not finish gets a random time)
            state += " " + car.posX + "," + car.posY + "," + car.lap + "," + car.currentTime + "," + (car.finished * car.totalTime) + "," + car.rank
                    + "," + game().winCounts[i];
        }

        return state;
    }

    static String freePort() throws Exception {
        // Port 0 lets the system choose a free port; the number is still readable after close.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return Integer.toString(socket.getLocalPort());
    }

    // The host: runs each command (a GameTest method and its number) and answers with its state
    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;
        // Keeps the real stdout for answers and sends all other printing to stderr.
        System.setOut(System.err);
        new GameTest().newPhone();
        startInEnglish();
        choose("Two players");
        choose("Host a race");
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        // Runs until the test closes stdin or destroys the process.
        for(String line; (line = commands.readLine()) != null; ) {
            String[] words = line.split(" ");
            Method[] methods = GameTest.class.getDeclaredMethods();
            for(int i = 0; i < methods.length; i++) {
                if(methods[i].getName().equals(words[0])) {
                    // words[0] names a static method taking one int, such as key, frames, ride or
                    // waitForState; a line naming none still gets an answer.
                    methods[i].invoke(null, Integer.valueOf(words[1]));
                }
            }

            out.println("state " + state());
        }

        // Ends the JVM, emulator threads and all.
        System.exit(0);
    }

    static RaceCanvas game() {
        return RaceCanvas.instance;
    }

    static String labels() {
        String labels = "";
        for(int i = 0; i < game().itemCount; i++) {
            // Labels joined with "|".
            labels += (i == 0? "" : "|") + game().itemLabels[i];
        }

        return labels;
    }

    static void assertPlaying(int tune) throws Exception {
        // One frame so the game can start the tune.
        frames(1);
        assertEquals(tune, game().soundTune);
        assertEquals(Player.STARTED, game().sound.player.getState());
    }

    // MicroEmulator's phone ignores vibrate: this one adds up the milliseconds asked for
    static int[] countVibrations() throws Exception {
        final int[] vibrated = new int[1];
        final Device device = DeviceFactory.getDevice();
        // Swaps the device in DeviceFactory's static field for a proxy.
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        // Every call is forwarded to the real device; vibrate's milliseconds are added to the
        // returned array first.
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, (proxy, method, args) -> {
            if(method.getName().equals("vibrate")) {
                vibrated[0] += (Integer)args[0];
            }

            return method.invoke(device, args);
        }));
        return vibrated;
    }

    // Shows that screen on the phone and waits until the game has paused or resumed
    static void show(Displayable screen, boolean paused) throws Exception {
        // Hiding or showing the game should set its paused flag, polled for up to 5 s.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().setCurrent(screen);
        long deadline = System.currentTimeMillis() + 5000;
        while(game().paused != paused) {
            assertTrue("the game paused or resumed", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    static void start(String jad) throws Exception {
        // Cleared so the wait below sees the new game, not the last one.
        RaceCanvas.instance = null;
        // The system class loader lets the test read the game's static fields directly; saves go
        // to files and the screen is 208 by 208.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "208", "208",
                "--propertiesjad", jad, "CTmidlet"});
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 s until the game exists and has loaded.
        while(game() == null || game().notLoaded) {
            assertTrue("the game started", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    static void startInEnglish() throws Exception {
        start(JAD);
        toMenu();
        choose("English");
    }

    // Keys skip the intro until the first menu takes keys
    static void toMenu() throws Exception {
        while(game().appMode != 1) {
            // 13 frames between presses.
            frames(13);
            if(game().appMode != 1) {
                press(FIRE);
            }
        }

        // The menu takes keys only once it is set up.
        while(!game().menuInitialized) {
            frames(1);
        }
    }

    static void restart(String jad) throws Exception {
        quit();
        start(jad);
        toMenu();
    }

    // Back until the game asks to quit, then yes
    static void quit() throws Exception {
        // Right soft key backs out through every level until the quit question.
        while(game().currentMenuId != 0x8000000B) {
            key(RIGHT_SOFT_KEY);
        }

        // "Yes" is selected first.
        key(FIRE);
        waitForEnd();
    }

    static void waitForEnd() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        // The game has ended once its sound is gone and the phone runs no game MIDlet.
        while(game().sound != null || MIDletBridge.getCurrentMIDlet() instanceof CTmidlet) {
            assertTrue("the game ended", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    // Moves the selection down to the item of that label and fires
    static void choose(String label) throws Exception {
        // At most one pass through the items, then the label must be selected.
        for(int i = 0; i < game().itemCount && !label.equals(game().itemLabels[game().selectedItem]); i++) {
            key(DOWN);
        }

        assertEquals(label, game().itemLabels[game().selectedItem]);
        key(FIRE);
    }

    static void key(int keyCode) throws Exception {
        press(keyCode);
        // Two frames so the game handles the key before the test goes on.
        frames(2);
    }

    /**
     * Press and release at once; hold() keeps a key down.
     */
    static void press(int keyCode) {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    static void frames(int count) throws Exception {
        // Counts frames by the game's own counter.
        int end = game().frameNo + count;
        // Allows 5 s plus 200 ms a frame, and stops early once the game has ended.
        long deadline = System.currentTimeMillis() + 5000 + count * 200;
        while(game().frameNo < end && game().sound != null) {
            assertTrue("the game runs", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    static void deleteAll(File file) {
        // Children first, since a folder must be empty before it can be deleted; a file has no
        // children.
        File[] children = file.listFiles();
        for(int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }

        file.delete();
    }
}
