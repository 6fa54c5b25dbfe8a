/*
 * Runs a J2ME racing game from one canvas that loads packed resources, builds sprite, palette and
 * tile tables, and drives three app modes from runLoop: intro (3), menu (1) and race (2). Each
 * pass of runLoop snapshots keys recorded by the event thread, steps the current mode, then asks
 * for a repaint and yields until paint has drawn the matching screen. Menus are data: openMenu
 * reads item definitions from menuTable, and runScript runs the scripts attached to the chosen
 * item, which change saveData and open or close menus. Races move through raceState values via
 * changeState. Sprite pages and palettes must be registered after resetLevelData and before
 * buildSprites/loadPalettes. Much state is static and reached through the static instance field.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the whole game; its constructor loads everything once and publishes
 * the object in instance so static helpers can reach it.
 */
public final class RaceCanvas extends FullCanvas {

    // Sound commands
    int soundCommand;
    /**
     * Tune number that goes with command 3; playTune writes both fields together so the player
     * sees a matching pair.
     */
    int soundTune;
    AudioPlayer sound = new AudioPlayer();
    /**
     * Created in ensureLoaded only when the javax.bluetooth classes resolve, otherwise null; every
     * use is guarded by linkActive.
     */
    BluetoothLink link;
    boolean linkActive;
    /**
     * Set by hideNotify/showNotify on the event thread and consumed by runLoop, hence volatile;
     * runLoop's repaint wait also ends early while hidePending is true.
     */
    volatile boolean hidePending;
    volatile boolean showPending;

    // Resource access
    DataInputStream resourceIn;
    /**
     * The position of a name here is the page slot used by pageSpriteCounts and the other per-page
     * count arrays; addPageFile finds the slot by comparing names.
     */
    String[] pageFileNames = new String[] {"/20", "/17", "/12", "/16"};
    /**
     * Raw bytes of resource "/30"; the start holds 16-bit offsets that readIntTable,
     * readShortTable and readByteTable resolve by table number.
     */
    byte[] indexData = new byte[1812];
    /**
     * Indexed by the language number kept in saveData[6], in the same order as localeCodes.
     */
    String[] textFileNames = new String[] {"/32", "/33", "/31", "/34", "/35", "/36"};
    String[] texts = null;
    short textCount = 0;

    // Text style state
    Font font;
    /**
     * Bit 31 selects the sprite font drawn by layoutText; otherwise the value with bits 31 and 15
     * cleared is the system font face. Values 32 and 32768 (bit 31 ignored) make getStyleFlags set
     * bit 15.
     */
    int textFlags;
    /**
     * For sprite fonts the high and low halves are added to give the glyph base; for system fonts
     * bit 15 asks for a diagonal outline and bit 31 an orthogonal one, both drawn in bgColor.
     */
    int textParams;
    int fontFlags;
    /**
     * Font style argument as passed to setTextStyle before size selection, kept so setupMessageBox
     * can replay the same request later.
     */
    int lastFontStyle;
    /**
     * Sprite font metrics: height plus y offset of the glyph sprite 32 past the base, and the same
     * for sprite 33.
     */
    int glyphHeight;
    int glyphBaseline;
    /**
     * RGB colours for system fonts; for sprite fonts drawText hands them to getPalette, so they
     * hold a palette id and a palette number instead.
     */
    int fgColor;
    int bgColor;

    // Message box state
    String[] messageLines;
    int messageInnerColor;
    int messageBorderColor;
    int messageCenterX;
    int messageCenterY;
    int messageMargin;
    int messageWidth;
    /**
     * Line pitch as a multiple of the text height in 8.8 fixed point: 256 keeps the height, 192
     * gives three quarters of it.
     */
    int messageLineSpacing;
    /**
     * Style snapshot taken by setupMessageBox; drawMessageBox reapplies it every paint because the
     * screen drawn before it changes the shared style fields.
     */
    int savedFgColor;
    int savedBgColor;
    int savedTextFlags;
    int savedTextParams;
    int savedFontStyle;

    // Sprite pages and palette files
    int loadedPages;
    /**
     * Running totals summed from page headers by addPageFile; buildSprites sizes its arrays from
     * them, so all pages must be added first.
     */
    int spriteTotal;
    int frameTotal;
    int blockTotal;
    int partTotal;
    int[] loadedPageIndexes;
    int[] loadedPageSpriteCounts;
    /**
     * Byte offset skipped in each palette file before its header is read.
     */
    int[] paletteFileOffsets;
    String[] paletteFileNames;
    int paletteFileCount;
    /**
     * Next free palette slot; addPaletteFile reserves 18 slots per file whatever the file holds.
     */
    int paletteCount;

    // Sprites and palettes
    short[][] palettes;
    /**
     * Bit 0 is set for frames whose type nibble in the page data is 1.
     */
    int[] frameFlags;
    /**
     * Inclusive block range of each frame; a frame with zero blocks ends one before its first
     * block.
     */
    short[] frameLastBlocks;
    short[] frameFirstBlocks;
    /**
     * Flag nibble of each block from the page data, stored shifted left by 8.
     */
    short[] blockFlags;
    /**
     * Low 12 bits give where the block's parts start in partData, the top 4 bits how many parts it
     * has (at most 15).
     */
    short[] blockParts;
    short[] spriteW;
    short[] spriteH;
    short[] spriteOffX;
    short[] spriteOffY;
    /**
     * Four shorts per part: x offset, y offset, global sprite index and a 2-bit value taken from
     * the top of the packed index word.
     */
    short[] partData;
    int partDataCount;
    /**
     * Mode byte copied from each sprite's page: 0 draws the image in spriteImages, 2 and 4 decode
     * packed 2- or 4-bit pixels through a palette on every draw.
     */
    byte[] spriteMode;
    /**
     * Packed pixel words per sprite; a shared sprite points at the same array as the sprite it
     * copies.
     */
    short[][] spritePixels;
    Image[] spriteImages;
    /**
     * Per-page counts read by loadPageHeaders from each page header before any page body is
     * loaded.
     */
    short[] pageSpriteCounts = new short[pageFileNames.length];
    short[] pageFrameCounts = new short[pageFileNames.length];
    short[] pageBlockCounts = new short[pageFileNames.length];
    short[] pagePartCounts = new short[pageFileNames.length];
    /**
     * A language's position here is the number stored in saveData[6] and its index into
     * textFileNames.
     */
    String[] localeCodes = new String[] {"en", "es", "de", "fr", "it", "pt"};
    /**
     * Script words and menu definitions from index tables 9 and 8, held only while the menu runs;
     * endMenu drops both.
     */
    int[] scriptTable;
    int[] menuTable;
    /**
     * Preview images by carousel type: row 0 serves carouselType 0, row 1 has one image per track
     * that the race also uses as the track logo.
     */
    String[][] carouselFiles = new String[][] {{"/22", "/28", "/25"}, {"/2", "/5", "/6", "/8", "/4", "/7", "/3"}};
    Image backgroundImage;
    Image carouselPreview;
    /**
     * Vertical centre of the carousel preview image.
     */
    int previewY;

    // Menu state
    int menuFlags;
    /**
     * Items built for the current menu, and text lines added by wrapped text screens.
     */
    int itemCount;
    int lineCount;
    /**
     * currentMenu is the id with bit 31 cleared and indexes savedSelections; currentMenuId keeps
     * the id exactly as passed to openMenu.
     */
    int currentMenu;
    int currentMenuId;
    int selectedItem;
    int[] savedSelections;
    /**
     * Menus to return to; entries pushed by openMenu carry bit 31.
     */
    int[] menuStack;
    int stackDepth;
    /**
     * On scrolling text screens a line count (0 or negative); on lists the pixel y added to every
     * item.
     */
    int scrollOffset;
    /**
     * Selected carousel entry, 0..carouselMax; in the track carousel it is also the track number.
     */
    int carouselIndex;
    int carouselType;
    int carouselMax;
    short[] itemX;
    short[] itemY;
    short[] itemFlags;
    short[] itemCodes;
    String[] itemLabels;
    /**
     * Bit 1 repaints the background, 2 the soft keys, 4 the items; most changes set 0xffff to
     * repaint all three.
     */
    int redrawFlags;
    boolean menuReady;
    boolean menuInitialized;
    boolean gameLoaded;
    /**
     * Flipped every 333 ms by updateMenu to blink items and the link wait text.
     */
    int blinkState;
    long nextBlinkTime;
    /**
     * Integer.MIN_VALUE normally; when no language has been chosen startMenu stores the id of the
     * menu it opens, so updateMenu still plays the menu tune even with a non-empty stack.
     */
    int firstMenuId;
    /**
     * Icon slots for the two soft keys, looked up through softKeyIcons; -1 hides a key.
     */
    int softKeyLeft;
    int softKeyRight;
    /**
     * Page id, palette id, palette number and first icon sprite used by drawSoftKeys.
     */
    int softKeyPageId = -1;
    int softKeyPaletteId = -1;
    int softKeyPalette = -1;
    int softKeySprite = -1;
    /**
     * Maps an icon slot to a sprite offset from softKeySprite; slot 0 maps to -1 so it hides the
     * key.
     */
    int[] softKeyIcons = new int[] {-1, 0, 1, 2, 3, 5, 0, 4};

    Image logoImage = null;

    /**
     * 1-based grid place and best qualifying lap, shown on the track screen before a series race.
     */
    int gridPosition;
    int qualifyingTime;
    /**
     * 192 decoded tiles of 12x12 ARGB 4444 pixels, filled by decodeTileGraphics.
     */
    short[][] tilePixels;
    short[] pixelPalette;
    /**
     * Packed ids from addPageFile/addPaletteFile for the race screens.
     */
    int racePageId;
    int racePaletteId;
    int fontPageId;
    int uiPaletteId;

    // UI images
    Image headerImage;
    Image speedometerImage;
    Image titleImage = null;

    // Save data
    public static int[][] bestTimes = new int[3][7];
    /**
     * Race wins per link player, counted only for the current multiplayer session.
     */
    int[] winCounts = new int[2];
    /**
     * Nonzero when a track is open in the track carousel; saved at bytes 94..100.
     */
    public byte[] unlockFlags = new byte[7];
    /**
     * Per-race tables from the index file; placePoints holds series points per finishing place.
     */
    public byte[] placePoints;
    public short[] trackSpeeds;
    public byte[] trackWraps;
    public short[] hintArrowManipulations;
    public short[] riderSlowdowns;
    public short[] penalties;
    private short[] startPositions;
    private short[] gridOffsets;
    public static final byte[][] rndTable;
    /**
     * Refreshed at the start of every game paint so static drawing helpers draw into the current
     * frame.
     */
    public static DirectGraphics directGraphics;
    public static Graphics screenGraphics;
    /**
     * 32 rows of 16 block numbers per track; a block is 8x8 tiles of 12 px, so the map covers
     * 1536x3072 px.
     */
    public static byte[] tileMap;
    /**
     * Track path: 4 shorts per point and 4 per segment between points, room for up to 56 points.
     */
    public static short[] pathPoints;
    public static short[] pathControls;
    public static short trackPointCount;
    /**
     * 64 entries per block (8x8 tiles); an entry shifted right by 5 holds a transform index in
     * bits 0-2 and a tile number above them.
     */
    public static short[] tileIndexMap;
    /**
     * Copy of the 192x168 play area as ARGB 4444 pixels, reused to scroll the previous frame
     * instead of redrawing every tile.
     */
    public static short[] backBuffer;

    // Race state
    public static byte popupState;
    /**
     * Highlighted pause menu row, 0 or 1; accepting row 1 leaves the race.
     */
    public static byte popupSel;
    /**
     * Laps in the current race: 1 during qualifying, otherwise saveData[8], which the bestTimes
     * row formula expects to be 3, 5 or 7.
     */
    public static byte lapCount;
    public static byte difficulty;
    public static byte currentTrack;
    /**
     * Race type from save byte 113: 0 runs a single car ranked by best lap, 1 a full field by
     * total time, 2 a series over the tracks with a one-lap qualifying run while subMode is 1.
     */
    public static byte raceMode;
    public static byte subMode;
    /**
     * In raceMode 2, 0 while the race result is pending and 1 once the series standings are due.
     */
    public static byte flagState;
    /**
     * 20 steps of four cubic Bezier weights in 14-bit fixed point, filled by buildBezier.
     */
    public static int[] bezierTable;
    /**
     * Ticks left in the current phase of the post-finish clock in drawHud; countdownPhase 0 shows
     * the final time, 1 the gap to the car ahead, 2 the gap to the car behind.
     */
    public static short countdownTimer;
    public static short countdownPhase;
    /**
     * Time shown by the HUD clock during the post-finish phases.
     */
    public static int lastTime;
    public static CarState[] cars;

    // Screen / camera
    public static boolean redrawTrack;
    public static boolean redrawHud;
    /**
     * World pixel position of the play area's top-left corner; the prev values give the scroll
     * delta for the next frame.
     */
    public static int camX;
    public static int camY;
    public static int prevCamX;
    public static int prevCamY;
    /**
     * Tables read from resource "/38" by loadTrig.
     */
    public static byte[] trigBytes;
    public static short[] trigShorts;

    // Hint state
    public static byte hintCount;
    public static byte hintFlags;
    public static byte hintArrow;
    public static byte hintLimit;
    public static byte flashMode;

    public Image loadingImage = null;
    public static short[] directionSprites;
    /**
     * 22 colour values read from resource "/38" at offset 510.
     */
    public static int[] markColors;

    /**
     * Race screen state: 2 loading, 3 track screen, 4 racing, 5 unlock message, 7 initial, 8
     * series final, 9 results, 11 mode switch; changeState with 127 moves to the next state.
     */
    public static byte raceState;
    /**
     * State to apply at the next stepInGame, 0 for none; pendingMode 1 returns to the menu and 2
     * enters the race when state 11 runs.
     */
    public static byte pendingState;
    public static byte pendingMode;
    /**
     * Set once switchMode has done its work so the next pass of state 11 moves on instead of
     * switching again.
     */
    public static boolean stateChanged;

    /**
     * Countdown for stepLoad; loadMenus starts it at 4 and the loading screen shows 6 - loadPhase
     * of 6 steps.
     */
    private byte loadPhase;
    /**
     * Frames since the last changeState; many cues key off it (start lights below 34, race updates
     * from 31). After int overflow it jumps to 5000 so it never reads 0 again.
     */
    public static int tick;

    /**
     * Digits last drawn on the HUD clock and position; -1 forces drawHud to redraw them.
     */
    private byte tenthDigit;
    private byte tenSecondDigit;
    private byte secondDigit;
    private byte minuteDigit;
    private byte rankIndex;
    /**
     * Speed gauge fill, 0..50, eased by drawHud.
     */
    private byte gaugeLevel;
    /**
     * Row of the player in the last drawn standings table, reused by the series final screen.
     */
    private byte playerTableRow;

    /**
     * Track chosen in the track carousel; enterGame copies it to currentTrack.
     */
    public static byte selectedTrack;
    /**
     * Transform index written by tileInRow/tileInColumn as a side effect and read by the
     * drawPixels call that follows.
     */
    private byte tileManipulation;

    // Scrolling blit state
    private int blitDstX;
    private int blitDstY;
    private int blitH;
    private int blitW;
    private int blitSrcX;
    private int blitSrcY;
    /**
     * First exposed column strip: pixel x inside the play area, tile count and world x; the row
     * fields hold the same for the exposed row strip.
     */
    private int colPixelX;
    private int colCount;
    private int colWorldX;
    private int rowPixelY;
    private int rowCount;
    private int rowWorldY;
    /**
     * Camera movement since the previous frame in pixels; drawBackground clears it after use.
     */
    private int scrollDx;
    private int scrollDy;
    /**
     * camX/camY wrapped into the map size.
     */
    private int viewX;
    private int viewY;

    /**
     * Black strips drawn around the play area after the cars so sprites never show outside it.
     */
    private Image leftImage;
    private Image rightImage;
    private Image topImage;
    private Image bottomImage;

    /**
     * Forces drawHeader on the next game paint.
     */
    private boolean headerDirty;
    /**
     * DirectGraphics transforms per tile transform index: 0 none, 8192 FLIP_HORIZONTAL, 16384
     * FLIP_VERTICAL, 90/180/270 rotations and flip-plus-rotation sums.
     */
    public short[] tileManipulations = new short[] {0, 8192, 16384, 180, 90, 8282, 16474, 270};
    /**
     * Lead of the camera ahead of the car, set by setTrackOffset from the view heading.
     */
    private short trackOffsetX;
    private short trackOffsetY;
    /**
     * Latched true once checkBestTime reports a new record; cleared by resetCars.
     */
    private boolean blinkOn;
    int[] carOrder;

    /**
     * When the link-lost message expires and whether it is showing.
     */
    long messageDeadline;
    boolean messageShowing;
    /**
     * Set when the intro enters stage 1 so the next updateIntro swaps the intro assets for the
     * menu.
     */
    boolean introPending;
    /**
     * Intro stage; introFrame counts updateIntro calls since initIntro and is never reset between
     * stages.
     */
    int introStage;
    int introFrame;
    Image[] introTiles;
    Image introLogo;
    /**
     * Rotations applied to the four intro tiles.
     */
    int[] rotationAngles = new int[] {0, 90, 180, 270};
    int introPaletteId;
    int menuPageId;
    int menuPaletteId;

    /**
     * Set first in the constructor and cleared if loading fails.
     */
    public static RaceCanvas instance;

    // Main loop
    CTmidlet midlet;
    Display display;
    /**
     * Written by the event thread (keys, notifications, paint) and read by runLoop, so volatile.
     */
    volatile boolean exitRequested;
    volatile boolean repaintPending;
    /**
     * Makes the next paint redraw everything instead of only dirty parts.
     */
    volatile boolean forcePaint;
    volatile boolean paused;
    boolean notLoaded;
    /**
     * Full repaints still due after resumeGame.
     */
    volatile int pauseTimer;
    /**
     * 1 menu, 2 race, 3 intro; runLoop steps and paint draws the matching mode.
     */
    int appMode;
    Random rng;
    /**
     * Vibration length requested by vibrate and applied once by runLoop.
     */
    int vibrateMs;
    /**
     * Deadline set by setTimer; menuDelayDone becomes true after it passes, menuDelayActive marks
     * a wait in progress.
     */
    long menuDeadline;
    boolean menuDelayDone;
    boolean menuDelayActive;
    /**
     * Frame counter used by the intro animation.
     */
    int frameNo;
    /**
     * Next frame deadline in milliseconds shifted left by 16.
     */
    long frameTime;

    /**
     * Bytes 0-3 magic, 5 vibration enable, 6 language, 7 language chosen, 8 lap setting, 9 series
     * track, 10-93 best times, 94-100 unlocks, 101-112 series wins and points; only the first 113
     * bytes are stored, 113-118 hold session values read by updateMenu and scripts.
     */
    byte[] saveData;
    /**
     * [0] keys held, [1] pressed since the last readKeys, [2] released since then; release events
     * also touch [3] and [4].
     */
    int[] keyState;
    /**
     * Snapshot made by readKeys at the start of each frame.
     */
    int keysDown;
    int keysJustPressed;

    static {
        // Fixed-size world buffers allocated once when the class loads and reused for every track.
        rndTable = new byte[][] {{3, 3, 3, 2, 2, 1, 1, 1, 1}, {3, 3, 3, 3, 3, 3, 4, 4, 4}, {3, 3, 3, 4, 5, 6, 7, 8, 9}, {3, 4, 5, 6, 8, 10, 12, 15, 17}, {3, 5, 8, 11, 15, 19, 21, 22, 23}, {3, 3, 3, 4, 4, 4, 4, 5, 5}, {1, 2, 2, 3, 3, 3, 3, 4, 4}};
        tileMap = new byte[512];
        pathPoints = new short[224];
        pathControls = new short[224];
        tileIndexMap = new short[5376];
        backBuffer = new short[32256];
        bezierTable = new int[80];
        cars = new CarState[6];
        directionSprites = new short[] {4, 90, 3, 90, 2, 90, 1, 90, 0, 90, 1, 8462, 2, 8462, 3, 8462, 4, 180, 3, 180, 2, 180, 1, 180, 0, 180, 1, 8192, 2, 8192, 3, 8192, 4, 90, 3, 90, 2, 90, 1, 90, 0, 90, 1, 8462, 2, 8462, 3, 8462, 4, 0, 3, 0, 2, 0, 1, 0, 0, 0, 1, 8372, 2, 8372, 3, 8372};
        markColors = new int[22];
        instance = null;
    }

    /**
     * Sends the stop command and runs the player at once instead of waiting for the loop's update;
     * does nothing once sound has been dropped at shutdown.
     */
    private void stopSound() {
        if(sound != null) {
            soundCommand = 5;
            sound.update();
        }
    }

    /**
     * Only records the request; the player acts on it at the next sound.update() in runLoop.
     */
    final void playTune(int tune) {
        this.soundCommand = 3;
        this.soundTune = tune;
    }

    /**
     * Runs the player at once because hideNotify calls this while the loop may be waiting.
     */
    private void pauseSound() {
        if(sound != null) {
            this.soundCommand = 4;
            sound.update();
        }
    }

    private void setSoundIdle() {
        this.soundCommand = 2;
    }

