// Build step: writes the game's data files ("/16", "/30", ...) into the jar's folder from the
// readable sources beside this file (texts/) and the menus, scripts and tables written below.
// Usage: java DataBuilder.java <this folder> <classes folder>
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;

/**
 * Each writer builds its bytes in memory through a DataOutputStream and then hands them to write()
 * or ImageIO. Every file lands in the folder held by out, named by a bare number, so main must set
 * out before any writer runs.
 */
public class DataBuilder {

    // Menu flags (low 16 bits of a menu's header)
    static final int LIST = 1;
    static final int TEXT = 2;
    static final int CAROUSEL = 4;
    static final int CHOICE = 8;
    static final int CENTERED = 16;
    static final int LEFT = 32;
    static final int START_RACE = 256;
    static final int WAITING = 512;
    static final int SMALL_FONT = 2048;
    static final int FIRE = 16384;
    /**
     * BACK is bit 15, so every flag fits in the low 16 bits and the bits above stay free for the
     * selection fields that SELECT_SAVED and SELECT_FROM_SLOT occupy.
     */
    static final int BACK = 0x8000;
    // Header bits 16..19: first selected item (15 the last one chosen, 14 the save slot in bits 20..23)
    static final int SELECT_SAVED = 15 << 16;
    /**
     * This puts 14 in bits 16..19. writeIndex ORs the slot number in at bit 20, as in
     * SELECT_FROM_SLOT | LANGUAGE << 20, which is 14 << 16 | 6 << 20.
     */
    static final int SELECT_FROM_SLOT = 14 << 16;

    // Item kinds: shown only when saveData[113 + slot] is set, "label  on/off", "label  number"
    static final int SHOWN_IF = 1;
    /**
     * A kind goes into bits 26 and up of an item word, through the four-argument item(). A kind of
     * 0 means a plain item.
     */
    static final int ON_OFF = 2;
    static final int NUMBER = 3;

    // Script opcodes
    static final int IF = 0x10000000;
    static final int ELSE = 0x20000000;
    static final int ENDIF = 0x30000000;
    static final int SET = 0x50000000;
    static final int OPEN = 0x70000000;
    static final int CLOSE = 0x80000000;
    static final int RELABEL = 0xA0000000;
    static final int MENU_TUNE = 0xB0000000;
    static final int STOP_TUNE = 0xC0000000;
    static final int VIBRATE = 0xD0000000;

    // Save slots
    static final int SOUND = 4;
    static final int VIBRATION = 5;
    static final int LANGUAGE = 6;
    static final int LAPS = 8;
    /**
     * A SHOWN_IF item stores its slot as an offset from this one. That is why the menus pass 116 -
     * 113 = 3 and 117 - 113 = 4.
     */
    static final int RACE_MODE = 113;
    static final int SUB_MODE = 114;
    static final int FLAG_STATE = 115;
    static final int RESULT = 118;

    static final String[] LANGUAGES = {"en", "es", "de", "fr", "it", "pt"};
    /**
     * This array runs parallel to LANGUAGES: entry i names the file that texts/LANGUAGES[i].txt is
     * written to, so en goes to "32" and de to "31". Both arrays must keep the same length and
     * order.
     */
    static final String[] TEXT_FILES = {"32", "33", "31", "34", "35", "36"};

    // The track all seven share, in world units (a tile is 8, a block 64): x, y and the direction
    // (0 up, 1 right, 2 down, 3 left) of each point of its path; the start line is at the first
    static final int[][] PATH = {{320, 800, 0}, {320, 576, 0}, {384, 512, 1}, {576, 512, 1}, {640, 576, 2},
            {640, 1024, 2}, {576, 1088, 3}, {384, 1088, 3}, {320, 1024, 0}, {320, 800, 0}};
    /**
     * This table is indexed by the direction code in PATH[i][2] and gives the unit step (dx, dy).
     * y grows downward, so up is (0, -1). PATH ends on its first point, which closes the loop into
     * nine segments.
     */
    static final int[][] DIRECTIONS = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
    /**
     * The surface bands are measured from the path: road to 24, kerb to 24 + 8 = 32, grass to 32 +
     * 56 = 88, and fence beyond that.
     */
    static final int ROAD_HALF_WIDTH = 24;
    static final int KERB_WIDTH = 8;
    /**
     * These are in the same unit as table 17, 256 a world unit a frame. So the top speed is 3072 /
     * 256 = 12 units a frame, and the corner speed is 1792 / 256 = 7.
     */
    static final int TOP_SPEED = 3072;
    static final int CORNER_SPEED = 1792;
    // Surfaces, in the low bits of each block entry
    static final int ROAD = 0;
    static final int KERB = 1;
    static final int GRASS = 2;
    static final int FENCE = 3;
    static final int GRASS_WIDTH = 56;