    /**
     * Replaces resourceIn and skips to the requested offset; callers ignore the result, and the
     * read helpers return -1 values if the stream cannot be used.
     */
    private boolean openResource(String name, int skipBytes) {
        try {
            resourceIn = new DataInputStream(getClass().getResourceAsStream(name));
            skipResourceBytes(skipBytes);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * A count of zero or less is ignored, and skip errors are swallowed so the next read simply
     * sees wherever the stream stopped.
     */
    private void skipResourceBytes(int count) {
        if(count > 0) {
            try {
                resourceIn.skipBytes(count);
            } catch(Exception e) {
                // Ignore skip errors
            }
        }
    }

    private void closeResource() {
        try {
            resourceIn.close();
        } catch(Exception e) {
            // Ignore close errors
        }
    }

    /**
     * Callers see -1 both for a stored -1 and for a failed read; the short and byte readers work
     * the same way.
     */
    private int readResourceInt() {
        try {
            return resourceIn.readInt();
        } catch(Exception e) {
            return -1;
        }
    }

    private short readResourceShort() {
        try {
            return resourceIn.readShort();
        } catch(Exception e) {
            return -1;
        }
    }

    private byte readResourceByte() {
        try {
            return resourceIn.readByte();
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * Loops because read may return fewer bytes than asked; stops at end of stream and returns the
     * bytes actually read, so asking for 8192 with 3000 left returns 3000, and -1 only on an
     * exception.
     */
    private int readResourceBytes(byte[] buffer, int offset, int length) {
        try {
            int bytesRead;
            int totalRead;
            for(totalRead = 0, bytesRead = 0; length != 0 && (bytesRead = resourceIn.read(buffer, offset, length)) != -1; length -= bytesRead) {
                totalRead += bytesRead;
                offset += bytesRead;
            }

            return totalRead;
        } catch(Exception e) {
            return -1;
        }
    }

    private void readFully(byte[] buffer) {
        readResourceBytes(buffer, 0, buffer.length);
    }

    /**
     * Reads the whole array in one go and joins big-endian byte pairs, so bytes 0x01 0x02 give
     * 258.
     */
    private void readShortArray(short[] result) {
        byte[] raw = new byte[result.length * 2];
        readResourceBytes(raw, 0, raw.length);
        for(int i = 0; i < result.length; ++i) {
            result[i] = (short)(((raw[i * 2] & 255) << 8) | (raw[i * 2 + 1] & 255));
        }
    }

    /**
     * The index file has a fixed size of 1812 bytes.
     */
    private void loadIndexFile() {
        openResource("/30", 0);
        readResourceBytes(indexData, 0, indexData.length);
        closeResource();
    }

    /**
     * Entry index at byte 2*index holds an offset relative to that entry. Example: index 10 with
     * entry bytes 0x00 0x30 gives 48 + 20 = 68; a 16-bit count sits at 68..69 and count big-endian
     * ints follow.
     */
    private int[] readIntTable(int index) {
        int pos;
        pos = ((indexData[index * 2] & 255) << 8) | (indexData[index * 2 + 1] & 255);
        pos += index * 2;

        int count = ((indexData[pos++] & 255) << 8) | (indexData[pos++] & 255);

        int[] result = new int[count];
        for(int i = 0; i < result.length; i++) {
            result[i] = (indexData[pos++] & 255) << 24 |
                           (indexData[pos++] & 255) << 16 |
                           (indexData[pos++] & 255) << 8 |
                           (indexData[pos++] & 255);
        }

        return result;
    }

    /**
     * Same lookup as readIntTable, but the items are big-endian 16-bit values.
     */
    private short[] readShortTable(int index) {
        int pos;
        pos = ((indexData[index * 2] & 255) << 8) | (indexData[index * 2 + 1] & 255);
        pos += index * 2;

        int count = ((indexData[pos++] & 255) << 8) | (indexData[pos++] & 255);

        short[] result = new short[count];
        for(int i = 0; i < result.length; i++) {
            result[i] = (short)(((indexData[pos++] & 255) << 8) | (indexData[pos++] & 255));
        }

        return result;
    }

    /**
     * Same lookup as readIntTable, with one byte per item.
     */
    final byte[] readByteTable(int index) {
        int pos;
        pos = ((indexData[index * 2] & 255) << 8) | (indexData[index * 2 + 1] & 255);
        pos += index * 2;

        int count = ((indexData[pos++] & 255) << 8) | (indexData[pos++] & 255);

        byte[] result = new byte[count];
        for(int i = 0; i < result.length; i++) {
            result[i] = (byte)(indexData[pos++] & 255);
        }

        return result;
    }

    /**
     * Reads an unknown-length resource into 8 KB chunks (at most 32) and then joins them. A new
     * chunk is only started after a full 8192-byte read, so 20000 bytes read as 8192, 8192, 3616,
     * then 0 ends the loop and the copy loop moves 8192, 8192 and 3616 bytes.
     */
    final byte[] readWholeResource(String name) {
        byte[] result = null;
        openResource(name, 0);

        byte[][] chunks = new byte[32][];
        chunks[0] = new byte[8192]; // 8KB chunks
        int chunkIndex = 0;

        int totalRead = 0;
        int chunkRead;
        while((chunkRead = readResourceBytes(chunks[chunkIndex], 0, 8192)) > 0) {
            if(chunkRead > 0) {
                totalRead += chunkRead;
            }
            if(chunkRead == 8192) {
                chunks[++chunkIndex] = new byte[8192];
            }
        }

        closeResource();
        result = new byte[totalRead];

        int offset = 0;
        int pos = 0;
        int copyLen;
        do {
            copyLen = totalRead < 8192? totalRead : 8192;
            System.arraycopy(chunks[pos], 0, result, offset, copyLen);
            // Drops each chunk as soon as it is copied so peak memory falls during the join.
            chunks[pos++] = null;
            offset += copyLen;
        } while((totalRead -= copyLen) > 0);

        return result;
    }

    /**
     * Returns null when the image cannot be created, so callers get null rather than an exception.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Reads the texts for one language: a 16-bit count, then per text a length that includes a
     * terminator byte, len - 1 bytes of text and the terminator.
     */
    private void loadTexts(int textFileIndex) {
        openResource(textFileNames[textFileIndex], 0);
        textCount = readResourceShort();

        texts = new String[textCount];
        for(int i = 0; i < textCount; ++i) {
            short len = (short)(readResourceShort() - 1);
            byte[] bytes = new byte[len];

            readFully(bytes);
            readResourceByte(); // trailing terminator

            char[] chars = new char[len];
            for(int j = 0; j < len; j++) {
                // Byte 0xB7 is rewritten to '#' (35) before conversion.
                if(bytes[j] == -73) {
                    bytes[j] = 35;
                }
                chars[j] = (char)bytes[j];
                // Masks to 0..255 so each byte maps to the Latin-1 character of the same code
                // instead of a sign-extended value.
                chars[j] &= 255;
            }

            texts[i] = new String(chars);
        }

        closeResource();
    }

    /**
     * An index outside the loaded table yields a placeholder string instead of an exception.
     */
    private String getText(int index) {
        try {
            return texts[index];
        } catch(Exception e) {
            return "Invalid Text Pointer";
        }
    }

    /**
     * Creates the store if missing and reads record 1 into dest; returns false for an empty store
     * or any error, closing the store on every path.
     */
    private static boolean readRecordStore(String storeName, byte[] dest) {
        boolean success = false;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            if(store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            }

            store.getRecord(1, dest, 0);
            store.closeRecordStore();
            success = true;
        } catch(Exception e) {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch(Exception ex) {
                    // Ignore
                }
            }
        }

        return success;
    }

    /**
     * The first write adds the record, which becomes record 1 in a new store; later writes
     * overwrite record 1. Errors are swallowed.
     */
    private static void writeRecordStore(String storeName, byte[] src, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if(store.getNumRecords() == 0) {
                store.addRecord(src, 0, length);
            } else {
                store.setRecord(1, src, 0, length);
            }
            store.closeRecordStore();
        } catch(Exception e) {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch(Exception ex) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Sprite fonts take their line metrics from glyph sprites. System fonts with bit 31 set in
     * fontStyle pick the largest MIDP size whose height fits the low bits: fontStyle -2147483635
     * is 0x8000000D, so SIZE_LARGE (16) is tried against 13 px, then SIZE_MEDIUM (0), else
     * SIZE_SMALL (8). A null g only stores the style so text can be measured without drawing.
     */
    private void setTextStyle(Graphics g, int flags, int params, int fontStyle, int fgColor, int bgColor) {
        if((flags & 0x80000000) != 0) {
            // Sprite font: line metrics come from the glyph sprites
            int glyphBase = ((params & -65536) >> 16) + (params & 65535);
            glyphHeight = spriteH[32 + glyphBase] + spriteOffY[32 + glyphBase];
            glyphBaseline = spriteH[33 + glyphBase] + spriteOffY[33 + glyphBase];
        } else {
            this.lastFontStyle = fontStyle;

            int face = flags & 0x7fff7fff;
            int style = params & 0x7fff7fff;
            int maxHeight = fontStyle & 0x7fff7fff;
            int highBits = fontStyle & 0x80008000;

            if((fontStyle & 0x80000000) != 0) {
                // Pick the largest system font that fits in the requested height
                int size = 16;
                if(Font.getFont(face, style, 16).getHeight() > maxHeight) {
                    size = 0;
                    if(Font.getFont(face, style, 0).getHeight() > maxHeight) {
                        size = 8;
                    }
                }
                // Keeps the high flag bits alongside the chosen size; fontFlags stores this
                // adjusted value.
                fontStyle = size | highBits;
            }

            Font fontObj = Font.getFont(face, style, fontStyle & 0x7fff7fff);
            if(g != null) {
                g.setFont(fontObj);
            }

            this.font = fontObj;
        }

        this.fgColor = fgColor;
        this.bgColor = bgColor;
        this.textFlags = flags;
        this.textParams = params;
        this.fontFlags = fontStyle;
    }

    private void setTextColors(int fgColor, int bgColor) {
        this.fgColor = fgColor;
        this.bgColor = bgColor;
    }

    /**
     * Outline bits 31 or 16 in textParams add 2 px, one per side, to the system font height.
     */
    private int getTextHeight() {
        return (textFlags&-2147483648) != 0? glyphHeight : font.getHeight() + ((textParams &-2147418112) != 0? 2 : 0);
    }

    /**
     * Sprite fonts are measured by a dry layout run; system fonts use the Font width plus 2 px for
     * an outline.
     */
    private int getTextWidth(String text) {
        return (textFlags & -2147483648) != 0? instance.drawTextRun(text, getStyleFlags(), (textParams & -65536) >> 16, textParams & 0xffff) : font.stringWidth(text) + ((textParams & -2147418112) != 0? 2 : 0);
    }

    /**
     * Produces the style word layoutText receives; bit 15 set with bit 31 clear makes layoutText
     * lay glyphs out in fixed-width cells, the textFlags 32768 case widening them by sprite 16
     * past the glyph base.
     */
    private int getStyleFlags() {
        int flags = fontFlags;
        if((textFlags & 0x7fffffff) == 32) {
            flags |= 0x8000;
        }

        if((textFlags & 0x7fffffff) == 32768) {
            flags = (flags + spriteW[16 + ((textParams & -65536) >> 16) + (textParams & 0xffff)]) | 0x8000;
        }

        return flags;
    }

    /**
     * Greedy word wrap up to maxWidth px: ' ' ends a word, '_' inserts a space that does not
     * break, '\t' ends the word and starts the next with tabSpaces spaces, '\n' forces a line end.
     * Example: maxWidth 40, words of 25 px, space 4: "ab cd" needs 54 px, so "ab" is emitted and
     * "cd" starts the next line. At most 50 lines fit the buffer.
     */
    private String[] wrapText(String text, int maxWidth, int tabSpaces) {
        String[] lines = new String[50];
        int lineTotal = 0;

        boolean wordDone = false;
        boolean emitLine = false;
        boolean tabPending = false;
        boolean newlinePending = false;
        String currentLine = "";
        String word = "";
        int index = 0;
        int lineWidth = 0;
        int wordWidth = 0;

        // Space width is the difference of two measurements so per-glyph spacing is included.
        int spaceWidth = getTextWidth("a a") - getTextWidth("aa");

        while(index < text.length()) {
            char ch;
            if((ch = text.charAt(index++)) == ' ') {
                wordDone = true;
            } else if(ch == '\n') {
                wordDone = true;
                emitLine = true;
                newlinePending = true;
            } else if(ch == '\t') {
                wordDone = true;
                tabPending = true;
            } else if(ch == '_') {
                word = word + " ";
            } else {
                word = word + ch;
            }

            // The last character always flushes the pending word and line.
            if(index == text.length()) {
                wordDone = true;
                emitLine = true;
                newlinePending = true;
            }

            while(wordDone || emitLine) {
                if(wordDone) {
                    wordDone = false;
                    // A word's width is measured once and kept while it is retried on a fresh
                    // line.
                    if(wordWidth == 0) {
                        wordWidth = getTextWidth(word);
                    }

                    // A word wider than the whole line goes alone on an empty line instead of
                    // looping forever.
                    if(wordWidth > maxWidth && currentLine.length() == 0) {
                        currentLine = word;
                        lineWidth = wordWidth;
                        newlinePending = false;
                        word = "";
                        wordWidth = 0;
                    } else {
                        String candidate = currentLine;
                        int candidateWidth = lineWidth;

                        if(candidate.length() > 0 && word.length() > 0) {
                            candidate = candidate + " ";
                            candidateWidth += spaceWidth;
                        }

                        String joined = candidate + word;
                        int joinedWidth;

                        // On overflow the line is emitted and wordDone stays true, so the same
                        // word is placed again on the empty line in the next pass.
                        if((joinedWidth = candidateWidth + wordWidth) > maxWidth) {
                            emitLine = true;
                            wordDone = true;
                        } else {
                            currentLine = joined;
                            lineWidth = joinedWidth;
                            newlinePending = false;
                            word = "";
                            wordWidth = 0;
                        }
                    }
                }

                if(emitLine) {
                    emitLine = false;
                    lines[lineTotal++] = currentLine;
                    currentLine = "";
                    lineWidth = 0;
                }

                // After a forced break the trailing word also needs its own emitted line; this
                // pushes one more emit round so it is not lost.
                if(newlinePending) {
                    newlinePending = false;
                    emitLine = true;
                }
            }

            if(tabPending) {
                tabPending = false;
                for(int i = 0; i < tabSpaces; ++i) {
                    word = word + " ";
                }
            }
        }

        String[] result = new String[lineTotal];

        while(--lineTotal >= 0) {
            result[lineTotal] = lines[lineTotal];
            lines[lineTotal] = null;
        }

        return result;
    }

    /**
     * Sprite fonts are drawn from the top-left, so the MIDP anchor bits (1 HCENTER, 2 VCENTER, 8
     * RIGHT, 32 BOTTOM, 64 BASELINE) are turned into x/y shifts by hand. System text goes to
     * drawString, first moving the anchor by the 1 px outline.
     */
    private void drawText(Graphics g, String text, int x, int y, int align) {
        if((this.textFlags & -2147483648) != 0) {
            int styleFlags = this.getStyleFlags();
            int spacing = (this.textParams & -65536) >> 16;
            int charSpacing = this.textParams & 0xffff;
            int textWidth = instance.drawTextRun(text, styleFlags, spacing, charSpacing);

            if((align & 1) != 0) {
                x -= textWidth >> 1;
            }

            if((align & 8) != 0) {
                x -= textWidth - 1;
            }

            if((align & 32) != 0) {
                y -= this.glyphHeight - 1;
            }

            if((align & 2) != 0) {
                y -= this.glyphHeight >> 1;
            }

            if((align & 64) != 0) {
                y -= this.glyphBaseline - 1;
            }

            // For sprite fonts fgColor and bgColor act as palette id and palette number.
            instance.layoutText(g, text, x, y, styleFlags, spacing, charSpacing, instance.getPalette(this.fgColor, this.bgColor));
            return;
        }

        int outlineOffset = 0;

        if((this.textParams & -2147418112) != 0) {
            outlineOffset = 1;
        }

        if((align & 4) != 0) {
            x += outlineOffset;
        }

        if((align & 8) != 0) {
            x -= outlineOffset - 1;
        }

        // drawString does not accept VCENTER, so y moves down half a font height and BOTTOM is
        // used; height 16 moves y by 8.
        if((align & 2) != 0) {
            y += this.font.getHeight() * 128 >> 8;
            align = (align & ~2) | 32;
        }

        if((align & 32) != 0) {
            y -= outlineOffset;
        }

        if((align & 16) != 0) {
            y += outlineOffset;
        }

        // The outline is drawn as four offset copies in bgColor (diagonal for bit 15, orthogonal
        // for bit 31) before the fgColor text on top.
        if((this.textParams & -2147418112) != 0) {
            g.setColor(this.bgColor);

            if((this.textParams & 32768) != 0) {
                g.drawString(text, x - 1, y + 1, align);
                g.drawString(text, x - 1, y - 1, align);
                g.drawString(text, x + 1, y + 1, align);
                g.drawString(text, x + 1, y - 1, align);
            }

            if((this.textParams & -2147483648) != 0) {
                g.drawString(text, x + 1, y, align);
                g.drawString(text, x - 1, y, align);
                g.drawString(text, x, y + 1, align);
                g.drawString(text, x, y - 1, align);
            }
        }

        g.setColor(this.fgColor);
        g.drawString(text, x, y, align);
    }

    /**
     * Captures the current style and box geometry and wraps the text with one-space tabs; callers
     * set the style they want first, since drawMessageBox replays this snapshot.
     */
    private void setupMessageBox(String text, int cx, int cy, int margin, int boxWidth, int lineSpacing, int innerColor, int borderColor) {
        this.savedFgColor = this.fgColor;
        this.savedBgColor = this.bgColor;
        this.savedTextFlags = this.textFlags;
        this.savedTextParams = this.textParams;
        this.savedFontStyle = this.lastFontStyle;

        this.messageInnerColor = innerColor;
        this.messageBorderColor = borderColor;
        this.messageCenterX = cx;
        this.messageCenterY = cy;
        this.messageMargin = margin;
        this.messageWidth = boxWidth;
        this.messageLineSpacing = lineSpacing;

        messageLines = wrapText(text, this.messageWidth, 1);
    }

    /**
     * Clearing messageLines is what stops paint from drawing the box.
     */
    private void clearMessageBox() {
        if(messageLines != null) {
            int i;
            for(i = 0; i < messageLines.length; ++i) {
                messageLines[i] = null;
            }
        }

        messageLines = null;
    }

    /**
     * Box height is (lines + 1) times the scaled line pitch: 2 lines, 16 px text and spacing 192
     * give 12 px per line and 36 px. A border of messageMargin px surrounds the inner fill, and
     * lines are centred at pitch steps from the top.
     */
    private void drawMessageBox(Graphics g) {
        setTextStyle(g, savedTextFlags, savedTextParams, savedFontStyle, savedFgColor, savedBgColor);

        int height = (messageLines.length + 1) * (getTextHeight() * messageLineSpacing >> 8);
        g.setClip(messageCenterX - (messageWidth >> 1) - messageMargin, messageCenterY - (height >> 1) - messageMargin, messageWidth + (messageMargin << 1), height + (messageMargin << 1));
        g.setColor(messageBorderColor);
        g.fillRect(messageCenterX - (messageWidth >> 1) - messageMargin, messageCenterY - (height >> 1) - messageMargin, messageWidth + (messageMargin << 1), height + (messageMargin << 1));
        g.setColor(messageInnerColor);
        g.fillRect(messageCenterX - (messageWidth >> 1), messageCenterY - (height >> 1), messageWidth, height);

        for(int i = 0; i < this.messageLines.length; ++i) {
            drawText(g, messageLines[i], messageCenterX, messageCenterY - (height >> 1) + (getTextHeight() * messageLineSpacing >> 8) * (i + 1), 3);
        }
    }

    // Supports %s, %d and %S (optional prefix up to the next '%', skipped for empty values)
    private static String formatString(String format, Object[] args) {
        // %s inserts a String, %d an Integer, and %S takes the text up to the next '%' as a prefix
        // emitted before the value only when the value is non-empty and not "null": "Help%S at: %"
        // with "x" gives "Help at: x" and with "" gives "Help". Other specifiers print the letter,
        // and a '%' with no arguments left is copied as is.
        String result = "";
        int argStart = 0;
        int i = 0;

        while(i < format.length()) {
            char ch;
            if((ch = format.charAt(i++)) == '%' && i < format.length() && argStart < args.length) {
                char formatSpec;
                if((formatSpec = format.charAt(i++)) == 's') {
                    result = result + (String)args[argStart++];
                } else if(formatSpec == 'S') {
                    int tokenStart = i;

                    while(i < format.length() && format.charAt(i++) != '%') {
                        // Continue until next %
                    }

                    String tokenValue = (String)args[argStart++];

                    if(tokenValue != null && tokenValue.length() > 0 && tokenValue.compareTo("null") != 0) {
                        String tokenSuffix = format.substring(tokenStart, i - 1);
                        result = result + tokenSuffix + tokenValue;
                    }
                } else if(formatSpec == 'd') {
                    result = result + (Integer)args[argStart++];
                } else {
                    result = result + formatSpec;
                }
            } else {
                result += ch;
            }
        }

        return result;
    }

    /**
     * Builds default save data: magic, options, lap setting 3, best times from index table 10
     * scaled by lap count (target 20000 ms gives 60000, 100000 and 140000 for 3, 5 and 7 laps) and
     * only the first track unlocked, then stores the persistent 113 bytes.
     */
    private void initSaveData() {
        for(int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }

        saveData[0] = -10;
        saveData[1] = 13;
        saveData[2] = 83;
        saveData[3] = 70;

        instance.saveData[4] = 1;
        instance.saveData[5] = 1;
        instance.saveData[6] = 0;
        instance.saveData[7] = 0;
        instance.saveData[8] = 3;

        int[] targetTimes = readIntTable(10);
        for(int level = 0; level < 3; ++level) {
            for(int j = 0; j < 7; ++j) {
                bestTimes[level][j] = targetTimes[j] * (3 + level * 2);
            }
        }

        for(int i = 0; i < 2; ++i) {
            winCounts[i] = 0;
        }

        for(int level = 0; level < 3; ++level) {
            writeSaveInts(bestTimes[level], 10 + level * 4 * 7, 7);
        }

        unlockFlags[0] = 1;
        for (int i = 1; i < 7; i++) {
            unlockFlags[i] = 0;
        }
        copySaveBytes(unlockFlags, 94, 7);
        writeRecordStore("S", saveData, 113);
    }

    /**
     * Falls back to defaults when no record can be read, unpacks best times and unlocks, then
     * zeroes the session bytes from 113 on so they never carry over between runs.
     */
    private void loadSaveData() {
        if(!readRecordStore("S", saveData)) {
            initSaveData();
        }

        for(int level = 0; level < 3; ++level) {
            bestTimes[level] = readSaveInts(10 + level * 4 * 7, 7);
        }

        unlockFlags = readSaveBytes(94, 7);

        for(int i = 113; i < saveData.length; ++i) {
            saveData[i] = 0;
        }
    }

    /**
     * Repacks best times and unlocks into saveData and stores the 113 persistent bytes.
     */
    private void writeSaveData() {
        for(int level = 0; level < 3; ++level) {
            writeSaveInts(bestTimes[level], 10 + level * 4 * 7, 7);
        }

        copySaveBytes(unlockFlags, 94, 7);
        writeRecordStore("S", saveData, 113);
    }

    /**
     * Copy errors are swallowed, leaving saveData unchanged.
     */
    private void copySaveBytes(byte[] src, int offset, int length) {
        try {
            System.arraycopy(src, 0, saveData, offset, length);
        } catch(Exception e) {
        }

    }

    private byte[] readSaveBytes(int offset, int length) {
        byte[] result = new byte[length];

        try {
            System.arraycopy(saveData, offset, result, 0, length);
        } catch(Exception ex) {
            // Ignore
        }

        return result;
    }

    /**
     * Little-endian, 4 bytes per value: 60000 (0xEA60) is written as 0x60 0xEA 0x00 0x00. Level L
     * lives at 10 + 28*L.
     */
    private void writeSaveInts(int[] values, int offset, int count) {
        try {
            for(int i = 0; i < count; ++i) {
                saveData[offset + i * 4] = (byte)(values[i] & 255);
                saveData[offset + i * 4 + 1] = (byte)(values[i] >> 8 & 255);
                saveData[offset + i * 4 + 2] = (byte)(values[i] >> 16 & 255);
                saveData[offset + i * 4 + 3] = (byte)(values[i] >> 24 & 255);
            }
        } catch(Exception e) {
        }

    }

    /**
     * Inverse of writeSaveInts; on an index error the remaining values stay 0.
     */
    private int[] readSaveInts(int offset, int count) {
        int[] result = new int[count];

        try {
            for(int i = 0; i < count; ++i) {
                result[i] = saveData[offset + i * 4] & 255 | (saveData[offset + i * 4 + 1] & 255) << 8 | (saveData[offset + i * 4 + 2] & 255) << 16 | (saveData[offset + i * 4 + 3] & 255) << 24;
            }
        } catch(Exception ex) {
        }

        return result;
    }

    private static void runGc() {
        System.gc();
    }

    /**
     * Drops every sprite and palette table so the next addPageFile/addPaletteFile sequence starts
     * at sprite, frame and palette index 0.
     */
    private void resetLevelData() {
        loadedPageIndexes = new int[10];
        loadedPages = 0;
        spriteTotal = (frameTotal = (blockTotal = (partTotal = 0)));

        paletteFileNames = new String[10];
        paletteFileOffsets = new int[10];
        paletteCount = 0;
        paletteFileCount = 0;
        spriteMode = null;

        if(spriteImages != null) {
            for(int i = 0; i < spriteImages.length; ++i) {
                spriteImages[i] = null;
            }
        }

        spriteImages = null;
        palettes = null;

        spritePixels = null;
        frameFlags = null;
        frameLastBlocks = null;
        frameFirstBlocks = null;
        blockFlags = null;
        blockParts = null;
        partData = null;
        spriteW = null;
        spriteH = null;
        spriteOffX = null;
        spriteOffY = null;

        loadedPageSpriteCounts = new int[10];
        System.gc();
    }

    /**
     * Reads only the first 32 bytes of each page; the big-endian counts at bytes 6-13 let
     * addPageFile size tables before page bodies load.
     */
    private void loadPageHeaders() {
        for(int pageIndex = 0; pageIndex < this.pageFileNames.length; ++pageIndex) {
            openResource(this.pageFileNames[pageIndex], 0);
            byte[] header = new byte[32];
            readResourceBytes(header, 0, header.length);
            closeResource();

            this.pageSpriteCounts[pageIndex] = (short)(((header[6] & 255) << 8) | (header[7] & 255));
            this.pageFrameCounts[pageIndex] = (short)(((header[8] & 255) << 8) | (header[9] & 255));
            this.pageBlockCounts[pageIndex] = (short)(((header[10] & 255) << 8) | (header[11] & 255));
            this.pagePartCounts[pageIndex] = (short)(((header[12] & 255) << 8) | (header[13] & 255));
        }
    }

    /**
     * Returns a packed id: bits 16-31 the page's first global sprite, bits 12-15 its load slot,
     * bits 0-11 its first frame. After a first page of 40 sprites and 10 frames the second page
     * gets (40 << 16) | (1 << 12) | 10. The name must be in pageFileNames.
     */
    private int addPageFile(String pageFile) {
        int result = this.loadedPages << 12 & 0xf000 | this.frameTotal & 4095 | this.spriteTotal << 16 & -65536;

        int pageIndex;
        for(pageIndex = 0; pageIndex < this.pageFileNames.length && this.pageFileNames[pageIndex].compareTo(pageFile) != 0; ++pageIndex) {
        }

        this.spriteTotal += this.pageSpriteCounts[pageIndex];
        this.frameTotal += this.pageFrameCounts[pageIndex];
        this.blockTotal += this.pageBlockCounts[pageIndex];
        this.partTotal += this.pagePartCounts[pageIndex];

        loadedPageSpriteCounts[loadedPages] = this.pageSpriteCounts[pageIndex];
        loadedPageIndexes[loadedPages] = pageIndex;
        ++loadedPages;
        return result;
    }

    /**
     * Reads each registered page in load order and fills the global tables. Sprite records start
     * at byte 20; a leading word with bit 14 set reuses an earlier sprite of the same page,
     * otherwise it is the pixel word count followed by size, offsets and pixels. Frame records
     * follow, each listing blocks and their parts. Must run after the last addPageFile.
     */
    private void buildSprites() {
        int frameIndex = 0;
        int blockIndex = 0;

        short spriteIndex = 0;

        System.gc();

        this.frameFlags = new int[this.frameTotal];
        this.frameLastBlocks = new short[this.frameTotal];
        this.frameFirstBlocks = new short[this.frameTotal];
        this.blockParts = new short[this.blockTotal];
        this.blockFlags = new short[this.blockTotal];
        this.partData = new short[4 * this.partTotal];
        this.partDataCount = 0;

        this.spriteW = new short[this.spriteTotal];
        this.spriteH = new short[this.spriteTotal];
        this.spriteOffX = new short[this.spriteTotal];
        this.spriteOffY = new short[this.spriteTotal];
        this.spriteMode = new byte[this.spriteTotal];
        this.spritePixels = new short[this.spriteTotal][];
        this.spriteImages = new Image[this.spriteTotal];

        for(int pageId = 0; pageId < this.loadedPages; ++pageId) {
            byte[] pageData = readWholeResource(this.pageFileNames[this.loadedPageIndexes[pageId]]);

            // Page mode from bytes 4-5; its low byte becomes spriteMode for every sprite of the
            // page.
            int pageMode = (pageData[4] & 255) << 8 | (pageData[5] & 255);
            int spriteCountInPage = (pageData[6] & 255) << 8 | (pageData[7] & 255);
            int frameCountInPage = (pageData[8] & 255) << 8 | (pageData[9] & 255);

            // Sprite records start after the fixed page header
            int dataPos = 20;

            short spriteBaseIndex = spriteIndex;

            for(int s = 0; s < spriteCountInPage; ++s) {
                int pixelCount;
                // The shared form copies size, offsets and the pixel array reference of a sprite
                // earlier in this page.
                if(((pixelCount = (pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255)) & 16384) == 16384) {
                    // Shared sprite: copy the referenced entry of this page
                    short srcIndex = (short)((pixelCount & ~0x4000) + spriteBaseIndex);
                    this.spriteW[spriteIndex] = this.spriteW[srcIndex];
                    this.spriteH[spriteIndex] = this.spriteH[srcIndex];
                    this.spriteOffX[spriteIndex] = this.spriteOffX[srcIndex];
                    this.spriteOffY[spriteIndex] = this.spriteOffY[srcIndex];
                    this.spritePixels[spriteIndex] = this.spritePixels[srcIndex];
                } else {
                    // Width in the high byte and height in the low byte, so 0x1008 is 16 wide and
                    // 8 high.
                    int widthHeight = (pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255);
                    this.spriteW[spriteIndex] = (short)((widthHeight & 0xff00) >> 8);
                    this.spriteH[spriteIndex] = (short)(widthHeight & 255);
                    this.spriteOffX[spriteIndex] = (short)((pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255));
                    this.spriteOffY[spriteIndex] = (short)((pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255));

                    this.spritePixels[spriteIndex] = new short[pixelCount];
                    for(int k = 0; k < pixelCount; ++k) {
                        this.spritePixels[spriteIndex][k] = (short)((pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255));
                    }
                }

                this.spriteMode[spriteIndex] = (byte)(pageMode & 255);
                ++spriteIndex;
            }

            for(int r = 0; r < frameCountInPage; ++r) {
                // High byte is the frame's block count, the low nibble its type.
                int frameBlockCount = (pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255);
                int blockCount = (frameBlockCount & 0xff00) >> 8;
                int frameType = frameBlockCount & 15;

                this.frameFlags[frameIndex] = 0;
                if(frameType == 1) {
                    this.frameFlags[frameIndex] |= 1;
                }

                this.frameFirstBlocks[frameIndex] = (short)(blockIndex & 0xffff);
                this.frameLastBlocks[frameIndex] = (short)(this.frameFirstBlocks[frameIndex] + blockCount - 1 & 0xffff);

                for(int b = 0; b < blockCount; ++b) {
                    int blockInfo;
                    // Top nibble is the part count, the low nibble the block flags.
                    int partCount = ((blockInfo = (pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255)) & 0xf000) >> 12;
                    int flags = blockInfo & 15;

                    this.blockFlags[blockIndex] = (short)(flags << 8);
                    this.blockParts[blockIndex] = (short)(this.partDataCount & 4095 | (partCount & 15) << 12);

                    for(int s = 0; s < partCount; ++s) {
                        this.partData[this.partDataCount] = (short)((pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255));
                        this.partData[this.partDataCount + 1] = (short)((pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255));

                        int packedIdx = (pageData[dataPos++] & 255) << 8 | (pageData[dataPos++] & 255);
                        // Page-relative sprite index in the low 14 bits is turned into a global
                        // index by adding the page's first sprite.
                        this.partData[this.partDataCount + 2] = (short)((packedIdx & 16383) + spriteBaseIndex);
                        this.partData[this.partDataCount + 3] = (short)((packedIdx & 0xc000) >> 14);

                        this.partDataCount += 4;
                    }

                    ++blockIndex;
                }

                ++frameIndex;
            }
        }
    }

    /**
     * Registers a palette file and returns its base id; two files get 0 and 18. Each file may hold
     * at most 18 palettes.
     */
    private int addPaletteFile(String fileName, int fileOffset) {
        int offset = this.paletteCount;
        this.paletteCount += 18;

        this.paletteFileNames[this.paletteFileCount] = fileName;
        this.paletteFileOffsets[this.paletteFileCount] = fileOffset;

        ++this.paletteFileCount;
        return offset;
    }

    /**
     * Each registered file is read at its offset: palette length and count as shorts, then the
     * palettes, placed at 18-slot steps in registration order.
     */
    private void loadPalettes() {
        int offset = 0;
        this.palettes = new short[this.paletteCount][];

        for(int i = 0; i < this.paletteFileCount; ++i) {
            openResource(this.paletteFileNames[i], this.paletteFileOffsets[i]);
            short paletteLength = readResourceShort();
            short palettesInFile = readResourceShort();

            for(int j = 0; j < palettesInFile; ++j) {
                this.palettes[j + offset] = new short[paletteLength];
                readShortArray(this.palettes[offset + j]);
            }

            offset += 18;
            closeResource();
        }
    }

    final short[] getPalette(int paletteId, int index) {
        return this.palettes[paletteId + index];
    }

    /**
     * Draws each part's sprite at its offset. Flag bit 18 mirrors horizontally: x becomes -x - w -
     * 2*offX so the part's span reflects around the block origin; x 5, offX 2, w 10 spans 7..17
     * and mirrored -17..-7.
     */
    final void drawBlock(Graphics g, int x, int y, int blockIndex, int flags, short[] palette) {
        int dataPos = this.blockParts[blockIndex] & 4095;
        int partCount = (this.blockParts[blockIndex] & 0xf000) >> 12;
        int transform = 0;
        boolean mirrored = false;

        if((flags & 262144) != 0) {
            transform = 8192;
            mirrored = true;
        }

        while(partCount > 0) {
            --partCount;

            short dataIdx = this.partData[dataPos + 2];

            int srcX = this.partData[dataPos];
            short srcY = this.partData[dataPos + 1];

            if(mirrored) {
                srcX = -srcX + (-this.spriteW[dataIdx] - this.spriteOffX[dataIdx] - this.spriteOffX[dataIdx]);
            }

            drawSprite(g, x + srcX, y + srcY, dataIdx, transform, palette);
            dataPos += 4;
        }
    }

    /**
     * Lays text out without drawing and returns the right edge, which is the text width.
     */
    private int drawTextRun(String text, int charSpacing, int base, int glyphOffset) {
        return layoutText(null, text, 0, 0, charSpacing, base, glyphOffset, null) >> 16;
    }

    /**
     * Walks the text drawing glyph sprites (or only measuring when g is null) and returns maxX <<
     * 16 | maxY of the drawn extent. '\b' toggles a 128-glyph offset, '\n' and '\t' start a new
     * line, '\r' makes later lines start at the current x. Glyphs 5 and 6 px wide with spacing -1
     * end at x 10, so the width is 10.
     */
    private int layoutText(Graphics g, String text, int x, int y, int charSpacing, int base, int glyphOffset, short[] palette) {
        int maxX = -1;
        short maxY = -1;

        // Empty text returns 0 before any metric lookup.
        if(text.length() == 0) {
            return 0;
        }

        int lineHeight = 0;
        boolean lineStart = true;
        boolean newLine = false;
        int fixedWidth = 0;
        boolean indent = false;

        // Bit 15 set with bit 31 clear selects fixed-width cells, the other bits giving the cell
        // width.
        if((charSpacing & -2147450880) == 32768) {
            charSpacing = fixedWidth = charSpacing & ~0x8000;
        }

        int glyphBase = glyphOffset + ((base & -65536) >> 16);
        int lineStartX = x;
        int length = text.length();
        int shift = 0;
        int charIndex = 0;

        do {
            char ch;
            switch(ch = text.charAt(charIndex)) {
                case '\b':
                    shift ^= 128;
                    break;
                case '\t':
                    newLine = true;
                    lineStart = true;
                    indent = true;
                    break;
                case '\n':
                    newLine = true;
                    lineStart = true;
                    indent = false;
                    break;
                case '\r':
                    lineStartX = x;
                    lineStart = true;
                    break;
                default: {
                    int glyph = glyphBase + (ch - 32) + shift;

                    // The first visible glyph after a break sets the line advance: its height + 1,
                    // or 7 after a '\t'; the y move is applied lazily on that glyph.
                    if(ch != ' ' && lineStart) {
                        if(indent) {
                            lineHeight = 6;
                        } else {
                            lineHeight = this.spriteH[glyph];
                        }

                        indent = false;
                        ++lineHeight;
                        lineStart = false;
                    }

                    if(newLine) {
                        y += lineHeight;
                        x = lineStartX;
                        newLine = false;
                    }

                    if(ch != ' ') {
                        int drawX = x;
                        if(fixedWidth != 0) {
                            // In fixed-width mode each glyph is centred in its cell.
                            drawX += fixedWidth - (this.spriteW[glyph] + this.spriteOffX[glyph]) >> 1;
                        }

                        if(g != null) {
                            drawSprite(g, drawX, y, glyph, 0, palette);
                        }

                        if(fixedWidth != 0) {
                            x += fixedWidth;
                        } else {
                            x += this.spriteW[glyph] + this.spriteOffX[glyph];
                        }

                        short bottomY = (short)(this.spriteH[glyph] + (y + this.spriteOffY[glyph]));
                        if(x > maxX) {
                            maxX = x;
                        }

                        if(bottomY > maxY) {
                            maxY = bottomY;
                        }

                        if(fixedWidth == 0) {
                            x += charSpacing;
                        }
                        break;
                    }

                    // A space only advances: a cell in fixed mode, otherwise 4 px, and it does not
                    // grow the extent.
                    if(fixedWidth != 0) {
                        x += fixedWidth;
                        break;
                    }

                    x += 4;
                    break;
                }
            }
        } while(++charIndex < length);

        return maxX << 16 | maxY & 0xffff;
    }

    /**
     * Skips sprites fully outside the 208x208 screen. Mode 0 draws the prebuilt image, through
     * DirectGraphics when a transform is given; other modes decode into a fresh ARGB 4444 buffer
     * on every call.
     */
    final void drawSprite(Graphics g, int x, int y, int index, int transform, short[] palette) {
        int screenX = x + this.spriteOffX[index];
        int screenY = y + this.spriteOffY[index];

        if(screenX < 208 && screenY < 208 && screenX + this.spriteW[index] > 0 && screenY + this.spriteH[index] > 0) {
            if(this.spriteMode[index] == 0) {
                if(transform == 0) {
                    g.drawImage(this.spriteImages[index], screenX, screenY, 0);
                } else {
                    DirectUtils.getDirectGraphics(g).drawImage(this.spriteImages[index], screenX, screenY, 0, transform);
                }

            } else {
                // The 32 spare entries cover the extra pixels unpacked when width*height is not a
                // multiple of the pixels held per source short.
                short[] buffer = new short[this.spriteW[index] * this.spriteH[index] + 32];
                buffer = decodeSprite(index, palette, buffer);

                DirectUtils.getDirectGraphics(g).drawPixels(buffer, true, 0, this.spriteW[index], screenX, screenY, this.spriteW[index], this.spriteH[index], transform, 4444);
            }
        }
    }

    /**
     * Modes 2 and 4 fill outputBuffer; any other mode returns null.
     */
    private short[] decodeSprite(int index, short[] palette, short[] outputBuffer) {
        switch(this.spriteMode[index]) {
            case 2:
                unpack2bpp(outputBuffer, this.spritePixels[index], palette);
                return outputBuffer;
            case 4:
                unpack4bpp(outputBuffer, this.spritePixels[index], palette);
                return outputBuffer;
        }

        return null;
    }

    /**
     * Four 4-bit indices per short, low nibble first: 0x4321 gives palette entries 1, 2, 3, 4.
     */
    private static void unpack4bpp(short[] dest, short[] src, short[] palette) {
        int srcIndex = 0;
        int destIndex = 0;
        int length;

        if((length = src.length) != 0) {
            do {
                short pixel;
                dest[destIndex++] = palette[(pixel = src[srcIndex++]) & 15];
                dest[destIndex++] = palette[pixel >> 4 & 15];
                dest[destIndex++] = palette[pixel >> 8 & 15];
                dest[destIndex++] = palette[pixel >> 12 & 15];
            } while(--length != 0);
        }

    }

    /**
     * Eight 2-bit indices per short, lowest bits first: 0x00E4 gives entries 0, 1, 2, 3 and then 0
     * four times.
     */
    private static void unpack2bpp(short[] dest, short[] src, short[] palette) {
        int srcIndex = 0;
        int destIndex = 0;
        int len;

        if((len = src.length) != 0) {
            do {
                short pixel;
                dest[destIndex++] = palette[(pixel = src[srcIndex++]) & 3];
                dest[destIndex++] = palette[pixel >> 2 & 3];
                dest[destIndex++] = palette[pixel >> 4 & 3];
                dest[destIndex++] = palette[pixel >> 6 & 3];
                dest[destIndex++] = palette[pixel >> 8 & 3];
                dest[destIndex++] = palette[pixel >> 10 & 3];
                dest[destIndex++] = palette[pixel >> 12 & 3];
                dest[destIndex++] = palette[pixel >> 14 & 3];
            } while(--len != 0);
        }

    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }

    /**
     * Loads the menu tables, then runs stepLoad until loadPhase reaches 0; only the first of the
     * four passes builds the Bezier and trig tables.
     */
    private void loadMenus() {
        menuTable = readIntTable(8);
        scriptTable = readIntTable(9);
        loadPhase = 4;

        while(loadPhase != 0) {
            stepLoad();
        }

    }

    /**
     * Loads the menu sprite page and palette file into freshly reset tables, then the background,
     * menu data and first menu. On the first call it allocates savedSelections and stores link
     * availability and the midlet mode in session bytes 116 and 117. Without a chosen language the
     * root is pushed and the language menu opened.
     */
    private void startMenu() {
        redrawFlags = 0;
        menuReady = false;
        menuInitialized = false;

        runGc();
        resetLevelData();

        menuPageId = addPageFile("/16");
        menuPaletteId = addPaletteFile("/24", 144);

        loadPalettes();
        buildSprites();
        setSoftKeys(menuPageId, menuPageId, 2, (menuPageId & -65536) >> 16);

        itemX = new short[50];
        itemY = new short[50];
        itemFlags = new short[50];
        itemCodes = new short[50];
        itemLabels = new String[50];

        lineCount = 0;
        itemCount = 0;
        menuStack = new int[30];

        if(!gameLoaded) {
            savedSelections = new int[20];

            instance.saveData[116] = (byte)(instance.linkActive? 1 : 0);
            instance.saveData[117] = (byte) instance.midlet.getMode();
            instance.midlet.ackMode();
        }

        backgroundImage = loadImage("/19");
        loadMenus();

        gameLoaded = true;

        runGc();
        System.gc();

        firstMenuId = Integer.MIN_VALUE;
        stackDepth = 0;
        if(saveData[7] == 0) {
            pushMenu(Integer.MIN_VALUE);
            firstMenuId = -2147483642;
        }

        if(firstMenuId == Integer.MIN_VALUE) {
            openMenu(Integer.MIN_VALUE, 0);
        } else {
            openMenu(firstMenuId, -1);
        }

        System.gc();
    }

    /**
     * Drops menu tables and images and resets sprite data before the race loads its own.
     */
    private void endMenu() {
        menuReady = false;

        backgroundImage = null;
        carouselPreview = null;

        stopSound();

        clearMenuItems();

        itemCodes = null;
        itemFlags = null;
        itemY = null;
        itemX = null;
        itemLabels = null;
        menuStack = null;
        menuTable = null;
        scriptTable = null;

        runGc();
        resetLevelData();
        System.gc();
    }

    /**
     * Returns 0 to stay, 1 to exit the application or 3 to start a race. Nothing happens until the
     * menu delay has expired; the first pass after that only clears keys and starts the menu tune.
     * Key bits come from handleKey: 1 and 2 move up and down, 4 and 8 left and right; in a
     * multiplayer session the remote player's keys drive the menu.
     */
    private byte updateMenu() {
        if(!menuDelayDone) {
            return 0;
        }

        menuReady = true;

        if(!menuInitialized) {
            menuInitialized = true;
            keysDown = 0;
            this.keysJustPressed = 0;

            if(stackDepth == 0 || stackDepth != 0 && firstMenuId == -2147483642) {
                playTune(1);
                firstMenuId = Integer.MIN_VALUE;
            }

            return 0;
        }

        int keys = this.keysJustPressed;
        if(linkActive && link.isMultiplayer()) {
            keys = link.remoteKeys[0];
        }

        // Header bit 256 starts a race immediately with race settings from session bytes 113-115
        // and a 3 s delay before the race screen runs.
        if((menuFlags & 256) != 0) {
            setTimer(3000);
            raceMode = saveData[113];
            subMode = saveData[114];
            flagState = saveData[115];
            if(raceMode == 2) {
                selectedTrack = saveData[9];
            }

            createOverlays();

            raceState = 11;
            pendingState = 0;
            pendingMode = 2;
            return 3;
        }

        if((menuFlags & 2) != 0) {
            // Scroll range is 0 down to -(lineCount - visible lines); 20 lines at 13 px give 13
            // visible and a range of -7..0.
            if((keys & 2) != 0 && scrollOffset > -(lineCount - 169 / getTextHeight())) {
                --scrollOffset;
                redrawFlags |= 0xffff;
            }

            if((keys & 1) != 0 && scrollOffset < 0) {
                ++scrollOffset;
                redrawFlags |= 0xffff;
            }
        }

        if((menuFlags & 4) != 0) {
            if((keys & 8) != 0 && carouselIndex < carouselMax) {
                ++carouselIndex;
                redrawFlags |= 0xffff;
                if(carouselType == 0) {
                    buildMoreGamesMenu();
                }

                if(carouselType == 1) {
                    selectedTrack = (byte)(carouselIndex & 127);
                    buildTrackMenu();
                }
            }

            if((keys & 4) != 0 && carouselIndex > 0) {
                --carouselIndex;
                redrawFlags |= 0xffff;
                if(carouselType == 0) {
                    buildMoreGamesMenu();
                }

                if(carouselType == 1) {
                    selectedTrack = (byte)(carouselIndex & 127);
                    buildTrackMenu();
                }
            }
        }

        // Plain lists wrap around at both ends.
        if((menuFlags & 1) != 0) {
            if((keys & 2) != 0) {
                setItemHighlight(0, selectedItem);
                ++selectedItem;
                if(selectedItem >= itemCount) {
                    selectedItem = 0;
                }

                setItemHighlight(1, selectedItem);
            }

            if((keys & 1) != 0) {
                setItemHighlight(0, selectedItem);
                --selectedItem;
                if(selectedItem < 0) {
                    selectedItem = itemCount - 1;
                }

                setItemHighlight(1, selectedItem);
            }
        }

        // Flag 8 menus only move between the last two items.
        if((menuFlags & 8) != 0) {
            if((keys & 2) != 0) {
                setItemHighlight(0, selectedItem);
                ++selectedItem;
                if(selectedItem >= itemCount) {
                    selectedItem = itemCount - 2;
                }

                setItemHighlight(1, selectedItem);
            }

            if((keys & 1) != 0) {
                setItemHighlight(0, selectedItem);
                --selectedItem;
                if(selectedItem < itemCount - 2) {
                    selectedItem = itemCount - 1;
                }

                setItemHighlight(1, selectedItem);
            }
        }

        if(nextBlinkTime < System.currentTimeMillis()) {
            nextBlinkTime = System.currentTimeMillis() + 333L;
            redrawFlags |= 0xffff;
            blinkState ^= 1;
        }

        // Accept keys (-5, -6 and '5') run the item's script; scripts report an outcome in
        // saveData[118]: 2 language chosen, 3 and 4 start the link in two modes, 5 and 6 return 1
        // after setting or clearing the selected entry.
        if((menuFlags & 16384) != 0 && (keys & 268435504) != 0) {
            saveData[118] = 0;
            int chosen = selectedItem;
            runScript(itemCodes[selectedItem], scriptTable);

            switch(saveData[118]) {
                case 2:
                    // The chosen row number becomes the language, then texts reload and the menu
                    // reopens in that language.
                    instance.saveData[6] = (byte)(chosen & 15);
                    saveData[7] = 1;
                    writeRecordStore("S", saveData, 113);
                    loadTexts(instance.saveData[6]);
                    openMenu(currentMenuId, -1);
                    return 0;
                case 3:
                    if(linkActive) {
                        if(link.isAvailable()) {
                            link.start(1);
                            break;
                        }

                        openMenu(0, 2);
                        openMenu(-2147483638, 1);
                        return 0;
                    }
                    break;
                case 4:
                    if(linkActive) {
                        if(link.isAvailable()) {
                            link.start(2);
                            break;
                        }

                        openMenu(0, 2);
                        openMenu(-2147483638, 1);
                        return 0;
                    }
                    break;
                case 5:
                    if(carouselIndex < 4) {
                        CTmidlet.selectedEntry = CTmidlet.entries[carouselIndex];
                    }

                    return 1;
                case 6:
                    CTmidlet.selectedEntry = null;
                    return 1;
                default:
                    break;
            }
        }

        // The -7 soft key goes back: without a language or with an empty stack it opens a fixed
        // menu, otherwise it closes any link and pops one level.
        if((menuFlags & 0x8000) != 0 && (keys & 536870912) != 0) {
            if(saveData[7] == 0) {
                openMenu(-2147483637, 1);
                return 0;
            }

            if(stackDepth != 0) {
                if(linkActive) {
                    link.close();
                }

                openMenu(0, 2);
                return 0;
            }

            openMenu(-2147483637, 1);
            return 0;
        }

        // While a link is active, menus watching it pop back when the link is lost; a new
        // multiplayer session pops two levels, resets track and laps and opens the track menu.
        if(linkActive) {
            if((menuFlags & 512) != 0) {
                if(link.isLost()) {
                    link.close();
                    openMenu(0, 2);
                    return 0;
                }

                if(link.isMultiplayer()) {
                    openMenu(0, 2);
                    openMenu(0, 2);
                    selectedTrack = 0;
                    instance.saveData[8] = 3;
                    openMenu(-2147483634, 1);
                    return 0;
                }
            }

            if((menuFlags & 4) != 0 && link.isLost()) {
                link.close();
                openMenu(0, 2);
                return 0;
            }
        }

        return 0;
    }

    /**
     * No bounds check; the stack holds 30 entries.
     */
    private void pushMenu(int menuId) {
        menuStack[stackDepth++] = menuId;
    }

    /**
     * Action 0 clears the stack, 1 pushes the current menu with its selection saved, 2 pops and
     * reopens the saved menu, ignoring menuId. menuTable is a list of id, header, item words, -1;
     * the header's low 16 bits are menuFlags, bits 16-19 the start selection or carousel size,
     * bits 20-23 the carousel type or a save slot.
     */
    private void openMenu(int menuId, int action) {
        clearMenuItems();
        switch(action) {
            case 0:
                stackDepth = 0;
                break;
            case 1:
                savedSelections[currentMenu] = selectedItem;
                menuStack[stackDepth++] = currentMenu | Integer.MIN_VALUE;
                break;
            case 2:
                savedSelections[currentMenu] = selectedItem;
                menuId = menuStack[--stackDepth];
                break;
            default:
                break;
        }

        int offset = 0;
        // Linear search for the menu id; the header is the word right after it.
        while(offset < menuTable.length && menuTable[offset++] != menuId) {
        }

        int header = menuTable[offset++];

        menuFlags = header & 0xffff;
        if ((menuFlags & 2048) != 0) {
            setTextStyle(null, -2147483584, 247, -1, menuPaletteId, 1);
        } else {
            setTextStyle(null, -2147483584, 7, -1, menuPaletteId, 0);
        }

        int itemScript;
        while((itemScript = menuTable[offset++]) != -1) {
            itemCodes[itemCount] = (short)(itemScript & 1023);
            itemFlags[itemCount] = 0;
            addMenuItem(itemCount, itemScript);
            ++itemCount;
        }

        currentMenu = menuId & Integer.MAX_VALUE;
        currentMenuId = menuId;
        scrollOffset = 0;
        selectedItem = 0;

        // Lists are centred in the 169 px area below y 26 with rows 1.375 text heights apart
        // (352/256): 16 px text gives 22 px rows, and 5 rows give an offset of (169 - 110) / 2 +
        // 26 = 55.
        if((menuFlags & 9) != 0) {
            scrollOffset = (169 - (getTextHeight() * 352 >> 8) * itemCount) / 2 + 26;

            for(int i = 0; i < itemCount; ++i) {
                itemY[i] = (short)((getTextHeight() * 352 >> 8) * i);
            }

            int startSel = (header & 983040) >> 16;
            if((menuFlags & 1) != 0) {
                // Start selection 15 restores the last selection of this menu, 14 reads it from
                // the save byte named in bits 20-23.
                if(startSel == 15) {
                    selectedItem = savedSelections[currentMenu];
                } else if(startSel == 14) {
                    selectedItem = saveData[(header & 15728640) >> 20];
                } else {
                    selectedItem = (header & 983040) >> 16;
                }
            }

            if((menuFlags & 8) != 0) {
                selectedItem = itemCount - 2;
            }

            setItemHighlight(1, selectedItem);
        }

        // Text shorter than a page is pushed down by about 0.44 of the spare lines: 13 visible and
        // 5 used gives (8 * 112) >> 8 = 3.
        if((menuFlags & 2) != 0 && lineCount < 169 / getTextHeight()) {
            scrollOffset = (169 / getTextHeight() - lineCount) * 112 >> 8;
        }

        carouselPreview = null;
        if((menuFlags & 4) != 0) {
            carouselMax = ((header & 983040) >> 16) - 1;
            carouselType = (header & 15728640) >> 20;

            if(action == 1) {
                if(carouselType == 1) {
                    carouselIndex = selectedTrack;
                } else {
                    carouselIndex = 0;
                }
            }

            if(carouselType == 0) {
                buildMoreGamesMenu();
            }

            if(carouselType == 1) {
                // The last track stays out of the carousel until it is unlocked.
                if(unlockFlags[unlockFlags.length - 1] == 0) {
                    --carouselMax;
                }

                buildTrackMenu();
            }
        }

        redrawFlags |= 0xffff;
    }

    /**
     * Clears only the used entries, walking itemCount back to 0.
     */
    private void clearMenuItems() {
        while(itemCount > 0) {
            --itemCount;
            itemCodes[itemCount] = 0;
            itemFlags[itemCount] = 0;
            itemLabels[itemCount] = null;
        }

        lineCount = 0;
    }

    /**
     * Rebuilds the carousel page for type 0: preview image, a description text and, when accepting
     * is allowed, an action item. Accept needs midlet mode 2 in session byte 117 and an existing
     * entry for this index. Items spread evenly between the preview and y 195: top 4 with 2 items
     * gives steps of 63 and y 67 and 130.
     */
    private void buildMoreGamesMenu() {
        clearMenuItems();

        carouselPreview = null;
        if(carouselIndex < carouselFiles[carouselType].length) {
            carouselPreview = loadImage(carouselFiles[carouselType][carouselIndex]);
        }

        previewY = 45;
        menuFlags &= -16385;

        if(instance.saveData[117] == 2 && carouselIndex < 4 && CTmidlet.entries[carouselIndex] != null) {
            menuFlags |= 16384;
        }

        // Addition binds tighter than the shift, so this is (67 + carouselIndex) << 10, the text
        // id field of a script word.
        addMenuItem(itemCount, 67 + carouselIndex << 10);
        ++itemCount;

        if((menuFlags & 16384) != 0) {
            int textShift = 0;
            if(carouselIndex == carouselFiles[carouselType].length) {
                ++textShift;
            }

            addMenuItem(itemCount, 71 + textShift << 10);
            ++itemCount;
        }

        int top = 4;
        if(carouselPreview != null) {
            top = 45 + (carouselPreview.getHeight() >> 1);
        }

        int step = (195 - top) / (itemCount + 1);
        for(int i = 0; i < itemCount; ++i) {
            itemY[i] = (short)(top + step * (i + 1));
        }

        selectedItem = 0;
        // Accept runs script 2 whatever item is highlighted.
        itemCodes[selectedItem] = 2;
    }

    /**
     * Rebuilds the track carousel page: a heading, the track name and either a locked text or the
     * best time for the current lap setting, formatted m'ss''t, so 83450 ms shows 1'23''4. Locked
     * tracks can still be picked in a multiplayer session.
     */
    private void buildTrackMenu() {
        clearMenuItems();

        carouselPreview = null;
        if(carouselIndex < carouselFiles[carouselType].length) {
            carouselPreview = loadImage(carouselFiles[carouselType][carouselIndex]);
        }

        previewY = 76;

        addMenuItem(itemCount, 18432);
        itemY[itemCount] = 20;
        ++itemCount;

        addMenuItem(itemCount, 87 + carouselIndex << 10);
        itemY[itemCount] = 135;
        ++itemCount;

        if(unlockFlags[carouselIndex] == 0 && (!linkActive || !link.isMultiplayer())) {
            menuFlags &= -16385;
            itemLabels[itemCount] = getText(13);
        } else {
            menuFlags |= 16384;

            int best = bestTimes[(instance.saveData[8] >> 1) - 1][carouselIndex];
            itemLabels[itemCount] = new StringBuffer().append(Integer.toString(best / 60000)).append("'").append(best % 60000 < 10000? "0" : "").append(Integer.toString(best % 60000 / 1000)).append("''").append(Integer.toString(best % 1000 / 100)).toString();
        }

        itemX[itemCount] = (short)centerX(itemLabels[itemCount]);
        itemY[itemCount] = 166;
        ++itemCount;

        selectedItem = 0;
        // Accept runs script 24.
        itemCodes[selectedItem] = 24;
    }

    /**
     * Decodes a script word: bits 10-18 text id, 19-25 a save slot, 26-28 a kind. Kind 1 hides the
     * item while session byte 113 + slot is 0; kind 2 appends option text 50 + value and kind 3
     * the number itself. The caller increments itemCount after this returns, which is why a hidden
     * item decrements it.
     */
    private void addMenuItem(int menuId, int script) {
        int textId = (script & 523264) >> 10;
        int scriptId = (script & 66584576) >> 19;

        if((script & 469762048) == 67108864 && saveData[113 + scriptId] == 0) {
            --itemCount;
            return;
        }

        // Text screens turn one text into one item per wrapped line; the final decrement balances
        // the caller's increment.
        if((menuFlags & 14) != 0) {
            int wrapWidth = 200;
            if((menuFlags & 16) != 0) {
                wrapWidth = 203;
            }

            String itemText = getText(textId);

            if(textId == 63) {
                // Text 63 is a format string filled by formatString, the last value coming from
                // the application property "Support".
                itemText = formatString(itemText, new Object[] {"PedrosaGP 2007", "1.0.0", "Example Games", instance.midlet.getAppProperty("Support")});
            }

            String[] wrapped = wrapText(itemText, wrapWidth, 4);

            for(int i = 0; i < wrapped.length; ++i) {
                itemLabels[itemCount] = wrapped[i];
                itemX[itemCount] = (short)centerX(itemLabels[itemCount]);
                // Lines start below a top margin of 26 + half the unused page height + one line;
                // 13 px text gives 13 full lines and a first y of 39.
                itemY[itemCount] = (short)(lineCount * getTextHeight() + (26 + (169 - 169 / getTextHeight() * getTextHeight()) / 2 + getTextHeight()));
                ++itemCount;
                ++lineCount;
            }

            --itemCount;
        }

        if((menuFlags & 1) != 0) {
            switch(script & 469762048) {
                case 134217728:
                    itemLabels[menuId] = new StringBuffer().append(getText(textId)).append("  ").append(getText(50 + saveData[scriptId])).toString();
                    break;
                case 201326592:
                    itemLabels[menuId] = new StringBuffer().append(getText(textId)).append("  ").append(Integer.toString(saveData[scriptId])).toString();
                    break;
                default:
                    itemLabels[menuId] = getText(textId);
                    break;
            }

            itemX[menuId] = (short)centerX(itemLabels[menuId]);
        }

        redrawFlags |= 0xffff;
    }

    /**
     * Flag 16 centres in 208 px, flag 32 places at x 4, otherwise the text is right-aligned to x
     * 204.
     */
    private int centerX(String text) {
        return (menuFlags & 16) != 0? 208 - getTextWidth(text) >> 1 : ((menuFlags & 32) != 0? 4 : 204 - getTextWidth(text));
    }

    /**
     * Finds the first word equal to scriptId and executes words until -1, returning 0, or -1 if
     * none matches. The top 4 bits are the opcode: 1 opens a condition testing saveData[slot] ==
     * value, 2 is else, 3 ends it, keeping up to 10 nested levels. Active opcodes: 8 pop menu, 9
     * drop stack entries, 10 add item, 11 tune, 12 stop sound, 13 vibrate, 4 return, 5 set a byte,
     * 6 copy a byte, 7 open a submenu.
     */
    private byte runScript(int scriptId, int[] script) {
        int depth = 0;
        boolean[] conditions = new boolean[10];
        for(int i = 0; i < 10; i++) {
            conditions[i] = true;
        }

        boolean active = true;

        for(int pos = 0; pos < script.length; pos++) {
            if(script[pos] == scriptId) {
                for(; script[pos] != -1; pos++) {
                    int argument = script[pos] & 268435455;
                    // Slot is bits 8-15 and value bits 0-7, so word 0x10000503 tests saveData[5]
                    // == 3.
                    int slot = (script[pos] & 0xff00) >> 8;
                    byte value = (byte)(script[pos] & 255);

                    int opcode;
                    switch(opcode = script[pos] & -268435456) {
                        case 268435456:
                            conditions[depth++] = active;
                            if(active) {
                                active = saveData[slot] == value;
                            }
                            break;
                        case 536870912:
                            // Else only flips when the enclosing level is active, so a skipped
                            // block stays skipped.
                            if(conditions[depth - 1]) {
                                active = !active;
                            }
                            break;
                        case 805306368:
                            --depth;
                            active = conditions[depth];
                            break;
                        default:
                            break;
                    }

                    if(active) {
                        switch(opcode) {
                            case -2147483648:
                                openMenu(0, 2);
                                break;
                            case -1879048192:
                                stackDepth -= argument;
                                if(stackDepth < 0) {
                                    stackDepth = 0;
                                }
                                break;
                            case -1610612736:
                                addMenuItem(selectedItem, argument << 10);
                                break;
                            case -1342177280:
                                playTune(1);
                                break;
                            case -1073741824:
                                stopSound();
                                break;
                            case -805306368:
                                vibrate(333);
                                break;
                            case 1073741824:
                                return 0;
                            case 1342177280:
                                saveData[slot] = value;
                                // Writes below 113 are persistent settings and are stored at once;
                                // session bytes are not.
                                if(slot < 113) {
                                    writeRecordStore("S", saveData, 113);
                                }
                                break;
                            case 1610612736:
                                saveData[slot] = saveData[value];
                                break;
                            case 1879048192:
                                openMenu(slot | Integer.MIN_VALUE, 1);
                                break;
                            default:
                                break;
                        }
                    }
                }

                return 0;
            }
        }

        return -1;
    }

    /**
     * Bit 7 of itemFlags marks the highlighted item.
     */
    private void setItemHighlight(int state, int itemIndex) {
        if(state == 0) {
            itemFlags[itemIndex] &= -129;
            redrawFlags |= 0xffff;
        } else if(state == 1) {
            itemFlags[itemIndex] |= 128;
            redrawFlags |= 0xffff;
        }

    }

    /**
     * Draws the current items; with flag 512 the first item disappears on alternate blink phases.
     */
    private void drawMenuItems(Graphics g) {
        if((menuFlags & 2048) != 0) {
            setTextStyle(g, -2147483584, 247, -1, menuPaletteId, 1);
        } else {
            setTextStyle(g, -2147483584, 7, -1, menuPaletteId, 0);
        }

        for(int idx = 0; idx < itemCount; ++idx) {
            if(idx != 0 || (menuFlags & 512) == 0 || blinkState != 0) {
                if((menuFlags & 2) != 0) {
                    // Text screen lines are drawn only when their scrolled y lies between the page
                    // top and the last visible line.
                    if(itemY[idx] + scrollOffset * getTextHeight() < 169 / getTextHeight() * getTextHeight() + (26 + (169 - 169 / getTextHeight() * getTextHeight()) / 2 + getTextHeight()) - 1) {
                        if(itemY[idx] + scrollOffset * getTextHeight() >= 26 + (169 - 169 / getTextHeight() * getTextHeight()) / 2 + getTextHeight() - 1) {
                            drawText(g, itemLabels[idx], itemX[idx], itemY[idx] + scrollOffset * getTextHeight() - getTextHeight(), 6);
                        }
                    }
                }

                if((menuFlags & 13) != 0) {
                    String label = itemLabels[idx];
                    short labelX = itemX[idx];

                    // The highlight is two stepped bars, one 1 px larger, centred on the row
                    // height.
                    if((itemFlags[idx] & 128) != 0) {
                        g.setClip(0, 0, 208, 208);
                        g.setColor(8416000);

                        fillBar(g, 2, itemY[idx] + scrollOffset - ((getTextHeight() * 352 >> 8) * 128 >> 8), 204, getTextHeight() * 352 >> 8, 2);

                        g.setColor(10103829);

                        fillBar(g, 2, itemY[idx] + scrollOffset - ((getTextHeight() * 352 >> 8) * 128 >> 8), 203, (getTextHeight() * 352 >> 8) - 1, 2);
                    }

                    drawText(g, label, labelX, itemY[idx] + scrollOffset, 6);
                }
            }
        }

        if((menuFlags & 4) != 0 && carouselPreview != null) {
            g.setClip(208 - carouselPreview.getWidth() >> 1, previewY - (carouselPreview.getHeight() >> 1), carouselPreview.getWidth(), carouselPreview.getHeight());
            g.drawImage(carouselPreview, 208 - carouselPreview.getWidth() >> 1, previewY - (carouselPreview.getHeight() >> 1), 0);
            g.setClip(0, 0, 208, 208);
        }

    }

    /**
     * Repaints only the parts flagged in redrawFlags; forcePaint marks all of them. Right soft key
     * icon 3 replaces 2 when there is nothing to go back to.
     */
    private void drawMenuScreen(Graphics g) {
        if(!menuReady) {
            return;
        }

        if(menuInitialized) {
            setClipRect(g, 0, 0, 208, 208);
            if(forcePaint) {
                redrawFlags = 0xffff;
            }

            int canGoBack = stackDepth != 0 && saveData[7] != 0? 0 : 1;

            g.setClip(0, 0, 208, 208);

            if((redrawFlags & 1) == 1) {
                redrawFlags &= -2;
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                g.drawImage(backgroundImage, 0, 0, 0);
            }

            if((redrawFlags & 4) == 4) {
                redrawFlags &= -5;
                drawMenuItems(g);
            }

            if((redrawFlags & 2) == 2) {
                redrawFlags &= -3;
                int leftKey = 0;
                int rightKey = 0;

                // A link client waiting in the carousel sees blinking text instead of soft keys.
                if((menuFlags & 4) != 0 && linkActive && link.isMultiplayer() && link.localId != 0) {
                    if(blinkState != 0) {
                        drawText(g, getText(58), 104, 203, 33);
                    }
                } else {
                    if((menuFlags & 2) != 0) {
                        if(scrollOffset < 0) {
                            drawSprite(g, 91, 195, ((menuPageId & -65536) >> 16) + 3, 0, instance.getPalette(menuPaletteId, 2));
                        }

                        if(scrollOffset > -(lineCount - 169 / getTextHeight())) {
                            drawSprite(g, 104, 195, ((menuPageId & -65536) >> 16) + 4, 0, instance.getPalette(menuPaletteId, 2));
                        }
                    }

                    if((menuFlags & 4) != 0) {
                        if(carouselIndex > 0) {
                            drawSprite(g, 91, 195, ((menuPageId & -65536) >> 16) + 5, 0, instance.getPalette(menuPaletteId, 2));
                        }

                        if(carouselIndex < carouselMax) {
                            drawSprite(g, 104, 195, ((menuPageId & -65536) >> 16) + 6, 0, instance.getPalette(menuPaletteId, 2));
                        }
                    }

                    if((menuFlags & 16384) != 0) {
                        leftKey = 1;
                    }

                    if((menuFlags & 0x8000) != 0) {
                        rightKey = 2;
                        if(canGoBack != 0) {
                            rightKey = 3;
                        }
                    }
                }

                setSoftKeyIcons(softKeyIcons[leftKey], softKeyIcons[rightKey]);
                drawSoftKeys(g);
            }
        }
    }

    /**
     * Draws steps rectangles, each 2 px shorter and 2 px wider than the previous, giving chamfered
     * ends: x 6, width 195, steps 2 draws (7, y, 193, h) then (6, y+1, 195, h-2).
     */
    private static void fillBar(Graphics g, int x, int y, int width, int height, int steps) {
        x -= 1;
        width += 2;

        int bx = x + steps;
        int bw = width - (steps << 1);

        for(int i = 0; i < steps; ++i) {
            g.fillRect(bx, y, bw, height);

            height -= 2;
            bw += 2;
            --bx;
            ++y;
        }

    }

    private void setSoftKeys(int pageId, int paletteId, int palette, int firstSprite) {
        this.softKeyLeft = -1;
        this.softKeyRight = -1;
        this.softKeyPageId = pageId;
        this.softKeyPaletteId = paletteId;
        this.softKeyPalette = palette;
        this.softKeySprite = firstSprite;
    }

    private void setSoftKeyIcons(int softKeyLeft, int softKeyRight) {
        this.softKeyLeft = softKeyLeft;
        this.softKeyRight = softKeyRight;
    }

    /**
     * Left icon at x 0 and right icon at x 165, both at y 195.
     */
    private void drawSoftKeys(Graphics g) {
        if(this.softKeyLeft >= 0) {
            g.setClip(0, 0, 208, 208);
            drawSprite(g, 0, 195, ((this.softKeyPageId & -65536) >> 16) + (this.softKeySprite + this.softKeyLeft), 0, instance.getPalette(this.softKeyPaletteId, this.softKeyPalette));
        }

        if(this.softKeyRight >= 0) {
            drawSprite(g, 165, 195, ((this.softKeyPageId & -65536) >> 16) + (this.softKeySprite + this.softKeyRight), 0, instance.getPalette(this.softKeyPaletteId, this.softKeyPalette));
        }

    }

    /**
     * Draws in layers: track, cars clipped to the play area, black strips over any overdraw, hint
     * square, start lights or finish captions, header, HUD and pause menu.
     */
    private void drawGame(Graphics g) {
        drawBackground(g);
        setClipRect(g, 8, 33, 192, 168);
        g.setClip(8, 33, 192, 168);
        for(int i = 0; i < CarState.count; i++) {
            cars[i].prepareDraw();
            cars[i].draw();
        }

        g.setClip(0, 0, 208, 208);
        g.drawImage(leftImage, 0, 33, 20);
        g.drawImage(rightImage, 200, 33, 20);
        g.drawImage(topImage, 0, 27, 20);
        g.drawImage(bottomImage, 0, 201, 20);

        if(CarState.finishTimer == 0 && cars[instance.linkActive? instance.link.localId : 0].status == 0 && hintCount != 0) {
            // Flashing colour fades from yellow to red as hintCount rises: hintCount 1 gives green
            // 230, 10 gives green 5.
            int color = 35071;
            if(flashMode != 0) {
                color = 0xff0000 | 255 - 25 * hintCount << 8;
            }

            g.setColor(color);
            g.setClip(93, 110, 21, 21);
            g.fillRect(93, 110, 21, 21);
            drawSprite(screenGraphics, 90, 107, ((racePageId & -65536) >> 16) + (28 + (hintArrow >> 2)), hintArrowManipulations[hintArrow], instance.getPalette(racePaletteId, 0));
            hintCount++;
            if(hintCount > 10) {
                hintCount = 10;
            }
        }

        // All four lights use the first sprite until tick 4; from then one switches to the second
        // sprite every 6 ticks until none remain at tick 22, and ticks 28-33 show all four first
        // sprites again.
        if(tick < 34) {
            // Start lights
            byte lightsOn = 4;
            if(tick >= 4 && tick <= 27) {
                lightsOn = (byte)(4 - ((tick - 4) / 6 + 1));
            }

            for(int i = 0; i < 4; i++) {
                drawSprite(screenGraphics, 88 + i * 8, 33, ((instance.racePageId & -65536) >> 16) + (4 + (i < lightsOn? 0 : 1)), 0, instance.getPalette(instance.racePaletteId, 0));
            }
        } else if(CarState.finishTimer > 50) {
            if(subMode == 1) {
                drawCaption(getText(28), g, 16768256, (short)(117 - getTextHeight() / 2));
            } else {
                drawCaption(new StringBuffer().append(getText(16)).append(" ").append(getText(17)).toString(), g, 16768256,
                        (short)(117 - getTextHeight() / 2));
            }
        } else if(CarState.finishTimer > 30 && CarState.finishTimer <= 50 && subMode == 0) {
            drawCaption(getText(36), g, 16768256, (short)(96 - getTextHeight() / 2));
            String pad = cars[instance.linkActive? instance.link.localId : 0].bestLapTime % 60000 < 10000? "0" : "";
            drawCaption(new StringBuffer().append(Integer.toString(cars[instance.linkActive? instance.link.localId : 0].bestLapTime / 60000)).append("'")
                    .append(pad).append(Integer.toString(cars[instance.linkActive? instance.link.localId : 0].bestLapTime % 60000 / 1000))
                    .append("''").append(Integer.toString(cars[instance.linkActive? instance.link.localId : 0].bestLapTime % 1000 / 100))
                    .toString(), g, 16777215, (short)(138 - getTextHeight() / 2));
        }

        if(headerDirty) {
            drawHeader(g);
            headerDirty = false;
        }

        if(redrawHud) {
            drawDigit(CarState.count, (short)120, (short)4);
            redrawHud = false;
        }

        drawHud(g);
        if(popupState != 0) {
            drawPopup(g);
        }
    }

    /**
     * Redrawing the header image erases the clock and position, so their cached digits are reset
     * to force drawHud to redraw them.
     */
    private void drawHeader(Graphics g) {
        g.setClip(0, 0, 208, 27);
        setClipRect(g, 0, 0, 208, 27);
        g.drawImage(headerImage, 0, 0, 0);
        drawDigit(lapCount, (short)103, (short)16);
        drawDigit(CarState.count, (short)56, (short)16);
        tenthDigit = -1;
        tenSecondDigit = -1;
        secondDigit = -1;
        minuteDigit = -1;
        rankIndex = -1;
    }

    /**
     * Eases the gauge toward (speed - MOVING) * 50 / (maxSpeed - MOVING) by at most 2 per frame,
     * so a target of 25 from 20 moves to 22. Clock digits are redrawn only when they change; after
     * the finish the clock cycles through the final time, the gap ahead and the gap behind.
     */
    private void drawHud(Graphics g) {
        setClipRect(g, 0, 0, 208, 208);
        int speed;
        if((speed = cars[instance.linkActive? instance.link.localId : 0].speed) < CarState.MOVING) {
            speed = CarState.MOVING;
        }

        if(popupState == 0) {
            // Move the speed gauge towards the current speed by at most 2 steps
            byte delta = (byte)((speed - CarState.MOVING) * 50 / (cars[instance.linkActive? instance.link.localId : 0].maxSpeed - CarState.MOVING) - gaugeLevel);
            int sign = 1;
            if(delta < 0) {
                delta = (byte)-delta;
                sign = -1;
            }

            if(delta > 2) {
                delta = 2;
            }

            gaugeLevel += delta * sign;
        }

        if(tick < 34) {
            gaugeLevel = 0;
        }

        byte lap;
        // Lap 0 shows as 1 and the shown lap is capped at lapCount.
        if((lap = cars[instance.linkActive? instance.link.localId : 0].lap == 0? (byte)1 : cars[instance.linkActive? instance.link.localId : 0].lap) > lapCount) {
            lap = lapCount;
        }

        drawDigit(lap, (short)90, (short)16);

        byte rank;
        for(rank = 0; rank < CarState.count && CarState.order[rank] != (instance.linkActive? instance.link.localId : 0); rank++) {
        }

        if(rank != rankIndex) {
            drawDigit((byte)(rank + 1), (short)43, (short)16);
            rankIndex = rank;
        }

        int shownTime = cars[instance.linkActive? instance.link.localId : 0].currentTime;
        if(CarState.finishTimer != 0) {
            shownTime = cars[instance.linkActive? instance.link.localId : 0].finalTime;
        }

        // After the finish the final time shows for the countdown, then the gap to the car ahead
        // with symbol 11 and then the gap behind with symbol 10, each for 12 ticks, blinking in
        // the first 6 ticks.
        if(countdownTimer != 0) {
            if(raceMode != 0) {
                if(countdownPhase == 0) {
                    countdownTimer--;
                    lastTime = cars[instance.linkActive? instance.link.localId : 0].finalTime;
                    if(countdownTimer == 0) {
                        if(rankIndex != 0) {
                            lastTime = cars[CarState.order[rankIndex - 1]].totalTime - cars[CarState.order[rankIndex]].totalTime;
                            if(lastTime < 0) {
                                lastTime = -lastTime;
                            }

                            drawDigit((byte)11, (short)134, (short)16);
                            countdownPhase = 1;
                            countdownTimer = 12;
                        } else if(rankIndex != CarState.count - 1 && cars[CarState.order[rankIndex]].lap == cars[CarState.order[rankIndex + 1]].lap) {
                            lastTime = cars[CarState.order[rankIndex]].totalTime - cars[CarState.order[rankIndex + 1]].totalTime;
                            if(lastTime < 0) {
                                lastTime = -lastTime;
                            }

                            drawDigit((byte)10, (short)134, (short)16);
                            countdownPhase = 2;
                            countdownTimer = 12;
                        }
                    }
                } else if(countdownPhase == 1) {
                    countdownTimer--;
                    if(countdownTimer == 0) {
                        if(rankIndex != CarState.count - 1 && cars[CarState.order[rankIndex]].lap == cars[CarState.order[rankIndex + 1]].lap) {
                            lastTime = cars[CarState.order[rankIndex]].totalTime - cars[CarState.order[rankIndex + 1]].totalTime;
                            if(lastTime < 0) {
                                lastTime = -lastTime;
                            }

                            drawDigit((byte)10, (short)134, (short)16);
                            countdownPhase = 2;
                            countdownTimer = 12;
                        } else {
                            drawDigit((byte)12, (short)134, (short)16);
                        }
                    }
                } else if(countdownPhase == 2) {
                    countdownTimer--;
                    if(countdownTimer == 0) {
                        drawDigit((byte)12, (short)134, (short)16);
                    }
                }

                shownTime = lastTime;
                if(countdownPhase != 0 && countdownTimer > 6 && tick % 2 == 0) {
                    shownTime = -1;
                }
            } else if(subMode != 0) {
                shownTime = cars[instance.linkActive? instance.link.localId : 0].finalTime;
                if(cars[instance.linkActive? instance.link.localId : 0].finished == 0) {
                    countdownTimer--;
                }
            }
        }

        // A negative time blanks all four digit slots with symbol 12 and invalidates their cache.
        if(shownTime < 0) {
            drawDigit((byte)12, (short)142, (short)16);
            minuteDigit = -1;
            drawDigit((byte)12, (short)153, (short)16);
            tenSecondDigit = -1;
            drawDigit((byte)12, (short)161, (short)16);
            secondDigit = -1;
            drawDigit((byte)12, (short)174, (short)16);
            tenthDigit = -1;
        } else {
            byte minutes;
            // 83450 ms gives minutes 1, tens of seconds 2, seconds 3 and tenths 4.
            if((minutes = (byte)(shownTime / 60000)) != minuteDigit) {
                drawDigit(minutes, (short)142, (short)16);
            }

            minuteDigit = minutes;
            byte tens;
            if((tens = (byte)(shownTime % 60000 / 10000)) != tenSecondDigit) {
                drawDigit(tens, (short)153, (short)16);
            }

            tenSecondDigit = tens;
            byte seconds;
            if((seconds = (byte)(shownTime % 60000 % 10000 / 1000)) != secondDigit) {
                drawDigit(seconds, (short)161, (short)16);
            }

            secondDigit = seconds;
            byte fraction;
            if((fraction = (byte)(shownTime % 1000 / 100)) != tenthDigit) {
                drawDigit(fraction, (short)174, (short)16);
            }

            tenthDigit = fraction;
        }

        g.setClip(0, 0, 208, 208);
        g.drawImage(speedometerImage, 89, 2, 0);
        g.setColor(0);
        // Covers the unfilled part of the gauge: level 50 leaves no cover, level 0 covers all 92
        // px.
        g.fillRect(89 + (gaugeLevel << 1) * 92 / 100, 2, 92 - (gaugeLevel << 1) * 92 / 100, 4);
    }

    /**
     * Symbols 0-9 are digits and 10-12 the gap markers and blank used by drawHud, all from sprite
     * 6 upward of the race page.
     */
    private void drawDigit(byte digit, short x, short y) {
        drawSprite(screenGraphics, x, y, ((instance.racePageId & -65536) >> 16) + (6 + digit), 0, instance.getPalette(instance.racePaletteId, 0));
    }

    private void drawUnlockScreen(Graphics g) {
        String line1;
        String line2;
        // Track index 5 uses its own pair of texts.
        if(currentTrack + 1 == 6) {
            line1 = getText(21);
            line2 = getText(22);
        } else {
            line1 = getText(19);
            line2 = getText(20);
        }

        drawMessage(g, null, getText(30), null, line1, line2, null);
    }

    /**
     * Draws a centred text screen over the title image; the prompt is visible while tick % 8 is 5,
     * 6 or 7, and the tune starts at tick 5.
     */
    private void drawMessage(Graphics g, String title, String prompt, String line1, String line2, String line3, String line4) {
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483635, 16777215, 0);
        setTextColors(16776960, 0);
        g.setClip(0, 0, 208, 208);
        setClipRect(g, 0, 0, 208, 208);
        g.drawImage(titleImage, 0, 0, 0);
        if(title != null) {
            drawText(g, title, 104, 29, 3);
        }

        setTextColors(16777215, 0);
        if(line1 != null) {
            drawText(g, line1, 104, 89, 3);
        }

        drawText(g, line2, 104, 118, 3);
        drawText(g, line3, 104, 148, 3);
        if(line4 != null) {
            drawText(g, line4, 104, 178, 3);
        }

        if(tick == 5) {
            playTune(2);
        }

        if(tick % 8 > 4) {
            fgColor = 16777215;
            drawText(g, prompt, 104, 59, 3);
        }
    }

    /**
     * Re-checks for a record every frame, with blinkOn latching a hit. The background is drawn
     * only on the first frames or when forced. The title and table type depend on link play,
     * raceMode, subMode and flagState.
     */
    private void drawResultScreen(Graphics g) {
        blinkOn = blinkOn || checkBestTime();
        if(forcePaint || tick <= 1) {
            g.setClip(0, 0, 208, 208);
            setClipRect(g, 0, 0, 208, 208);
            g.drawImage(titleImage, 0, 0, 0);
        }

        int titleId;
        int tableType;
        if(linkActive && link.isMultiplayer()) {
            titleId = 78;
            tableType = 2;
        } else if(raceMode == 0) {
            titleId = 37;
            tableType = 0;
        } else if(raceMode == 1) {
            titleId = 25;
            tableType = 0;
        } else if(subMode == 1) {
            titleId = 24;
            tableType = 0;
        } else if(flagState == 0) {
            titleId = 25;
            tableType = 0;
        } else {
            titleId = 26;
            tableType = 1;
        }

        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483635, 16777215, 0);
        setTextColors(16776960, 0);
        if(raceMode == 2 && subMode == 0 && flagState == 1) {
            setTextColors(16777215, 0);
        }

        drawText(g, getText(titleId), 104, 26, 3);
        if(forcePaint || tick <= 1 || blinkOn) {
            drawStandings(g, (byte)tableType, 60, (byte)1);
        }

        if(blinkOn && (raceMode == 1 || raceMode == 2 && flagState == 0)) {
            drawStandings(g, (byte)0, 60, (byte)0);
            if(tick == 3) {
                playTune(2);
            }
        } else if(tick == 3) {
            playTune(2);
        }

        setSoftKeyIcons(softKeyIcons[1], softKeyIcons[0]);
    }

    /**
     * tableType 0 lists times, 1 series points, 2 link wins. Rows are 20 px apart; in tables 0 and
     * 1 the other cars are drawn first and the player's row last with a highlight, and a new
     * record blinks text 15 in place of the player's name.
     */
    private void drawStandings(Graphics g, byte tableType, int y, byte drawAll) {
        if(tableType == 2) {
            setTextColors(16777215, 0);
            if(drawAll == 1) {
                for(int row = 0; row < CarState.count; row++) {
                    if(row == (instance.linkActive? instance.link.localId : 0)) {
                        g.setColor(4460817);
                        fillBar(g, 7, y + row * 20 - 8 + 1, 195, 16, 2);
                        g.setColor(16750848);
                        fillBar(g, 6, y + row * 20 - 8, 195, 16, 2);
                    }

                    setTextStyle(g, 64, Integer.MIN_VALUE, -2147483635, 16777215, 0);
                    if(row == (instance.linkActive? instance.link.localId : 0)) {
                        setTextColors(8947967, 187);
                    }

                    drawText(g, getText(79 + row), 7, y + row * 20, 6);
                    setTextStyle(g, 32, Integer.MIN_VALUE, -2147483635, 16777215, 0);
                    if(row == (instance.linkActive? instance.link.localId : 0)) {
                        setTextColors(8947967, 187);
                    }

                    drawText(g, Integer.toString(winCounts[row]), 186, y + row * 20, 10);
                }
            }
            return;
        }

        setTextColors(16777215, 0);
        if(drawAll == 1) {
            for(int row = 0; row < CarState.count; row++) {
                byte carId;
                int value;
                if(tableType == 0) {
                    carId = CarState.order[row];
                    value = raceMode == 0? cars[carId].bestLapTime : cars[carId].totalTime;
                } else {
                    carId = CarState.standings[row];
                    value = cars[carId].points;
                }

                String prefix = new StringBuffer().append(Integer.toString(row + 1)).append("  ").toString();
                if(raceMode == 0) {
                    prefix = "";
                }

                if(carId != 0) {
                    setTextStyle(g, 64, Integer.MIN_VALUE, -2147483635, 16777215, 0);
                    drawText(g, new StringBuffer().append(prefix).append(getRiderName(carId)).toString(), 7,
                            y + row * 20, 6);
                    setTextStyle(g, 32, Integer.MIN_VALUE, -2147483635, 16777215, 0);
                    setTextColors(16777215, 0);
                    drawTime((short)186, (short)(y + row * 20), value, g, tableType, 10);
                } else {
                    // Car 0 is the player's car outside link play; its row is remembered for the
                    // highlight.
                    playerTableRow = (byte)(row & 15);
                }
            }
        }

        byte playerRow = raceMode == 0? (byte)0 : playerTableRow;
        String prefix = new StringBuffer().append(Integer.toString(playerRow + 1)).append("  ").toString();
        g.setColor(4460817);
        fillBar(g, 7, y + playerRow * 20 - 8 + 1, 195, 16, 2);
        g.setColor(16750848);
        fillBar(g, 6, y + playerRow * 20 - 8, 195, 16, 2);
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483635, 16777215, 0);
        setTextColors(8947967, 187);
        if(blinkOn && tick % 8 < 4 && tableType == 0) {
            drawText(g, new StringBuffer().append(prefix).append(getText(15)).toString(), 7, y + playerRow * 20, 6);
            return;
        }

        int value;
        if(tableType == 0) {
            value = raceMode == 0? cars[instance.linkActive? instance.link.localId : 0].bestLapTime : cars[instance.linkActive? instance.link.localId : 0].totalTime;
        } else {
            value = cars[instance.linkActive? instance.link.localId : 0].points;
        }

        drawText(g, new StringBuffer().append(prefix).append(getRiderName((byte)(instance.linkActive? instance.link.localId : 0))).toString(), 7,
                y + playerRow * 20, 6);
        setTextStyle(g, 32, Integer.MIN_VALUE, -2147483635, 16777215, 0);
        setTextColors(8947967, 187);
        drawTime((short)186, (short)(y + playerRow * 20), value, g, tableType, 10);
    }

    /**
     * Table 0 shows m'ss''t or dashes for NO_TIME; other tables show the value followed by text
     * 27.
     */
    private void drawTime(short x, short y, int value, Graphics g, byte tableType, int align) {
        if(tableType == 0) {
            if(value == CarState.NO_TIME) {
                drawText(g, "-----", x, y, align);
                return;
            }

            String pad = value % 60000 < 10000? "0" : "";
            drawText(g,
                    new StringBuffer().append(Integer.toString(value / 60000)).append("'").append(pad)
                    .append(Integer.toString(value % 60000 / 1000)).append("''").append(Integer.toString(value % 1000 / 100))
                    .toString(), x, y, align);
            return;
        }

        drawText(g, new StringBuffer().append(Integer.toString(value)).append(" ").append(getText(27)).toString(), x, y, align);
    }

    private String getRiderName(byte carId) {
        return getText(81 + carId);
    }

    /**
     * Wraps the camera into the 1536x3072 px map. A full redraw draws 17x15 tiles aligned to the
     * 12 px grid and saves the play area to backBuffer. Otherwise the last frame is shifted by the
     * scroll delta and only the exposed column and row strips are drawn, before saving the play
     * area again.
     */
    private void drawBackground(Graphics g) {
        viewX = camX;
        viewY = camY;
        if(viewX >= 1536) {
            viewX -= 1536 * (viewX / 1536);
        } else if(viewX < 0) {
            viewX += 1536;
        }

        if(viewY >= 3072) {
            viewY -= 3072 * (viewY / 3072);
        } else if(viewY < 0) {
            viewY += 3072;
        }

        if(redrawTrack) {
            screenGraphics.setClip(8, 33, 192, 168);
            screenGraphics.clipRect(8, 33, 192, 168);
            // 17x15 tiles cover 192x168 px even when the grid is offset by up to 11 px.
            drawTileRows(viewX - viewX % 12, viewY - viewY % 12, 17, 15, -viewX % 12, -viewY % 12, g);
            screenGraphics.setClip(0, 0, 208, 208);
            screenGraphics.clipRect(0, 0, 208, 208);
            directGraphics.getPixels(backBuffer, 0, 192, 8, 33, 192, 168, 4444);
            redrawTrack = false;
        } else {
            // Reuse the previous frame and only draw the newly exposed tiles
            blitW = 192 - Math.abs(scrollDx);
            blitH = 168 - Math.abs(scrollDy);
            // Negative dx exposes columns on the left and negative dy rows at the top; the row
            // strip starts after the freshly drawn columns so corners are not drawn twice.
            if(scrollDx <= 0) {
                setScrollLeft();
                if(scrollDy <= 0) {
                    setScrollUp();
                    blitScroll();
                    drawTileColumns(colWorldX, rowWorldY, colCount, 15, colPixelX, rowPixelY, g);
                    drawTileRows(wrapAdd1536(colWorldX, colCount * 12), rowWorldY, 17 - colCount, rowCount, colPixelX + colCount * 12, rowPixelY, g);
                } else if(scrollDy > 0) {
                    setScrollDown();
                    blitScroll();
                    drawTileColumns(colWorldX, viewY - viewY % 12, colCount, 15, colPixelX, -viewY % 12, g);
                    drawTileRows(wrapAdd1536(colWorldX, colCount * 12), rowWorldY, 17 - colCount, rowCount, colPixelX + colCount * 12, rowPixelY, g);
                }
            } else if(scrollDx > 0) {
                setScrollRight();
                if(scrollDy < 0) {
                    setScrollUp();
                    blitScroll();
                    drawTileColumns(colWorldX, rowWorldY, colCount, 15, colPixelX, rowPixelY, g);
                    drawTileRows(viewX - viewX % 12, rowWorldY, 17 - colCount, rowCount, -viewX % 12, rowPixelY, g);
                } else if(scrollDy > 0) {
                    setScrollDown();
                    blitScroll();
                    drawTileColumns(colWorldX, viewY - viewY % 12, colCount, 15, colPixelX, -viewY % 12, g);
                    drawTileRows(viewX - viewX % 12, rowWorldY, 17 - colCount, rowCount, -viewX % 12, rowPixelY, g);
                } else {
                    blitSrcY = 0;
                    blitDstY = 0;
                    blitScroll();
                    drawTileColumns(colWorldX, viewY - viewY % 12, colCount, 15, colPixelX, -viewY % 12, g);
                }
            }

            CarState.drawTrackObjects(g);
            screenGraphics.setClip(0, 0, 208, 208);
            screenGraphics.clipRect(0, 0, 208, 208);
            directGraphics.getPixels(backBuffer, 0, 192, 8, 33, 192, 168, 4444);
        }

        scrollDx = 0;
        scrollDy = 0;
    }