    /**
     * This is the output folder shared by write, writeImage and writeTunes. main assigns it first.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // args[0] is the folder that holds texts/, and args[1] is the folder that receives every
        // file.
        File source = new File(args[0]);
        out = new File(args[1]);
        // The folder is created up front so that the first FileOutputStream does not fail on a
        // missing directory.
        out.mkdirs();
        writeIndex();
        for(int i = 0; i < LANGUAGES.length; i++) {
            writeTexts(new File(source, "texts/" + LANGUAGES[i] + ".txt"), TEXT_FILES[i]);
        }

        writePalettes();
        writeMenuPage();
        writeIntroPage();
        writeTunes();
        writeRacePage();
        // No sprites are added, so "/12" holds only the 20-byte page header with a count of 0.
        new Page().write("12");
        writeImage("9", 208, 27, 0x000000);
        writeImage("11", 92, 4, 0xffc000);
        writeTrack();
        writeImage("26", 160, 120, 0x203060);
        writeImage("19", 208, 208, 0x182838);
        writeImage("22", 120, 60, 0x604020);
        writeImage("28", 120, 60, 0x206040);
        writeImage("25", 120, 60, 0x204070);
        // These are the seven track logos, written in this order of file names, all of the same
        // size and colour.
        String[] trackLogos = {"2", "5", "6", "8", "4", "7", "3"};
        for(int i = 0; i < trackLogos.length; i++) {
            writeImage(trackLogos[i], 100, 64, 0x305030);
        }
    }

    /**
     * The top bit marks the start of a menu in table 8. Item words built by item() keep that bit
     * clear for the kinds used here, which go up to 3 << 26.
     */
    static int menuId(int n) {
        return 0x80000000 | n;
    }

    /**
     * The text id goes in bits 10 and up and the script number in bits 0..9. For example, item(14,
     * 20) = 14 << 10 | 20 = 14356.
     */
    static int item(int text, int script) {
        return text << 10 | script;
    }

    /**
     * The fields are kind in bits 26 and up, slot in bits 19..25, text in bits 10..18 and script
     * in bits 0..9. A text id above 511 or a script above 1023 would spill into the next field.
     * For example, sound = 2 << 26 | 4 << 19 | 14 << 10 | 20 = 136329236.
     */
    static int item(int text, int script, int kind, int slot) {
        return kind << 26 | slot << 19 | text << 10 | script;
    }

    /**
     * Shifting right by 10 drops the script number and keeps text, slot and kind in the low bits
     * under the RELABEL nibble. For sound, 136329236 >> 10 = 0x2080E, which gives 0xA002080E.
     */
    static int relabel(int item) {
        return RELABEL | item >> 10;
    }