    /**
     * Draws rows of tiles starting at a world position; each row finds its block row (y / 96) and
     * row inside the block, and each tile uses the transform its lookup left in tileManipulation.
     */
    private void drawTileRows(int worldX, int worldY, int cols, int rows, int offsetX, int offsetY, Graphics g) {
        int tileX = worldX;
        int tileY = worldY;
        int px = offsetX + 8;
        int py = offsetY + 33;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for(int row = 0; row < rows; row++) {
            int rowStartX = tileX;
            int rowStartPx = px;
            int blockRow = tileY / 96;
            int subRow = tileY % 96 / 12 * 8;
            for(int col = 0; col < cols; col++) {
                int tile = tileInRow(tileX, subRow, tileMapAtRow(tileX, blockRow));
                dg.drawPixels(tilePixels[tile], false, 0, 12, px, py, 12, 12, tileManipulations[tileManipulation], 4444);
                px += 12;
                tileX = wrapAdd1536(tileX, 12);
            }

            py += 12;
            tileY = wrapAdd3072(tileY, 12);
            px = rowStartPx;
            tileX = rowStartX;
        }
    }

    /**
     * Example: viewX 100, dx -5 gives colPixelX -4, one column and world x 96, which covers the 5
     * exposed pixels on the tile grid.
     */
    private void setScrollLeft() {
        blitSrcX = 0;
        blitDstX = -scrollDx;
        colPixelX = -viewX % 12;
        colCount = (-colPixelX - scrollDx + 11) / 12;
        colWorldX = wrapSub1536(viewX, -colPixelX);
    }

    /**
     * Example: viewX 100, dx 5, blitW 187 gives firstCol 8, colPixelX 8 + 14*12 = 176, two columns
     * and world x 276, a tile boundary.
     */
    private void setScrollRight() {
        blitSrcX = scrollDx;
        blitDstX = 0;
        int firstCol = 12 - viewX % 12;
        colPixelX = firstCol + (blitW - firstCol) / 12 * 12;
        colCount = (192 - colPixelX + 11) / 12;
        colWorldX = wrapAdd1536(viewX, colPixelX);
    }

    /**
     * Same as setScrollLeft but vertical, exposing rows at the top.
     */
    private void setScrollUp() {
        blitSrcY = 0;
        blitDstY = -scrollDy;
        rowPixelY = -viewY % 12;
        rowCount = (-rowPixelY - scrollDy + 11) / 12;
        rowWorldY = wrapSub1536(viewY, -rowPixelY);
    }

    /**
     * Same as setScrollRight but vertical, exposing rows at the bottom.
     */
    private void setScrollDown() {
        blitSrcY = scrollDy;
        blitDstY = 0;
        int firstRow = 12 - viewY % 12;
        rowPixelY = firstRow + (blitH - firstRow) / 12 * 12;
        rowCount = (168 - rowPixelY + 11) / 12;
        rowWorldY = wrapAdd3072(viewY, rowPixelY);
    }