    // "/30": a table of offsets, then tables 8 (menus) to 21
    static void writeIndex() throws Exception {
        // The three option items are kept in variables so that scripts 20 to 22 can relabel
        // exactly the words placed in menu 2.
        int sound = item(14, 20, ON_OFF, SOUND);
        int vibration = item(38, 21, ON_OFF, VIBRATION);
        int laps = item(39, 22, NUMBER, LAPS);
        // Each menu is laid out as menuId(n), a header of flags and selection bits, its items, and
        // a closing -1. Menu 0 shows item 1 only when slot 116 is set and item 5 only when slot
        // 117 is set. Menu 6 selects the item numbered by the language slot first, and all six of
        // its items run script 25.
        int[] menus = {
            menuId(0), LIST | CENTERED | FIRE | BACK | SELECT_SAVED,
                item(0, 10), item(1, 11, SHOWN_IF, 116 - 113), item(2, 12), item(3, 13), item(4, 14),
                item(5, 15, SHOWN_IF, 117 - 113), item(6, 16), -1,
            menuId(1), LIST | CENTERED | FIRE | BACK | SELECT_SAVED, item(7, 17), item(8, 18), item(9, 19), -1,
            menuId(2), LIST | CENTERED | FIRE | BACK | SELECT_SAVED, sound, vibration, laps, item(40, 23), -1,
            menuId(3), TEXT | LEFT | SMALL_FONT | BACK, item(41, 0), -1,
            menuId(4), TEXT | CENTERED | SMALL_FONT | BACK, item(63, 0), -1,
            menuId(5), CAROUSEL | CENTERED | BACK | 4 << 16, -1,
            menuId(6), LIST | CENTERED | FIRE | BACK | SELECT_FROM_SLOT | LANGUAGE << 20,
                item(52, 25), item(53, 25), item(54, 25), item(55, 25), item(56, 25), item(57, 25), -1,
            menuId(7), LIST | CENTERED | FIRE | BACK, item(45, 28), item(46, 29), -1,
            menuId(8), LIST | CENTERED | WAITING | BACK, item(47, 0), -1,
            menuId(9), TEXT | CENTERED | START_RACE, item(12, 0), -1,
            menuId(10), TEXT | CENTERED | SMALL_FONT | BACK, item(48, 0), -1,
            menuId(11), CHOICE | CENTERED | FIRE | BACK, item(42, 0), item(43, 26), item(44, 27), -1,
            menuId(12), CAROUSEL | CENTERED | BACK | 7 << 16 | 1 << 20, -1,
            menuId(14), CAROUSEL | CENTERED | BACK | 7 << 16 | 1 << 20, -1,
        };
        // Each script is laid out as its number, its words and a closing -1. An item's low 10 bits
        // pick the script, so item(0, 10) runs script 10, which opens menu 1. Script 22 steps the
        // laps 3 to 5 to 7 and back to 3 through two nested IFs, each closed by its own ENDIF.
        // Scripts 20 to 22 end with a relabel so that the changed value is shown.
        int[] scripts = {
            2, SET | RESULT << 8 | 5, -1,
            10, OPEN | 1 << 8, -1,
            11, SET | RACE_MODE << 8 | 1, SET | SUB_MODE << 8, SET | FLAG_STATE << 8, OPEN | 7 << 8, -1,
            12, OPEN | 2 << 8, -1,
            13, OPEN | 3 << 8, -1,
            14, OPEN | 4 << 8, -1,
            15, OPEN | 5 << 8, -1,
            16, OPEN | 11 << 8, -1,
            17, SET | RACE_MODE << 8 | 1, SET | SUB_MODE << 8, SET | FLAG_STATE << 8, OPEN | 12 << 8, -1,
            18, SET | RACE_MODE << 8 | 2, SET | SUB_MODE << 8 | 1, SET | FLAG_STATE << 8, OPEN | 9 << 8, -1,
            19, SET | RACE_MODE << 8, SET | SUB_MODE << 8, SET | FLAG_STATE << 8, OPEN | 12 << 8, -1,
            20, IF | SOUND << 8 | 1, SET | SOUND << 8, STOP_TUNE, ELSE, SET | SOUND << 8 | 1, MENU_TUNE, ENDIF,
                relabel(sound), -1,
            21, IF | VIBRATION << 8 | 1, SET | VIBRATION << 8, ELSE, SET | VIBRATION << 8 | 1, VIBRATE, ENDIF,
                relabel(vibration), -1,
            22, IF | LAPS << 8 | 3, SET | LAPS << 8 | 5, ELSE, IF | LAPS << 8 | 5, SET | LAPS << 8 | 7, ELSE,
                SET | LAPS << 8 | 3, ENDIF, ENDIF, relabel(laps), -1,
            23, OPEN | 6 << 8, -1,
            24, OPEN | 9 << 8, -1,
            25, SET | RESULT << 8 | 2, CLOSE, -1,
            26, SET | RESULT << 8 | 6, -1,
            27, CLOSE, -1,
            28, SET | RESULT << 8 | 3, OPEN | 8 << 8, -1,
            29, SET | RESULT << 8 | 4, OPEN | 8 << 8, -1,
        };

        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(tables);
        int tableCount = 22;
        int[] offsets = new int[tableCount];
        for(int table = 8; table < tableCount; table++) {
            // Each offset counts from the table's own entry in the 22-short header to the table's
            // start. For table 8, with nothing written yet, that is 44 + 0 - 16 = 28, and entry 8
            // sits at byte 16, so 16 + 28 = 44. Tables 0..7 are never written and keep the offset
            // 0.
            offsets[table] = tableCount * 2 + data.size() - table * 2;
            switch(table) {
                case 8:
                    writeInts(data, menus);
                    break;
                case 9:
                    writeInts(data, scripts);
                    break;
                case 10:
                    // Target lap time of each track in ms
                    writeInts(data, new int[] {24000, 24000, 24000, 24000, 24000, 24000, 24000});
                    break;
                case 12:
                    // Championship points by finishing place
                    data.writeShort(6);
                    // The count short comes first, then one byte for each of the six places.
                    data.write(new byte[] {10, 6, 4, 3, 2, 1});
                    break;
                case 14:
                    // Manipulation of the corner warning's arrow: right, left for each of the two arrows
                    writeShorts(data, new int[] {0, 8192, 0, 8192, 0, 8192, 0, 8192});
                    break;
                case 15:
                    // How much slower than the track's top speed each rider is, per mille (0 the player)
                    writeShorts(data, new int[] {0, 30, 45, 60, 75, 90});
                    break;
                case 17:
                    // Top speed on each track (256 a world unit a frame)
                    writeShorts(data, new int[] {3072, 3072, 3072, 3072, 3072, 3072, 3072});
                    break;
                case 18:
                    // Speed lost a frame on each surface: road, kerb, grass
                    writeShorts(data, new int[] {0, 24, 112});
                    break;
                case 19:
                    // Start position of each track: the front of the grid, behind the line
                    int[] starts = new int[14];
                    for(int i = 0; i < 7; i++) {
                        starts[i * 2] = PATH[0][0] - 12;
                        starts[i * 2 + 1] = PATH[0][1] + 16;
                    }

                    writeShorts(data, starts);
                    break;
                case 20:
                    // Where each track crosses the world's edge: none does
                    data.writeShort(28);
                    for(int i = 0; i < 28; i++) {
                        // write(int) keeps only the low byte, so each of the 28 entries is 0xFF.
                        data.write(-1);
                    }

                    break;
                case 21:
                    // Grid slots 1..5 from the front of the grid, two abreast
                    writeShorts(data, new int[] {24, 24, 0, 48, 24, 72, 0, 96, 24, 120});
                    break;
                default:
                    // Tables 11, 13 and 16 get only a count of 0.
                    data.writeShort(0);
                    break;
            }
        }

        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(index);
        for(int table = 0; table < tableCount; table++) {
            // The 22 offset shorts come first, which is the 44 bytes every offset above already
            // allows for.
            header.writeShort(offsets[table]);
        }

        header.write(tables.toByteArray());
        // A file larger than the size the game reads stops the build instead of being written.
        if(index.size() > 1812) {
            throw new Exception("/30 is " + index.size() + " bytes, the game reads 1812");
        }

        write("30", index.toByteArray());
    }

    static void writeInts(DataOutputStream data, int[] values) throws Exception {
        // The count is a short, so a list must hold fewer than 32768 values to read back
        // correctly.
        data.writeShort(values.length);
        for(int i = 0; i < values.length; i++) {
            data.writeInt(values[i]);
        }
    }

    static void writeShorts(DataOutputStream data, int[] values) throws Exception {
        data.writeShort(values.length);
        for(int i = 0; i < values.length; i++) {
            // writeShort keeps the low 16 bits of each value.
            data.writeShort(values[i]);
        }
    }

    // "/31".."/36": id=text lines, \n for a new line; Latin-1 in the jar
    static void writeTexts(File file, String name) throws Exception {
        // Ids run from 0 to 511. A larger id, or a line with no '=' (indexOf gives -1 and
        // substring throws), stops the build.
        String[] texts = new String[512];
        int count = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String line;
        while((line = reader.readLine()) != null) {
            if(line.length() == 0 || line.startsWith("#")) {
                continue;
            }

            int equals = line.indexOf('=');
            int id = Integer.parseInt(line.substring(0, equals));
            // This turns the two characters backslash and n into a real line break.
            texts[id] = line.substring(equals + 1).replace("\\n", "\n");
            // The count is the highest id plus 1. Ids that are never given are written as empty
            // strings, so each text stays at its id's position.
            count = Math.max(count, id + 1);
        }

        reader.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(count);
        for(int i = 0; i < count; i++) {
            // Characters outside Latin-1 become '?' under ISO-8859-1 encoding.
            byte[] latin1 = (texts[i] == null? "" : texts[i]).getBytes("ISO-8859-1");
            // The length includes the closing zero byte, so "Hi" is written as 3, then 'H', 'i',
            // 0.
            data.writeShort(latin1.length + 1);
            data.write(latin1);
            data.write(0);
        }

        write(name, bytes.toByteArray());
    }