    /**
     * Draws backBuffer from (blitSrcX, blitSrcY) with a 192-pixel scanline at the shifted position
     * inside the play area.
     */
    private void blitScroll() {
        screenGraphics.setClip(8, 33, 192, 168);
        screenGraphics.clipRect(8, 33, 192, 168);
        directGraphics.drawPixels(backBuffer, false, blitSrcX + blitSrcY * 192, 192, blitDstX + 8, blitDstY + 33, blitW, blitH, 0, 4444);
    }

    /**
     * Column-major counterpart of drawTileRows for the exposed column strip.
     */
    private void drawTileColumns(int worldX, int worldY, int cols, int rows, int offsetX, int offsetY, Graphics g) {
        int tileX = worldX;
        int tileY = worldY;
        int px = offsetX + 8;
        int py = offsetY + 33;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for(int col = 0; col < cols; col++) {
            int colStartY = tileY;
            int colStartPy = py;
            int blockCol = tileX / 96;
            int subCol = tileX % 96 / 12;
            for(int row = 0; row < rows; row++) {
                int tile = tileInColumn(subCol, tileY, tileMapAtColumn(blockCol, tileY));
                dg.drawPixels(tilePixels[tile], false, 0, 12, px, py, 12, 12, tileManipulations[tileManipulation], 4444);
                py += 12;
                tileY = wrapAdd3072(tileY, 12);
            }

            px += 12;
            tileX = wrapAdd1536(tileX, 12);
            py = colStartPy;
            tileY = colStartY;
        }
    }

    /**
     * 16 blocks per map row; negative bytes are turned into 0..255, so -3 becomes 253.
     */
    private static int tileMapAtRow(int worldX, int blockRow) {
        int value;
        if((value = tileMap[blockRow * 16 + worldX / 96]) < 0) {
            value += 256;
        }

        return value;
    }

    private static int tileMapAtColumn(int blockCol, int worldY) {
        int value;
        if((value = tileMap[worldY / 96 * 16 + blockCol]) < 0) {
            value += 256;
        }

        return value;
    }

    /**
     * Entry bits after the >> 5 hold a transform index (low 3) and tile number: raw 0x0520 gives
     * 41, transform 1 and tile 5.
     */
    private int tileInRow(int worldX, int subRow, int block) {
        int subCol = worldX % 96 / 12;
        short entry = (short)(tileIndexMap[block * 8 * 8 + subRow + subCol] >> 5);
        tileManipulation = (byte)(entry & 7);
        return entry >> 3 & 255;
    }

    private int tileInColumn(int subCol, int worldY, int block) {
        int subRow = worldY % 96 / 12 * 8;
        short entry = (short)(tileIndexMap[block * 8 * 8 + subRow + subCol] >> 5);
        tileManipulation = (byte)(entry & 7);
        return entry >> 3 & 255;
    }

    /**
     * One correction is enough because the steps used are below one period: wrapAdd1536(1530, 12)
     * is 6. The other wrap helpers work the same way for their sizes.
     */
    private static int wrapAdd1536(int a, int b) {
        int result;
        if((result = a + b) >= 1536) {
            result -= 1536;
        }

        return result;
    }

    private static int wrapSub1536(int a, int b) {
        int result;
        if((result = a - b) < 0) {
            result += 1536;
        }

        return result;
    }

    private static int wrapAdd3072(int a, int b) {
        int result;
        if((result = a + b) >= 3072) {
            result -= 3072;
        }

        return result;
    }

    public static int wrapAdd1024(int a, int b) {
        int result;
        if((result = a + b) >= 1024) {
            result -= 1024;
        }

        return result;
    }

    public static int wrapSub1024(int a, int b) {
        int result;
        if((result = a - b) < 0) {
            result += 1024;
        }

        return result;
    }

    public static int wrapAdd2048(int a, int b) {
        int result;
        if((result = a + b) >= 2048) {
            result -= 2048;
        }

        return result;
    }

    public static int wrapSub2048(int a, int b) {
        int result;
        if((result = a - b) < 0) {
            result += 2048;
        }

        return result;
    }

    /**
     * Shows the track name with either the best time for the current lap setting or, before a
     * series race, the qualifying lap and grid place; in that case the right soft key is hidden.
     */
    private void drawTrackScreen(Graphics g) {
        g.setClip(0, 0, 208, 208);
        setClipRect(g, 0, 0, 208, 208);
        g.drawImage(titleImage, 0, 0, 0);
        g.drawImage(logoImage, 54, 52, 0);
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483635, 16777215, 0);
        setTextColors(16777215, 0);
        drawText(g, getText(87 + currentTrack), 104, 46, 33);
        if(raceMode == 2 && subMode != 1) {
            drawText(g, getText(25), 104, 134, 33);
            drawText(g, getText(24), 104, 170, 33);
        } else {
            drawText(g, getText(23), 104, 134, 33);
        }

        setTextColors(8947967, 187);
        int rightKey = 2;
        if(raceMode == 2 && subMode != 1) {
            drawTime((short)104, (short)150, qualifyingTime, g, (byte)0, 33);
            drawText(g, Integer.toString(gridPosition), 104, 186, 33);
            rightKey = 0;
        } else {
            drawTime((short)104, (short)150, bestTimes[(instance.saveData[8] >> 1) - 1][currentTrack], g, (byte)0, 33);
        }

        setSoftKeyIcons(softKeyIcons[1], softKeyIcons[rightKey]);
    }

    private void drawLoading(Graphics g) {
        g.setColor(8784130);
        g.fillRect(0, 0, 208, 208);
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483625, 16777215, 0);
        drawText(g, getText(12), 104, 104, 3);
    }

    /**
     * Two-row pause menu: the box is 1.25 times the wider label (320/256), so labels 60 and 80 px
     * give 100 px at x 54, with the selected row filled.
     */
    private void drawPopup(Graphics g) {
        g.setClip(0, 0, 208, 208);
        setTextStyle(g, 64, Integer.MIN_VALUE, -2147483625, 16777215, 0);
        int rowHeight = getTextHeight() * 320 >> 8;
        int top = 117 - rowHeight;
        int width1 = getTextWidth(getText(10));
        int width2 = getTextWidth(getText(11));
        int boxWidth = (width1 > width2? width1 : width2) * 320 >> 8;
        int left = 208 - boxWidth >> 1;
        g.setColor(0);
        g.fillRect(left - 1, top - 1, boxWidth + 2, rowHeight * 2 + 2);
        g.setColor(5592405);
        g.fillRect(left, top, boxWidth, rowHeight * 2);
        g.setColor(4420);
        g.fillRect(left, top + popupSel * rowHeight, boxWidth, rowHeight);
        drawText(g, getText(10), 104, top + (rowHeight >> 1), 3);
        drawText(g, getText(11), 104, top + (rowHeight >> 1) + rowHeight, 3);
    }

    /**
     * Loads per-race tables and colours, creates the car objects and enters race state 7.
     */
    private void initGame() {
        readByteTable(11);
        placePoints = readByteTable(12);
        readByteTable(13);
        trackSpeeds = readShortTable(17);
        readShortTable(16);
        trackWraps = readByteTable(20);
        hintArrowManipulations = readShortTable(14);
        riderSlowdowns = readShortTable(15);
        penalties = readShortTable(18);
        startPositions = readShortTable(19);
        gridOffsets = readShortTable(21);
        openResource("/38", 510);
        for(int i = 0; i < 22; i++) {
            markColors[i] = readResourceInt();
        }

        closeResource();
        try {
            System.gc();
            rng = new Random();
            for(int i = 0; i < 6; i++) {
                cars[i] = new CarState();
            }

            tick = 0;
            popupState = 0;
            stateChanged = false;
            changeState((byte)7);
            pendingState = 0;
            selectedTrack = 0;
        } catch(Exception e) {
        }
    }

    /**
     * 127 advances from the current state: 7 to 2, 2 to 3, 3 to 4 with cars reset, 8 to 11 and 11
     * to 3. State 9 stores any record and unlocks, shows series standings or moves to the next
     * series track; 5 goes to standings or the menu. After the switch, side work runs for the new
     * state.
     */
    private void changeState(byte newState) {
        System.gc();
        tick = 0;
        if(newState != 127) {
            raceState = newState;
        } else if(raceState == 7) {
            raceState = 2;
        } else if(raceState == 2) {
            stopSound();
            raceState = 3;
        } else if(raceState == 3) {
            setSoftKeyIcons(softKeyIcons[0], softKeyIcons[0]);
            resetCars();
            raceState = 4;
        } else if(raceState == 9) {
            if(raceMode == 0) {
                raceState = 11;
                pendingMode = 1;
            } else if(raceMode == 1) {
                // A 3-lap record on tracks other than index 6 unlocks the next track;
                // checkBestTime leaves storing the time to this step.
                if(blinkOn && lapCount == 3 && currentTrack != 6) {
                    if(cars[instance.linkActive? instance.link.localId : 0].totalTime < bestTimes[(instance.saveData[8] >> 1) - 1][currentTrack]) {
                        bestTimes[(instance.saveData[8] >> 1) - 1][currentTrack] = cars[instance.linkActive? instance.link.localId : 0].totalTime;
                        writeSaveData();
                    }

                    unlockNext();
                } else {
                    raceState = 11;
                    pendingMode = 1;
                }
            } else if(raceMode == 2) {
                if(flagState == 0) {
                    if(blinkOn) {
                        if(cars[instance.linkActive? instance.link.localId : 0].totalTime < bestTimes[(instance.saveData[8] >> 1) - 1][currentTrack]) {
                            bestTimes[(instance.saveData[8] >> 1) - 1][currentTrack] = cars[instance.linkActive? instance.link.localId : 0].totalTime;
                            writeSaveData();
                        }

                        unlockNext();
                    } else {
                        flagState = 1;
                    }
                } else {
                    // Series standings lead to the next track; after the last one the final screen
                    // (state 8) shows and the series track resets to 0.
                    currentTrack++;
                    saveData[9] = currentTrack;
                    if(currentTrack == 6) {
                        tick = 0;
                        raceState = 8;
                        saveData[9] = 0;
                    } else {
                        subMode = 1;
                        loadTrack(currentTrack);
                        logoImage = null;
                        logoImage = loadImage(carouselFiles[1][currentTrack]);
                        raceState = 3;
                    }

                    writeSaveData();
                }
            }
        } else if(raceState == 8) {
            stopSound();
            raceState = 11;
            pendingMode = 1;
        } else if(raceState == 11) {
            raceState = 3;
        } else if(raceState == 5) {
            tick = 0;
            if(raceMode == 2) {
                flagState = 1;
                raceState = 9;
            } else {
                raceState = 11;
                pendingMode = 1;
            }
        }

        if(raceState == 2) {
            stopSound();
            System.gc();
            loadPhase = 5;
        } else if(raceState == 11) {
            setSoftKeyIcons(softKeyIcons[0], softKeyIcons[0]);
        } else if(raceState == 3) {
            // Before a series race, gridPosition becomes the player's 1-based place in the
            // qualifying order, with that lap time.
            if(raceMode == 2 && subMode == 0) {
                gridPosition = 0;
                while(CarState.order[gridPosition] != (instance.linkActive? instance.link.localId : 0)) {
                    gridPosition++;
                }

                qualifyingTime = cars[CarState.order[gridPosition]].bestLapTime;
                gridPosition++;
            }
        } else if(raceState == 9 && linkActive && link.isMultiplayer()) {
            // In link play the car with rank 0 gets one win.
            for(int i = 0; i < CarState.count; i++) {
                if(cars[i].rank == 0) {
                    winCounts[i]++;
                    break;
                }
            }
        }

        if(linkActive) {
            link.sync();
        }
    }

    /**
     * Accept keys move on to the race; back returns to the menu except on the grid screen of a
     * series race.
     */
    private void handleTrackInput() {
        if((instance.keysJustPressed & 268435504) != 0) {
            changeState((byte)127);
            return;
        }

        if((instance.keysJustPressed & 536870912) != 0 && (raceMode != 2 || subMode == 1)) {
            pendingState = 11;
            pendingMode = 1;
        }
    }

    /**
     * Waits until tick is past 3, so the loading text of state 11 has been painted for a few
     * frames before the blocking load; then it swaps menu and race assets in the direction of
     * pendingMode.
     */
    private void switchMode() {
        if(tick > 3) {
            if(pendingMode == 1) {
                keysDown = 0;
                keysJustPressed = 0;
                leaveGame();
                startMenu();
                updateMenu();
                for(int i = 0; i < 5; i++) {
                    keyState[i] = 0;
                }

                stateChanged = true;
                return;
            }

            if(pendingMode == 2) {
                keysDown = 0;
                keysJustPressed = 0;
                endMenu();
                enterGame();
                for(int i = 0; i < 5; i++) {
                    keyState[i] = 0;
                }

                stateChanged = true;
            }
        }
    }

    /**
     * Steps every car, hints, order and camera. When finishTimer reaches 1, unfinished cars get
     * their current time plus 0-5000 ms in steps of 100, the order is re-sorted and series points
     * are given and saved; qualifying then returns to the grid screen, other races go to results.
     */
    private void updateCars() {
        for(int i = 0; i < CarState.count; i++) {
            cars[i].step();
        }

        updateHints();
        CarState.sortOrder((byte)1);
        CarState.updateAll();
        if(CarState.finishTimer != 0) {
            CarState.finishTimer--;
            if(CarState.finishTimer == 1) {
                for(byte i = 0; i < CarState.count; i++) {
                    if(cars[i].finished == 0) {
                        cars[i].totalTime += cars[i].currentTime + randomInt(50) * 100;
                    }
                }

                CarState.sortOrder((byte)0);
                if(raceMode == 2 && subMode == 0) {
                    cars[CarState.order[0]].wins++;
                    for(byte i = 0; i < CarState.count; i++) {
                        cars[CarState.order[i]].points += instance.placePoints[i];
                    }

                    CarState.sortStandings();
                    for(int i = 0; i < 6; i++) {
                        saveData[107 + i] = (byte)(cars[i].points & 255);
                        saveData[101 + i] = (byte)(cars[i].wins & 255);
                    }

                    writeSaveData();
                }

                if(raceMode == 2 && subMode == 1) {
                    subMode = 0;
                    flagState = 0;
                    changeState((byte)3);
                } else {
                    changeState((byte)9);
                }
            }
        }

        updateCamera();
        // Scroll delta for drawBackground comes from the camera movement this frame.
        scrollDx = camX - prevCamX;
        scrollDy = camY - prevCamY;
        prevCamX = camX;
        prevCamY = camY;
    }

    /**
     * Black images for the play area frame; the fills are larger than the images and are clipped
     * to them.
     */
    private void createOverlays() {
        leftImage = Image.createImage(8, 168);
        rightImage = Image.createImage(8, 168);
        topImage = Image.createImage(208, 6);
        bottomImage = Image.createImage(208, 7);
        Graphics leftGraphics = leftImage.getGraphics();
        leftGraphics.setColor(0);
        leftGraphics.fillRect(0, 0, 208, 208);
        Graphics rightGraphics = rightImage.getGraphics();
        rightGraphics.setColor(0);
        rightGraphics.fillRect(0, 0, 208, 208);
        Graphics topGraphics = topImage.getGraphics();
        topGraphics.setColor(0);
        topGraphics.fillRect(0, 0, 208, 208);
        Graphics bottomGraphics = bottomImage.getGraphics();
        bottomGraphics.setColor(0);
        bottomGraphics.fillRect(0, 0, 208, 208);
    }

    /**
     * Creates fresh cars, keeping series points and wins after the first track. Laps 3, 5 and 7
     * give speedDivisor 8, 4 and 2. Car count is 1 in raceMode 0, 2 in link play and 6 otherwise.
     * In raceMode 1 without link the player starts last; in series races the qualifying order is
     * kept.
     */
    private void resetCars() {
        blinkOn = false;
        for(int i = 0; i < 6; i++) {
            short points = 0;
            byte wins = 0;
            if(raceMode == 2 && currentTrack != 0) {
                points = (short)saveData[107 + i];
                wins = saveData[101 + i];
            }

            cars[i] = null;
            cars[i] = new CarState();
            cars[i].points = points;
            cars[i].wins = wins;
        }

        lapCount = raceMode == 2 && subMode == 1? (byte)1 : instance.saveData[8];
        CarState.speedDivisor = 8;
        if(lapCount == 5) {
            CarState.speedDivisor = 4;
        } else if(lapCount == 7) {
            CarState.speedDivisor = 2;
        }

        if(raceMode == 0) {
            CarState.count = 1;
        } else if(linkActive && link.isMultiplayer()) {
            CarState.count = 2;
        } else {
            CarState.count = 6;
        }

        redrawTrack = true;
        headerDirty = true;
        for(byte i = 0; i < CarState.count; i++) {
            if(raceMode == 1) {
                if(linkActive && link.isMultiplayer()) {
                    CarState.order[i] = i;
                } else {
                    // Grid slot i holds car i + 1 and the last slot holds car 0.
                    CarState.order[i] = (byte)(i == 5? 0 : i + 1);
                }
            } else if(raceMode != 2 || subMode == 1) {
                CarState.order[i] = i;
            }

            if(raceMode != 0 && (raceMode != 2 || subMode != 1)) {
                cars[CarState.order[i]].setup(getStartValue(currentTrack, i, (byte)0), getStartValue(currentTrack, i, (byte)1), CarState.order[i], (byte)24, i);
            } else {
                // Single-car and qualifying runs put every car on the last grid slot.
                cars[i].setup(getStartValue(currentTrack, 5, (byte)0), getStartValue(currentTrack, 5, (byte)1), i, (byte)24, (byte)0);
            }
        }

        updateCamera();
        prevCamX = camX;
        prevCamY = camY;
        scrollDx = 0;
        scrollDy = 0;
        countdownTimer = 0;
        CarState.finishTimer = 0;
        gaugeLevel = 0;
        CarState.startTicks = 31;
        hintCount = 0;
        hintFlags = 0;
    }

    /**
     * Track start position plus a per-slot offset; slot 0 has no offset. axis 0 is x, 1 is y.
     */
    private short getStartValue(byte track, int slot, byte axis) {
        short value = startPositions[track * 2 + axis];
        if(slot != 0) {
            value += gridOffsets[(slot - 1) * 2 + axis];
        }

        return value;
    }

    /**
     * Turns the view heading 6 units per frame the short way round a 320-unit circle: heading 10
     * and view 300 differ by 30 going up, so the view becomes 306. Car positions are 16.16 world
     * units scaled by 12/8 into pixels; a car on the other side of the wrap seam is shifted by the
     * track's wrap counts so it is drawn next to the player.
     */
    private void updateCamera() {
        // Turn the view heading towards the car heading, 6 units per frame on a 320 unit circle
        int diff = cars[instance.linkActive? instance.link.localId : 0].heading - cars[instance.linkActive? instance.link.localId : 0].viewHeading;
        byte turnUp = 0;
        if(diff < 0) {
            diff = -diff;
            turnUp = 1;
        }

        if(diff > 160) {
            diff = 320 - diff;
        } else {
            turnUp ^= 1;
        }

        if(diff < 6) {
            cars[instance.linkActive? instance.link.localId : 0].viewHeading = cars[instance.linkActive? instance.link.localId : 0].heading;
        } else if(turnUp != 0) {
            cars[instance.linkActive? instance.link.localId : 0].viewHeading += 6;
            if(cars[instance.linkActive? instance.link.localId : 0].viewHeading >= 320) {
                cars[instance.linkActive? instance.link.localId : 0].viewHeading -= 320;
            }
        } else {
            cars[instance.linkActive? instance.link.localId : 0].viewHeading -= 6;
            if(cars[instance.linkActive? instance.link.localId : 0].viewHeading < 0) {
                cars[instance.linkActive? instance.link.localId : 0].viewHeading += 320;
            }
        }

        setTrackOffset(cars[instance.linkActive? instance.link.localId : 0].viewHeading);
        int offsetX = 24 + trackOffsetX;
        int offsetY = 24 + trackOffsetY;
        camX = cars[instance.linkActive? instance.link.localId : 0].posX >> 16;
        camY = cars[instance.linkActive? instance.link.localId : 0].posY >> 16;
        camX = camX * 12 / 8 - offsetX;
        camY = camY * 12 / 8 - offsetY;
        for(int i = 0; i < CarState.count; i++) {
            int carX = cars[i].posX >> 16;
            int carY = cars[i].posY >> 16;
            if(i != (instance.linkActive? instance.link.localId : 0) && (cars[instance.linkActive? instance.link.localId : 0].segment == trackWraps[currentTrack * 4 + 2]
                    && cars[i].segment == trackWraps[currentTrack * 4 + 3]
                    || cars[instance.linkActive? instance.link.localId : 0].segment == trackWraps[currentTrack * 4 + 3] && cars[i].segment == trackWraps[currentTrack * 4 + 2])) {
                if(cars[instance.linkActive? instance.link.localId : 0].segment == trackWraps[currentTrack * 4 + 2]) {
                    carX -= 1024 * trackWraps[currentTrack * 4];
                    carY -= 2048 * trackWraps[currentTrack * 4 + 1];
                } else {
                    carX += 1024 * trackWraps[currentTrack * 4];
                    carY += 2048 * trackWraps[currentTrack * 4 + 1];
                }
            }

            int screenX = carX * 12 / 8;
            int screenY = carY * 12 / 8;
            cars[i].screenX = (short)(screenX - camX);
            cars[i].screenY = (short)(screenY - camY);
        }
    }

    /**
     * Each quarter of the circle (80 units) moves the camera lead along one side: heading 120 is
     * side 1 with along 40, giving y offset 60.
     */
    private void setTrackOffset(short heading) {
        int side;
        for(side = 0; side < 4 && heading >= (side + 1) * 80; side++) {
        }

        short along = (short)(heading % 80);
        if(side == 0) {
            trackOffsetX = (short)((80 - along) * 180 / 100);
            trackOffsetY = 0;
            return;
        }

        if(side == 1) {
            trackOffsetX = 0;
            trackOffsetY = (short)(along * 150 / 100);
            return;
        }

        if(side == 2) {
            trackOffsetX = (short)(along * 180 / 100);
            trackOffsetY = 118;
            return;
        }

        trackOffsetX = 142;
        trackOffsetY = (short)((80 - along) * 150 / 100);
    }

    /**
     * Refreshes the static graphics references, then draws the screen for raceState.
     */
    private void drawGameScreen(Graphics g) {
        if(forcePaint) {
            headerDirty = true;
        }

        directGraphics = DirectUtils.getDirectGraphics(g);
        screenGraphics = g;
        if(raceState == 2) {
            drawLoadingScreen(g);
            return;
        }

        if(raceState == 3) {
            drawTrackScreen(g);
            return;
        }

        if(raceState == 9) {
            drawResultScreen(g);
            return;
        }

        if(raceState == 8) {
            drawMessage(g, getText(29), getText(30),
                    new StringBuffer().append(getText(31)).append(" ").append(Integer.toString(playerTableRow + 1)).toString(),
                    getText(32), getText(33), playerTableRow == 0? instance.getText(35) : instance.getText(34));
            return;
        }

        if(raceState == 5) {
            drawUnlockScreen(g);
            return;
        }

        if(raceState == 4) {
            drawGame(g);
            return;
        }

        if(raceState == 11) {
            drawLoading(g);
        }
    }

    /**
     * Flag bit 0 resets the hint; hintFlags with value 1 above that bit arms it once the player's
     * drift exceeds hintLimit.
     */
    private static void updateHints() {
        if((hintFlags & 1) == 1) {
            hintCount = 0;
            hintFlags &= 0xfe;
        }

        if(hintFlags >> 1 == 1 && hintCount == 0 && cars[instance.linkActive? instance.link.localId : 0].drift > hintLimit) {
            hintCount = 1;
        }
    }

    /**
     * Never reports a record in link play. Only raceMode 1 or a non-qualifying run counts; with 3
     * laps on tracks other than index 6 the time is left for changeState to store.
     */
    private boolean checkBestTime() {
        if(linkActive && link.isMultiplayer()) {
            return false;
        }

        boolean better = false;
        if((raceMode == 1 || subMode == 0) && cars[instance.linkActive? instance.link.localId : 0].totalTime < bestTimes[(instance.saveData[8] >> 1) - 1][currentTrack]) {
            better = true;
            if(instance.saveData[8] != 3 || currentTrack == 6) {
                bestTimes[(instance.saveData[8] >> 1) - 1][currentTrack] = cars[instance.linkActive? instance.link.localId : 0].totalTime;
                writeSaveData();
            }
        }

        return better;
    }

    /**
     * Only the pass at phase 4 does work; each call counts down one phase.
     */
    private void stepLoad() {
        if(loadPhase == 4) {
            buildBezier();
            loadTrig();
        }

        loadPhase--;
    }

    /**
     * Order matters: path, block map, then tile index data.
     */
    private void loadTrack(byte track) {
        System.gc();
        loadPath(track);
        loadTileMap(track);
        loadTileIndex();
    }

    /**
     * The file holds tracks back to back: a point count n, 4n point shorts and 4(n - 1) control
     * shorts, so the skip is 8n + 8(n - 1) bytes; n = 10 skips 152.
     */
    private void loadPath(byte track) {
        openResource("/40", 0);
        for(byte i = 0; i < track; i++) {
            trackPointCount = readResourceShort();
            skipResourceBytes(trackPointCount * 4 * 2 + (trackPointCount - 1) * 2 * 2 * 2);
        }

        trackPointCount = readResourceShort();
        for(int i = 0; i < trackPointCount * 4; i++) {
            pathPoints[i] = readResourceShort();
        }

        for(int i = 0; i < (trackPointCount - 1) * 2 * 2; i++) {
            pathControls[i] = readResourceShort();
        }

        closeResource();
    }

    // Cubic Bezier basis weights in 14-bit fixed point, 20 steps
    private static void buildBezier() {
        // t runs from 0 in steps of 819, about 1/20 of 16384, giving weights (1-t)^3, 3t(1-t)^2,
        // 3t^2(1-t) and t^3; the first row is 16384, 0, 0, 0 and t stays below 1.0.
        int t = 0;
        for(int i = 0; i < 80; i += 4) {
            bezierTable[i] = ((16384 - t) * (16384 - t) >> 14) * (16384 - t) >> 14;
            bezierTable[i + 1] = (3 * t * (16384 - t) >> 14) * (16384 - t) >> 14;
            bezierTable[i + 2] = 3 * (t * t >> 14) * (16384 - t) >> 14;
            bezierTable[i + 3] = (t * t >> 14) * t >> 14;
            t += 819;
        }
    }

    private void loadTrig() {
        trigBytes = new byte[129];
        trigShorts = new short[512];
        openResource("/38", 598);
        readFully(trigBytes);
        readShortArray(trigShorts);
        closeResource();
    }

    /**
     * 512 bytes per track.
     */
    private void loadTileMap(byte track) {
        openResource("/39", track * 32 * 16);
        readFully(tileMap);
        closeResource();
    }

    /**
     * Two pixels per byte, high nibble first, through the 16-colour palette paletteIndex of
     * pixelPalette: byte 0x3A with palette 2 uses entries 35 and 42.
     */
    private void decodeTileRow(byte[] packed, short[] out, int paletteIndex, int count, int srcStart, int destStart) {
        int paletteBase = paletteIndex * 16;
        int src = srcStart >> 1;
        int written = 0;
        int read = 0;
        while(written < count) {
            int dest = destStart + written;
            int pair = packed[src + read] & 255;
            out[dest] = pixelPalette[paletteBase + ((pair & 255) >> 4)];
            out[dest + 1] = pixelPalette[paletteBase + (pair & 15)];
            written += 2;
            read++;
        }
    }

    /**
     * Builds 192 tiles of 12 rows of 6 bytes each, with each tile's palette number from "/10";
     * pixelPalette is dropped afterwards. Errors are swallowed.
     */
    private void decodeTileGraphics() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/23"));
            pixelPalette = new short[128];
            for(int i = 0; i < 128; i++) {
                pixelPalette[i] = stream.readShort();
            }

            stream.close();
            InputStream paletteStream = getClass().getResourceAsStream("/10");
            byte[] tilePalettes = new byte[192];
            for(int i = 0; i < 192; i++) {
                tilePalettes[i] = (byte)paletteStream.read();
            }

            paletteStream.close();
            DataInputStream pixelStream = new DataInputStream(getClass().getResourceAsStream("/1"));
            tilePixels = new short[192][];
            byte[] rowBytes = new byte[6];
            for(int i = 0; i < 192; i++) {
                tilePixels[i] = new short[144];
                byte tilePalette = tilePalettes[i];
                for(int row = 0; row < 12; row++) {
                    pixelStream.readFully(rowBytes);
                    decodeTileRow(rowBytes, tilePixels[i], tilePalette, 12, 0, 12 * row);
                }
            }

            pixelStream.close();
            pixelPalette = null;
            System.gc();
        } catch(Exception e) {
        }
    }

    private void releaseTiles() {
        pixelPalette = null;
        tilePixels = null;
        System.gc();
    }

    private void loadTiles() {
        decodeTileGraphics();
    }

    private void loadTileIndex() {
        openResource("/0", 0);
        for(int i = 0; i < tileIndexMap.length; i++) {
            tileIndexMap[i] = readResourceShort();
        }

        closeResource();
    }

    /**
     * Progress shows 6 - loadPhase of 6.
     */
    private void drawLoadingScreen(Graphics g) {
        screenGraphics.drawImage(loadingImage, 0, 0, 20);
        drawProgress(g, instance.getText(12), 5 - loadPhase + 1, 6);
    }

    /**
     * Text at the left, then a bar over the rest of the width: text 40 px wide gives barX 44 and
     * width 162, and step 3 of 6 fills 81 px.
     */
    private static void drawProgress(Graphics g, String text, int step, int total) {
        g.setColor(5592405);
        g.fillRect(0, 200, 208, 8);
        g.setColor(0);
        g.fillRect(0, 200, 208, 1);
        instance.drawText(g, text, 2, 210, 36);
        int barX = 2 + instance.getTextWidth(text) + 2;
        int barWidth = 206 - barX;
        int filled = step * barWidth / total;
        g.setColor(0);
        g.fillRect(barX, 201, barWidth, 6);
        g.setColor(16711680);
        g.fillRect(barX + 1, 202, filled - 2, 4);
    }

    /**
     * Draws a red copy shifted 2 px right and down as a shadow, then the text in color.
     */
    private static void drawCaption(String text, Graphics g, int color, short y) {
        instance.setTextStyle(g, 64, Integer.MIN_VALUE, -2147483635, 16777215, 0);
        instance.fgColor = 16711680;
        instance.drawText(g, text, 106, y + 9, 17);
        instance.fgColor = color;
        instance.drawText(g, text, 104, y + 7, 17);
    }

    /**
     * Soft key -6 opens the pause menu; accept keys there close it and leave the race when row 1
     * is chosen, -7 closes it, and up/down choose the row.
     */
    private void handlePopupInput() {
        if(popupState == 0) {
            if((instance.keysJustPressed & 268435456) != 0) {
                popupState = -1;
                popupSel = 0;
                stopSound();
                return;
            }
        } else if((instance.keysJustPressed & 268435504) != 0) {
            popupState = 0;
            if(popupSel != 0) {
                pendingState = 11;
                pendingMode = 1;
                return;
            }
        } else {
            if((instance.keysJustPressed & 536870912) != 0) {
                popupState = 0;
                return;
            }

            if((instance.keysJustPressed & 1) != 0 && popupSel != 0) {
                popupSel = 0;
                return;
            }

            if((instance.keysJustPressed & 2) != 0 && popupSel != 1) {
                popupSel = 1;
            }
        }
    }

    /**
     * Unlocks the next track if it is locked and shows the unlock screen; otherwise goes to series
     * standings or back to the menu.
     */
    private void unlockNext() {
        tick = 0;
        if(currentTrack < 6 && unlockFlags[currentTrack + 1] == 0) {
            unlockFlags[currentTrack + 1] = 1;
            writeSaveData();
            raceState = 5;
            return;
        }

        if(raceMode == 2) {
            flagState = 1;
            raceState = 9;
            return;
        }

        raceState = 11;
        pendingMode = 1;
    }

    /**
     * Loads track and tiles, then race sprites (race page first, so its sprite base is 0) and
     * palettes, soft keys and images.
     */
    private void enterGame() {
        currentTrack = selectedTrack;
        loadTrack(currentTrack);
        loadTiles();
        runGc();
        resetLevelData();
        racePageId = addPageFile("/17");
        fontPageId = addPageFile("/12");
        buildSprites();
        racePaletteId = addPaletteFile("/24", 256);
        uiPaletteId = addPaletteFile("/24", 0);
        loadPalettes();
        carOrder = new int[6];
        carOrder[0] = 0;
        carOrder[1] = 3;
        carOrder[2] = 2;
        carOrder[3] = 3;
        carOrder[4] = 2;
        carOrder[5] = 1;
        setSoftKeys(racePageId, racePageId, 1, 30);
        System.gc();
        headerImage = loadImage("/9");
        speedometerImage = loadImage("/11");
        System.gc();
        titleImage = loadImage("/19");
        logoImage = loadImage(carouselFiles[1][currentTrack]);
        System.gc();
        System.gc();
        messageShowing = false;
    }

    /**
     * Closes the link and releases race assets before the menu loads its own.
     */
    private void leaveGame() {
        if(linkActive) {
            link.close();
        }

        runGc();
        resetLevelData();
        System.gc();
        headerImage = null;
        speedometerImage = null;
        carOrder = null;
        System.gc();
        titleImage = null;
        logoImage = null;
        releaseTiles();
        System.gc();
    }

    /**
     * Returns 2 when the menu should take over, 0 otherwise. Link loss shows a 5 s message that
     * then returns to the menu. Pending states apply before tick advances, and tick stays put
     * while the pause menu is open.
     */
    private byte stepInGame() {
        if(linkActive && link.isLost()) {
            link.close();
            setTextStyle(null, 64, Integer.MIN_VALUE, -2147483625, 16777215, 0);
            setupMessageBox(getText(62), 104, 104, 1, 130, 192, 5592405, 0);
            messageShowing = true;
            messageDeadline = System.currentTimeMillis() + 5000L;
            popupState = 1;
        }

        if(messageShowing) {
            keysDown = 0;
            keysJustPressed = 0;
            if(System.currentTimeMillis() > messageDeadline) {
                clearMessageBox();
                messageShowing = false;
                tick = 0;
                popupState = 0;
                raceState = 11;
                pendingMode = 1;
            }
        }

        if(pendingState != 0) {
            changeState(pendingState);
            pendingState = 0;
        } else if(popupState == 0) {
            tick++;
            if(tick == 0) {
                tick = 5000;
            }
        }

        // The race starts updating at tick 31; until then only the pause menu reacts.
        if(raceState == 4) {
            if(tick > 30) {
                if(tick == 31) {
                    playTune(3);
                }

                handlePopupInput();
                if(popupState == 0) {
                    setSoftKeyIcons(softKeyIcons[3], softKeyIcons[0]);
                    updateCars();
                } else {
                    setSoftKeyIcons(softKeyIcons[1], softKeyIcons[2]);
                }
            } else if(popupState != 0) {
                setSoftKeyIcons(softKeyIcons[1], softKeyIcons[2]);
                handlePopupInput();
            } else {
                setSoftKeyIcons(softKeyIcons[3], softKeyIcons[0]);
            }
        } else if(raceState == 9) {
            if((instance.keysJustPressed & 268435504) != 0) {
                stopSound();
                pendingState = 127;
            }
        } else if(raceState == 3) {
            handleTrackInput();
        } else if(raceState != 8 && raceState != 5 && raceState != 7 || tick <= 3) {
            // The first pass of state 11 switches assets; the next returns 2 for the menu or
            // advances to the track screen.
            if(raceState == 11) {
                if(!stateChanged) {
                    switchMode();
                } else {
                    stateChanged = false;
                    if(pendingMode == 1) {
                        return 2;
                    }

                    pendingState = 127;
                }
            }
        } else if((instance.keysJustPressed & 268435504) != 0) {
            pendingState = 127;
        }

        return 0;
    }

    /**
     * Maps key codes to bits: -1 or '2' 1, -2 or '8' 2, -3 or '4' 4, -4 or '6' 8, -5 16, '5' 32,
     * '7' 64, '9' 128, -6 bit 28, -7 bit 29. Presses (slot 0) mark held and pressed and cancel a
     * pending release; releases (slot 2) mark released.
     */
    private void handleKey(int keyCode, int slot) {
        int mask;
        switch(keyCode) {
            case -7:
                mask = 536870912;
                break;
            case -6:
                mask = 268435456;
                break;
            case -5:
                mask = 16;
                break;
            case -4:
            case 54:
                mask = 8;
                break;
            case -3:
            case 52:
                mask = 4;
                break;
            case -2:
            case 56:
                mask = 2;
                break;
            case -1:
            case 50:
                mask = 1;
                break;
            case 53:
                mask = 32;
                break;
            case 55:
                mask = 64;
                break;
            case 57:
                mask = 128;
                break;
            default:
                return;
        }

        // Synchronised with readKeys because these events arrive on the event thread.
        synchronized(this) {
            keyState[slot] |= mask;
            keyState[slot + 1] |= mask;
            keyState[slot + 2] &= ~mask;
        }
    }

    /**
     * Loads the intro page and palette, renders sprite 1 into four 32x32 images rotated by 0, 90,
     * 180 and 270 degrees, turns them into immutable images and starts stage 3 with a 12 s timer.
     */
    private void initIntro() {
        runGc();
        resetLevelData();
        addPageFile("/20");
        introPaletteId = addPaletteFile("/24", 336);
        loadPalettes();
        buildSprites();
        introTiles = new Image[4];
        for(int i = 0; i < 4; i++) {
            introTiles[i] = Image.createImage(32, 32);
            Graphics tileGraphics = introTiles[i].getGraphics();
            tileGraphics.setClip(0, 0, 32, 32);
            drawSprite(tileGraphics, 0, 0, 1, rotationAngles[i], instance.getPalette(introPaletteId, 1));
            introTiles[i] = Image.createImage(introTiles[i]);
        }

        introLogo = loadImage("/26");
        setIntroStage(3, 12000);
        introPending = false;
        introFrame = 0;
        System.gc();
    }

    private void setIntroStage(int stage, int delay) {
        this.introStage = stage;
        setTimer(delay);
    }

    private void releaseIntro() {
        introTiles = null;
        runGc();
        resetLevelData();
        introLogo = null;
        System.gc();
    }

    /**
     * Stage 3 waits 12 frames and then for the timer or a key, then stage 4 switches to stage 1
     * with a 6 s timer. Stage 1 swaps intro assets for the menu and waits the same way; stage 2
     * moves to 0, which returns 2 to enter the menu.
     */
    private byte updateIntro() {
        switch(introStage) {
            case 0:
                menuDelayDone = true;
                return 2;
            case 1:
            case 3:
                if(introFrame == 0) {
                    playTune(0);
                    break;
                }

                // Skips frames 1 to 12 so the tune is heard before keys can move on.
                if(introFrame == 1 || introFrame <= 12) {
                    break;
                }

                if(introPending) {
                    stopSound();
                    resetLevelData();
                    releaseIntro();
                    startMenu();
                    introPending = false;
                }

                // Keys mask 0x3000003f covers the arrows, -5, '5' and both soft keys.
                if(!menuDelayDone && (keysJustPressed & 0x3000003f) == 0) {
                    break;
                }

                introStage++;
                break;
            case 2:
                setIntroStage(0, 0);
                break;
            case 4:
                setIntroStage(1, 6000);
                introPending = true;
                break;
            default:
                break;
        }

        introFrame++;
        return 0;
    }

    /**
     * Stages 3 and 4 draw the four rotated tiles in a grid whose pattern shifts with frameNo,
     * horizontal lines every 2 px, and two sprites that jitter and vanish for a frame at random
     * intervals. Stages 1 and 2 draw the logo when it is still loaded.
     */
    private void drawIntro(Graphics g) {
        g.setClip(0, 0, 208, 208);
        switch(introStage) {
            case 1:
            case 2:
                if(introLogo != null) {
                    g.drawImage(introLogo, 208 - introLogo.getWidth() >> 1, 208 - introLogo.getHeight(), 0);
                    setTextStyle(g, 64, Integer.MIN_VALUE, -2147483635, 16777215, 0);
                    drawText(g, getText(12), 208, 193, 40);
                    return;
                }
                break;
            case 3:
            case 4: {
                int period = randomInt(15) + 1;
                int jitter = frameNo % period * 2 / period;
                for(int row = 0; row < 7; row++) {
                    int tile = frameNo + row;
                    for(int col = 0; col < 7; col++) {
                        g.drawImage(introTiles[tile++ & 3], col * 32, row * 32, 0);
                    }
                }

                g.setColor(10070528);
                for(int i = 0; i < 104; i++) {
                    g.drawLine(0, i * 2, 208, i * 2);
                }

                if(frameNo % (30 + randomInt(5)) != 0) {
                    drawSprite(g, 16 + randomInt(4) * jitter, 88 + randomInt(3) * jitter, 0, 0, instance.getPalette(introPaletteId, 0));
                }

                if(frameNo % (20 + randomInt(6)) != 0) {
                    drawSprite(g, 108 + randomInt(2) * jitter, 156 + randomInt(1) * jitter, 2, 0, instance.getPalette(introPaletteId, 0));
                    return;
                }
                break;
            }
            default:
                return;
        }
    }

    /**
     * Returns 0..max inclusive; max 50 gives values from 0 to 50.
     */
    final int randomInt(int max) {
        int value;
        if((value = rng.nextInt()) < 0) {
            value = -value;
        }

        return value % (max + 1);
    }

    /**
     * instance is set before loading because the loaders read state through it.
     */
    public RaceCanvas(CTmidlet application) {
        this.saveData = new byte[119];
        this.keyState = new int[5];
        instance = this;

        midlet = application;
        display = Display.getDisplay(application);
        repaintPending = false;
        forcePaint = false;
        pauseTimer = 0;
        exitRequested = false;
        paused = false;
        notLoaded = true;
        if(!ensureLoaded()) {
            instance = null;
            return;
        }
    }

    /**
     * Runs the one-time load in order: save data, language, link, sound, page headers, texts, game
     * tables and intro, then makes the canvas current. Always returns true.
     */
    private boolean ensureLoaded() {
        if(notLoaded) {
            System.gc();
            menuDelayDone = true;
            menuDelayActive = false;
            rng = new Random(System.currentTimeMillis());
            loadIndexFile();
            loadSaveData();
            if(!hasSaveMagic()) {
                initSaveData();
            }

            if(instance.saveData[7] == 0) {
                String locale = null;
                try {
                    if((locale = midlet.getAppProperty("Force-Locale")) == null || locale.trim().length() == 0) {
                        locale = System.getProperty("microedition.locale");
                    }
                } catch(Exception e) {
                }

                // Matches the first characters of the platform locale against each code, so
                // "de-DE" picks index 2 and stores the language.
                if(locale != null && locale.trim().length() > 0) {
                    for(int i = 0; i < localeCodes.length; i++) {
                        if(localeCodes[i].trim().toLowerCase().equals(locale.trim().substring(0, localeCodes[i].length()).toLowerCase())) {
                            instance.saveData[6] = (byte)i;
                            instance.saveData[7] = 1;
                            writeRecordStore("S", saveData, 113);
                            break;
                        }
                    }
                }
            }

            try {
                // Bluetooth support is detected by loading the API class; a missing class leaves
                // link play off.
                Class.forName("javax.bluetooth.LocalDevice");
                link = new BluetoothLink(2, "FINAL".hashCode(), "".hashCode());
                linkActive = true;
            } catch(Exception e) {
                link = null;
                linkActive = false;
            }

            sound.init();
            loadPageHeaders();
            loadTexts(instance.saveData[6]);
            sound.start();
            // Frame clock in ms shifted left by 16 for the pacing arithmetic.
            frameTime = System.currentTimeMillis() << 16;
            frameNo = 0;
            initGame();
            initIntro();
            appMode = 3;
            display.setCurrent(this);
            try {
                DeviceControl.setLights(0, 100);
            } catch(Exception e) {
            }

            System.gc();
            notLoaded = false;
        }

        return true;
    }

    /**
     * Per frame: forward pause requests, read keys, step the current mode, vibrate, update sound,
     * then request a repaint and yield until paint clears repaintPending. After that it checks the
     * menu timer, updates the link and paces the frame. Shuts down sound, link and lights on exit.
     */
    public final void runLoop() {
        if(!ensureLoaded()) {
            return;
        }

        hidePending = false;
        showPending = false;
        while(!exitRequested) {
            // In link play pause and resume go out through the shared player states so every
            // player pauses together.
            if(linkActive) {
                if(hidePending) {
                    link.playerStates[link.localId][2] = 1;
                } else {
                    link.playerStates[link.localId][2] = 0;
                }

                if(showPending) {
                    link.playerStates[link.localId][3] = 1;
                } else {
                    link.playerStates[link.localId][3] = 0;
                }
            } else if(hidePending) {
                pauseGame();
                hidePending = false;
            } else if(showPending) {
                resumeGame();
                showPending = false;
            }

            readKeys();
            if(linkActive) {
                for(int i = 0; i < link.playerCount; i++) {
                    if(link.playerStates[i][2] != 0) {
                        pauseGame();
                        hidePending = false;
                    } else if(link.playerStates[i][3] != 0) {
                        resumeGame();
                        showPending = false;
                    }
                }
            }

            switch(appMode) {
                case 1:
                    switch(updateMenu()) {
                        case 1:
                            exitRequested = true;
                            endMenu();
                            break;
                        case 3:
                            appMode = 2;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch(stepInGame()) {
                        case 2:
                            appMode = 1;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch(updateIntro()) {
                        case 2:
                            appMode = 1;
                            pendingState = 127;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            if(vibrateMs != 0) {
                try {
                    display.vibrate(0);
                    display.vibrate(vibrateMs);
                } catch(Exception e) {
                }

                vibrateMs = 0;
            }

            sound.update();
            instance.repaintPending = true;
            instance.repaint(0, 0, 208, 208);
            // Waits for paint to clear repaintPending, but stops early when paused or hidden so
            // the loop does not hang.
            do {
                Thread.yield();
            } while(instance.repaintPending && !instance.paused && !instance.hidePending);

            frameNo++;
            if(!menuDelayDone) {
                // In link play the player with id 0 decides when the menu delay ends and signals
                // the others through playerStates[0][1].
                if(linkActive) {
                    if(menuDelayActive && link.localId == 0) {
                        if(System.currentTimeMillis() >= menuDeadline) {
                            menuDelayActive = false;
                            link.playerStates[0][1] = 1;
                        }
                    } else if(link.playerStates[0][1] == 1) {
                        link.playerStates[0][1] = 0;
                        menuDelayDone = true;
                    }
                } else if(System.currentTimeMillis() >= menuDeadline) {
                    menuDelayDone = true;
                    menuDelayActive = false;
                }
            }

            if(linkActive) {
                link.update();
            }

            // A link player other than id 0 is not paced and only yields.
            if(linkActive && link.localId != 0 && !paused) {
                Thread.yield();
            } else {
                try {
                    Thread.sleep(1L);
                } catch(Exception e) {
                }

                // Frame pacing in 16.16 fixed-point milliseconds
                long now;
                do {
                    now = System.currentTimeMillis() << 16;
                } while(frameTime > now);

                long lag;
                // Next deadline is now plus 83 ms (5439488 = 83 << 16) plus half the time the
                // frame overran, that half capped at 1813162 (about 27.7 ms in 16.16).
                if((lag = now - frameTime >> 1) > 1813162L) {
                    lag = 1813162L;
                }

                frameTime = lag + now + 5439488L;
            }
        }

        stopSound();
        sound.player = null;
        sound = null;
        if(linkActive) {
            link.close();
        }

        linkActive = false;
        link = null;
        try {
            DeviceControl.setLights(0, 0);
        } catch(Exception e) {
        }
    }

    /**
     * Draws only when runLoop has asked for it, so frames are never drawn twice; pauseTimer forces
     * full repaints after a resume. The message box is drawn whenever present, and clearing
     * repaintPending releases runLoop's wait.
     */
    protected final void paint(Graphics g) {
        if(!notLoaded) {
            if(pauseTimer > 0) {
                pauseTimer--;
                repaintPending = true;
                forcePaint = true;
            }

            if(repaintPending) {
                if(appMode == 2) {
                    drawGameScreen(g);
                    drawSoftKeys(g);
                }

                if(appMode == 1) {
                    drawMenuScreen(g);
                }

                if(appMode == 3) {
                    drawIntro(g);
                }
            }
        }

        if(messageLines != null) {
            drawMessageBox(g);
        }

        repaintPending = false;
        forcePaint = false;
    }

    /**
     * Clears all key state so no key stays held across the pause, and opens the pause menu during
     * a race.
     */
    private void pauseGame() {
        if(!paused && !exitRequested && !notLoaded) {
            paused = true;
            System.gc();
            keysDown = 0;
            keysJustPressed = 0;
            for(int i = 0; i < 5; i++) {
                keyState[i] = 0;
            }

            if(raceState == 4) {
                popupState = 127;
                popupSel = 0;
            }
        }
    }

    /**
     * Restarts the frame clock so time spent paused is not counted as lag, and forces 3 full
     * repaints.
     */
    private void resumeGame() {
        if(paused && !exitRequested && !notLoaded) {
            paused = false;
            System.gc();
            pauseTimer = 3;
            frameTime = System.currentTimeMillis() << 16;
            setSoundIdle();
        }
    }

    /**
     * Only flags the request; runLoop pauses on its next pass.
     */
    protected final void hideNotify() {
        System.gc();
        hidePending = true;
        pauseSound();
    }

    protected final void showNotify() {
        System.gc();
        showPending = true;
    }

    /**
     * Takes a snapshot under the lock: a press shows once in keysJustPressed and is then cleared
     * for held keys; a release clears the held bit after this frame, so a tap within one frame is
     * still seen. Opposing directions held together cancel.
     */
    private void readKeys() {
        synchronized(this) {
            keysJustPressed = keyState[1];
            keysDown = keyState[0];
            keyState[1] &= ~keyState[0];
            keyState[0] &= ~keyState[2];
            keyState[2] = 0;
        }

        if((keysDown & 12) == 12) {
            keysDown &= ~12;
        }

        if((keysDown & 3) == 3) {
            keysDown &= ~3;
        }

        if(linkActive) {
            link.pollInput();
        }
    }

    /**
     * Key events are ignored while paused, exiting or loading.
     */
    protected final void keyPressed(int keyCode) {
        if(!paused && !exitRequested && !notLoaded) {
            handleKey(keyCode, 0);
        }
    }

    protected final void keyReleased(int keyCode) {
        if(!paused && !exitRequested && !notLoaded) {
            handleKey(keyCode, 2);
        }
    }

    /**
     * Starts a wait that runLoop ends by setting menuDelayDone once the deadline passes.
     */
    private void setTimer(int ms) {
        menuDeadline = System.currentTimeMillis() + ms;
        menuDelayDone = false;
        menuDelayActive = true;
    }

    /**
     * Honoured only when save byte 5, the vibration option, is nonzero.
     */
    final void vibrate(int ms) {
        if(instance.saveData[5] != 0) {
            this.vibrateMs = ms;
        }
    }

    /**
     * Reads bytes 0-3 as a little-endian int, the same bytes initSaveData writes, and compares it
     * with the expected magic.
     */
    private boolean hasSaveMagic() {
        if((saveData[0] & 255 | (saveData[1] & 255) << 8 | (saveData[2] & 255) << 16 | (saveData[3] & 255) << 24) == 1179848182) {
            return true;
        }

        return false;
    }
}