    // "/24": blocks of palettes (frame length, frame count, ARGB 4444 colours) at 0, 144, 256, 336
    static void writePalettes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(0);
        // The blocks sit at fixed offsets: 0 holds a single zero int, and pad() fills with zeros
        // up to 144.
        pad(data, 144);
        // Menus: 0 big font, 1 small font, 2 soft keys and arrows
        writeFrames(data, new short[][] {{0, (short)0xffff, (short)0xf000, (short)0xf888},
                {0, (short)0xfffc, (short)0xf000, (short)0xf888}, {0, (short)0xfeb3, (short)0xf000, (short)0xffff}});
        // The menu block takes 4 + 3 × 4 × 2 = 28 bytes, from 144 to 172, well before 256. pad()
        // only grows the file, so a block that ran past the next offset would not be caught.
        pad(data, 256);
        // Race: 0 HUD, 1 soft keys, 2.. the riders' bikes
        writeFrames(data, new short[][] {{0, (short)0xffff, (short)0xf555, (short)0xf000}, {0, (short)0xfeb3, (short)0xf000, (short)0xffff},
                {0, (short)0xfe22, (short)0xf000, 0}, {0, (short)0xf24e, (short)0xf000, 0}, {0, (short)0xfee2, (short)0xf000, 0},
                {0, (short)0xf2c2, (short)0xf000, 0}, {0, (short)0xfeee, (short)0xf000, 0}, {0, (short)0xfe2e, (short)0xf000, 0}});
        // The race block takes 4 + 8 × 8 = 68 bytes, from 256 to 324, before 336.
        pad(data, 336);
        // Intro: 0 bikes, 1 background tile
        writeFrames(data, new short[][] {{0, (short)0xfccc, (short)0xf333, (short)0xffff}, {0, (short)0xf465, (short)0xf354, (short)0xf576}});
        write("24", bytes.toByteArray());
    }

    static void writeFrames(DataOutputStream data, short[][] frames) throws Exception {
        // The frame length is taken from the first frame only, so every frame must have the same
        // number of colours.
        data.writeShort(frames[0].length);
        data.writeShort(frames.length);
        for(int i = 0; i < frames.length; i++) {
            for(int j = 0; j < frames[i].length; j++) {
                data.writeShort(frames[i][j]);
            }
        }
    }

    static void pad(DataOutputStream data, int size) throws Exception {
        // data.size() counts the bytes written through this stream, so pad positions are absolute
        // offsets in the file.
        while(data.size() < size) {
            data.write(0);
        }
    }

    // A sprite page of 2-bit pixels: 20-byte header, then each sprite's size, offset and pixels
    static class Page {
        /**
         * Sprite records gather here in the order they are added. A sprite's index is the value
         * count had when it was added.
         */
        ByteArrayOutputStream sprites = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(sprites);
        int count;

        void add(int[] pixels, int width, int height, int offsetX, int offsetY) throws Exception {
            // Eight 2-bit pixels fit in one short, so the count rounds up. A 43 × 13 sprite has
            // 559 pixels, which takes 70 shorts.
            int shorts = (width * height + 7) / 8;
            data.writeShort(shorts);
            // Width goes in the high byte and height in the low byte, so each must be below 256.
            data.writeShort(width << 8 | height);
            data.writeShort(offsetX);
            data.writeShort(offsetY);
            for(int i = 0; i < shorts; i++) {
                int packed = 0;
                for(int j = 0; j < 8 && i * 8 + j < pixels.length; j++) {
                    // Pixel j of each group of eight goes in bits 2j and 2j + 1, with the first
                    // pixel lowest. Values must be 0..3, and slots past the end of the array stay
                    // 0.
                    packed |= pixels[i * 8 + j] << j * 2;
                }

                data.writeShort(packed);
            }

            // count is written into the header by write(), so every add must come before write.
            count++;
        }

        // A blank placeholder: the sprite filled with colour 1
        void addBlank(int width, int height) throws Exception {
            int[] pixels = new int[width * height];
            java.util.Arrays.fill(pixels, 1);
            add(pixels, width, height, 0, 0);
        }

        void write(String name) throws Exception {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream page = new DataOutputStream(bytes);
            // The header is 4 + 2 + 2 + 12 = 20 bytes before the sprite records.
            page.writeInt(0);
            page.writeShort(2);
            page.writeShort(count);
            page.write(new byte[12]);
            page.write(sprites.toByteArray());
            DataBuilder.write(name, bytes.toByteArray());
        }
    }

    // "/16": 0..6 soft keys and arrows, 7.. the big font and 247.. the small one (characters 32..255)
    static void writeMenuPage() throws Exception {
        Page page = new Page();
        // The three 43 × 13 sprites are indexes 0..2, and the four 13 × 13 sprites are indexes
        // 3..6.
        for(int i = 0; i < 3; i++) {
            page.addBlank(43, 13);
        }

        for(int i = 3; i < 7; i++) {
            page.addBlank(13, 13);
        }

        addFont(page, new Font(Font.SANS_SERIF, Font.BOLD, 13));
        // The big font adds 224 glyphs, one for each character from 32 to 255, filling indexes
        // 7..230. Sixteen 1 × 1 blanks then move the small font to 247, where the menus expect it.
        while(page.count < 247) {
            page.addBlank(1, 1);
        }

        addFont(page, new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        page.write("16");
    }

    // Each glyph drawn from a standard font, 1 the letter and 2 its outline, all of one height
    static void addFont(Page page, Font font) throws Exception {
        // A glyph is drawn on a 48 × 48 image at x = 8. Its baseline sits at 1 + ascent, which
        // leaves one free row above for the outline.
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        int ascent = g.getFontMetrics().getAscent();
        // The two extra rows give the outline one row above and one below. Every glyph of the font
        // gets this same height.
        int height = ascent + g.getFontMetrics().getDescent() + 2;
        for(int ch = 32; ch < 256; ch++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 48, 48);
            g.setColor(Color.WHITE);
            // A space, DEL and the codes 127..160 are left undrawn. They still produce a sprite,
            // so index minus the first index always equals the character code minus 32.
            boolean visible = ch > 32 && (ch < 127 || ch > 160);
            if(visible) {
                g.drawString(String.valueOf((char)ch), 8, 1 + ascent);
            }

            int left = 48;
            int right = -1;
            for(int x = 0; x < 48; x++) {
                for(int y = 0; y < height; y++) {
                    // The text is white on black, so the blue byte alone tells ink. The 127
                    // threshold splits softened edge pixels.
                    if((image.getRGB(x, y) & 0xff) > 127) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }

            if(right < 0) {
                // An empty glyph becomes a one-column sprite of colour 0 at the full height.
                page.add(new int[height], 1, height, 0, 0);
                continue;
            }

            // One column is added on each side for the outline. Ink in columns 9..14 gives a width
            // of 8, and x = 0 samples column 8.
            int width = right - left + 3;
            int[] pixels = new int[width * height];
            for(int y = 0; y < height; y++) {
                for(int x = 0; x < width; x++) {
                    // A pixel becomes 1 when it is inked. Otherwise it becomes 2 when any of its
                    // eight neighbours is inked, and it stays 0 when none is.
                    if(ink(image, left - 1 + x, y)) {
                        pixels[y * width + x] = 1;
                    } else {
                        for(int dy = -1; dy <= 1; dy++) {
                            for(int dx = -1; dx <= 1; dx++) {
                                if(ink(image, left - 1 + x + dx, y + dy)) {
                                    pixels[y * width + x] = 2;
                                }
                            }
                        }
                    }
                }
            }

            page.add(pixels, width, height, 0, 0);
        }

        g.dispose();
    }

    static boolean ink(BufferedImage image, int x, int y) {
        // Points outside the image count as empty, so the neighbour checks at the window's edges
        // need no bounds tests of their own.
        return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight() && (image.getRGB(x, y) & 0xff) > 127;
    }

    // "/20": 0 bike, 1 background tile, 2 second bike
    static void writeIntroPage() throws Exception {
        Page page = new Page();
        // Sprite indexes follow the order of addition, which is bike, tile, then second bike.
        page.addBlank(64, 40);
        page.addBlank(32, 32);
        page.addBlank(64, 40);
        page.write("20");
    }

    // Tunes for AudioPlayer, placeholder MIDI files: "/13" intro, "/14" menu (looped), "/15" result and
    // message jingle, "/18" race start; eighth notes at 120 beats a minute
    static void writeTunes() throws Exception {
        String[] names = {"13", "14", "15", "18"};
        int[][] notes = {{60, 64, 67, 72, 67, 64, 60, 67, 72, 76, 79, 84, 79, 76, 72, 84},
                {67, 71, 74, 71, 69, 72, 76, 72, 67, 71, 74, 79, 77, 74, 71, 67},
                {72, 76, 79, 84, 84, 84},
                {72, 72, 72, 84}};
        for(int i = 0; i < names.length; i++) {
            // With a resolution of 2 ticks a quarter note, one tick is an eighth note. The file
            // has no tempo event, so the MIDI default of 120 beats a minute applies.
            javax.sound.midi.Sequence tune = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 2);
            javax.sound.midi.Track track = tune.createTrack();
            for(int j = 0; j < notes[i].length; j++) {
                // Note j turns on at tick j with velocity 100 on channel 0 and turns off at tick j
                // + 1, so the notes play back to back.
                track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x90, 0, notes[i][j], 100), j));
                track.add(new javax.sound.midi.MidiEvent(new javax.sound.midi.ShortMessage(0x80, 0, notes[i][j], 0), j + 1));
            }

            // Type 0 writes the single track. The order of names matches AudioPlayer's
            // tuneFileNames, and AudioPlayer loops only the second tune.
            javax.sound.midi.MidiSystem.write(tune, 0, new File(out, names[i]));
        }
    }

    // "/17": 4/5 start light on/off, 6..18 HUD digits, signs and blank, 28/29 corner arrows,
    // 30..35 soft keys, 36..40 a bike from straight up (40) to 45 degrees to the left (36)
    static void writeRacePage() throws Exception {
        Page page = new Page();
        while(page.count < 4) {
            page.addBlank(1, 1);
        }

        // Index 4 is filled with colour 1 and index 5, added next, with colour 2.
        page.addBlank(7, 7);
        int[] off = new int[49];
        java.util.Arrays.fill(off, 2);
        page.add(off, 7, 7, 0, 0);
        BufferedImage image = new BufferedImage(8, 11, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        // These 13 characters become sprites 6..18 in this order. The trailing space is the blank.
        String signs = "0123456789-+ ";
        for(int i = 0; i < signs.length(); i++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 8, 11);
            g.setColor(Color.WHITE);
            g.drawString(signs.substring(i, i + 1), 1, 10);
            int[] pixels = new int[8 * 11];
            for(int y = 0; y < 11; y++) {
                for(int x = 0; x < 8; x++) {
                    // An inked pixel gets 1 and the background gets 3, so every digit cell is a
                    // solid 8 × 11 block.
                    pixels[y * 8 + x] = ink(image, x, y)? 1 : 3;
                }
            }

            page.add(pixels, 8, 11, 0, 0);
        }

        g.dispose();
        // The blanks fill indexes 19..27 so that the arrows start at 28.
        while(page.count < 28) {
            page.addBlank(1, 1);
        }

        int[] arrow = new int[81];
        java.util.Arrays.fill(arrow, 1);
        page.add(arrow, 9, 9, 9, 9);
        page.add(arrow, 9, 9, 9, 9);
        // The loop adds six soft-key sprites, indexes 30..35.
        for(int i = 30; i < 36; i++) {
            page.addBlank(43, 13);
        }

        for(int sprite = 0; sprite < 5; sprite++) {
            // Sprite 0 is turned 4 × 11.25 = 45 degrees, and each following sprite 11.25 degrees
            // less, down to 0 for sprite 4.
            double angle = Math.toRadians((4 - sprite) * 11.25);
            int[] pixels = new int[16 * 16];
            for(int y = 0; y < 16; y++) {
                for(int x = 0; x < 16; x++) {
                    double px = x - 7.5;
                    double py = y - 7.5;
                    // This rotates each pixel centre into the bike's frame. At angle 0, along =
                    // -py and across = px, so the bar stands upright, 13 pixels tall and 5 wide,
                    // around the centre (7.5, 7.5).
                    double along = -px * Math.sin(angle) - py * Math.cos(angle);
                    double across = px * Math.cos(angle) - py * Math.sin(angle);
                    if(Math.abs(along) <= 6.5 && Math.abs(across) <= 2.5) {
                        pixels[y * 16 + x] = 1;
                    }
                }
            }

            page.add(pixels, 16, 16, -8, -8);
        }

        page.write("17");
    }

    // The track: tiles "/1" (4-bit pixels) with their palettes "/10" and "/23", blocks of 8x8 tiles "/0",
    // the seven maps of 16x32 blocks "/39", the paths "/40" and the tables "/38"
    static void writeTrack() throws Exception {
        // The path as cubic Bezier segments: control points along each point's direction
        int points = PATH.length;
        // Each of the nine segments gets two control points. The first lies handle units ahead of
        // the start point along its direction, and the second lies handle units back from the end
        // point against its direction.
        int[][] controls = new int[points - 1][4];
        for(int i = 0; i < points - 1; i++) {
            int[] from = PATH[i];
            int[] to = PATH[i + 1];
            // Corners use 35. Straights use a third of their length, which keeps the curve a
            // straight line. Segment 0, from (320, 800) to (320, 576), gets 224 / 3 = 74, so its
            // controls are (320, 726) and (320, 650). Segment 1, a corner, gets (320, 541) and
            // (349, 512).
            int handle = from[2] != to[2]? 35 : (Math.abs(to[0] - from[0]) + Math.abs(to[1] - from[1])) / 3;
            controls[i][0] = from[0] + DIRECTIONS[from[2]][0] * handle;
            controls[i][1] = from[1] + DIRECTIONS[from[2]][1] * handle;
            controls[i][2] = to[0] - DIRECTIONS[to[2]][0] * handle;
            controls[i][3] = to[1] - DIRECTIONS[to[2]][1] * handle;
        }

        // Each tile's surface from its distance to the path; the start line across the road
        int[] entries = new int[128 * 256];
        for(int y = 0; y < 256; y++) {
            for(int x = 0; x < 128; x++) {
                double nearest = 1e9;
                for(int i = 0; i < points - 1; i++) {
                    // The distance is measured to 65 sampled points on each segment, t = 0, 1/64,
                    // ..., 1, rather than to the exact curve. Each tile's centre (x × 8 + 4, y × 8
                    // + 4) is checked against all 585 points.
                    for(int step = 0; step <= 64; step++) {
                        double t = step / 64.0;
                        double[] weights = {(1 - t) * (1 - t) * (1 - t), 3 * t * (1 - t) * (1 - t), 3 * t * t * (1 - t), t * t * t};
                        double px = weights[0] * PATH[i][0] + weights[1] * controls[i][0] + weights[2] * controls[i][2] + weights[3] * PATH[i + 1][0];
                        double py = weights[0] * PATH[i][1] + weights[1] * controls[i][1] + weights[2] * controls[i][3] + weights[3] * PATH[i + 1][1];
                        nearest = Math.min(nearest, Math.hypot(px - x * 8 - 4, py - y * 8 - 4));
                    }
                }

                int surface = nearest <= ROAD_HALF_WIDTH? ROAD : nearest <= ROAD_HALF_WIDTH + KERB_WIDTH? KERB
                        : nearest <= ROAD_HALF_WIDTH + KERB_WIDTH + GRASS_WIDTH? GRASS : FENCE;
                // The start line takes tile row 800 / 8 - 1 = 99, covering world rows 792..799
                // just ahead of the first point. Only road tiles whose centre lies within 24 of x
                // = 320 get it. The other tiles map road to 1, kerb to 2, grass to 0 and fence to
                // 4.
                int tile = surface == ROAD && y == PATH[0][1] / 8 - 1 && Math.abs(x * 8 + 4 - PATH[0][0]) <= ROAD_HALF_WIDTH? 3
                        : new int[] {1, 2, 0, 4}[surface];
                // The tile number goes in bits 8 and up and the surface in the low byte.
                entries[y * 128 + x] = tile << 8 | surface;
            }
        }

        // Cut into blocks, each different block once
        String[] keys = new String[84];
        int blockCount = 0;
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        DataOutputStream blockData = new DataOutputStream(blocks);
        byte[] map = new byte[16 * 32];
        for(int row = 0; row < 32; row++) {
            for(int col = 0; col < 16; col++) {
                int[] block = new int[64];
                for(int i = 0; i < 64; i++) {
                    // Entry i of the block at (row, col) comes from tile row row × 8 + i / 8 and
                    // tile column col × 8 + i % 8, row by row within the block.
                    block[i] = entries[(row * 8 + i / 8) * 128 + col * 8 + i % 8];
                }

                String key = java.util.Arrays.toString(block);
                int id = 0;
                while(id < blockCount && !keys[id].equals(key)) {
                    id++;
                }

                if(id == blockCount) {
                    if(blockCount == keys.length) {
                        throw new Exception("the track needs more than 84 blocks");
                    }

                    keys[blockCount++] = key;
                    for(int i = 0; i < 64; i++) {
                        blockData.writeShort(block[i]);
                    }
                }

                map[row * 16 + col] = (byte)id;
            }
        }

        // Padding to 84 blocks of 64 shorts makes the file 10752 bytes, whatever the number of
        // distinct blocks.
        pad(blockData, 84 * 64 * 2);
        write("0", blocks.toByteArray());
        ByteArrayOutputStream maps = new ByteArrayOutputStream();
        for(int track = 0; track < 7; track++) {
            // The same 512-byte map is repeated for each of the seven tracks.
            maps.write(map);
        }

        write("39", maps.toByteArray());

        // Tiles 0 grass, 1 road, 2 kerb, 3 start line, 4 fence: one plain colour each, all in palette 0
        byte[] tiles = new byte[192 * 72];
        for(int tile = 1; tile < 5; tile++) {
            // Each tile takes 72 bytes, and both nibbles of every byte hold the tile's own number
            // as its colour index. Tile 0 stays all zeros, so tile n shows colour n of the palette
            // below.
            java.util.Arrays.fill(tiles, tile * 72, tile * 72 + 72, (byte)(tile << 4 | tile));
        }

        write("1", tiles);
        write("10", new byte[192]);
        ByteArrayOutputStream palettes = new ByteArrayOutputStream();
        DataOutputStream paletteData = new DataOutputStream(palettes);
        int[] colours = {0xf4a4, 0xf888, 0xfd44, 0xffff, 0xf346};
        for(int i = 0; i < colours.length; i++) {
            paletteData.writeShort(colours[i]);
        }

        // The five colours take 10 bytes, and the rest of the 256 bytes is zeros.
        pad(paletteData, 256);
        write("23", palettes.toByteArray());

        // Paths: point count, each point's x, y, the riders' speed from it and its corner warning
        // (arrow in bits 0..2, flashing in bit 3, the speed that warns in bits 8..), then the segments' controls
        ByteArrayOutputStream paths = new ByteArrayOutputStream();
        DataOutputStream pathData = new DataOutputStream(paths);
        for(int track = 0; track < 7; track++) {
            pathData.writeShort(points);
            for(int i = 0; i < points; i++) {
                // A point is a corner when the next point's direction differs. Here that holds for
                // points 1, 3, 5 and 7, and never for the last point.
                boolean corner = i < points - 1 && PATH[i][2] != PATH[i + 1][2];
                pathData.writeShort(PATH[i][0]);
                pathData.writeShort(PATH[i][1]);
                pathData.writeShort(corner? CORNER_SPEED : TOP_SPEED);
                // Addition binds before the shift: (1792 + 128) >> 6 = 30, and 30 << 8 | 8 =
                // 0x1E08. That word has arrow 0, flashing on and a warning speed of 30.
                pathData.writeShort(corner? (CORNER_SPEED + 128 >> 6) << 8 | 8 : 0);
            }

            // Each track is 2 + 10 × 8 + 9 × 8 = 154 bytes.
            for(int i = 0; i < points - 1; i++) {
                for(int j = 0; j < 4; j++) {
                    pathData.writeShort(controls[i][j]);
                }
            }
        }

        write("40", paths.toByteArray());

        // "/38": at 510 the colour of the marks a bike leaves on each surface (-1 none), at 598 the
        // arctangent for 0..128/128 and the sine, both in turns of 320, the sine times 16384
        ByteArrayOutputStream tables = new ByteArrayOutputStream();
        DataOutputStream tableData = new DataOutputStream(tables);
        pad(tableData, 510);
        for(int surface = 0; surface < 22; surface++) {
            // There are 22 ints, one per surface code. Road and grass get a colour and every other
            // code gets -1. They end at 510 + 88 = 598, where the arctangent starts.
            tableData.writeInt(surface == ROAD? 0x303030 : surface == GRASS? 0x6b4a1e : -1);
        }

        for(int i = 0; i <= 128; i++) {
            // Multiplying radians by 160 / π gives turns of 320. The 129 bytes run from 0 up to
            // atan(1), which is 40.
            tableData.write((int)Math.round(Math.atan(i / 128.0) * 160 / Math.PI));
        }

        for(int i = 0; i < 512; i++) {
            // Entry i is sin(i turns of 320) × 16384, so entry 80 is 16384. The 512 entries cover
            // 1.6 turns, and every value fits in a short.
            tableData.writeShort((int)Math.round(Math.sin(i * Math.PI / 160) * 16384));
        }

        write("38", tables.toByteArray());
    }

    // A blank placeholder image of one colour
    static void writeImage(String name, int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        // The file is a PNG named by the bare number, with no extension, in the output folder.
        ImageIO.write(image, "png", new File(out, name));
    }

    static void write(String name, byte[] bytes) throws Exception {
        // An existing file of the same name is overwritten with the whole array.
        FileOutputStream file = new FileOutputStream(new File(out, name));
        file.write(bytes);
        file.close();
    }
}
