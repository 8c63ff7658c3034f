import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given (src/main/resources): the tile sheet /t,
 * the sounds and sprite sheets /d, the maps and object lists /l, and the PNG images /logo, /p0,
 * /p2 and /p3. Art is placeholder: every tile and frame is one plain colour.
 * Run: java tools/MakeData.java src/main/resources
 */
public class MakeData {

    // ---- tiles: the sheet is one row of 16x16 tiles, 240 px wide (15 tiles, 30 collision cells)
    // Collision values per 8x8 cell (top-left, top-right, bottom-left, bottom-right):
    // 0 dark air, 3 lit air, 6 hiding place, 8 wall/floor, 10/12 ledge corners to hang from
    // (left/right end of a platform top), 14 ladder, 15 ladder top (floor that leads down).
    static final int[][] TILES = {
        {3, 3, 3, 3},       // 0 lit air
        {0, 0, 0, 0},       // 1 dark air
        {0, 0, 6, 6},       // 2 hiding place (dark corner)
        {8, 8, 8, 8},       // 3 wall / floor
        {10, 8, 8, 8},      // 4 platform, left end (ledge)
        {8, 12, 8, 8},      // 5 platform, right end (ledge)
        {14, 14, 14, 14},   // 6 ladder
        {15, 15, 14, 14},   // 7 ladder top
    };
    static final int[] TILE_COLOURS = {0x889, 0x334, 0x223, 0x652, 0x763, 0x763, 0xa82, 0xa82};

    // ---- mission map: 48 x 12 tiles; letters pick tiles
    static final String[] MAP = {
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............................................#",
        "#..............<#T####>...............##########",
        "#................H.............................#",
        "#................H.............................#",
        "#.......<###>....H.............................#",
        "#....h..#####....H.............................#",
        "################################################",
        "################################################",
    };
    static final String MAP_KEYS = ".:h#<>HT"; // index = tile number

    // ---- object lists: type x y p1 p2 p3 option extra (pixels; see MainCanvas.loadObjects)
    static final String MISSION_1 =
        "3 584 79 5 10 300 0 0\n"        // lift between y 79 and 159, moved by event 300
        + "0 40 150 0 0 0 0 0\n"         // hero start
        + "10 64 120 112 160 800\n"      // message zone: how to hide
        + "13 112 100 128 160 120 150 0\n" // checkpoint, respawn at 120,150
        + "1 420 159 400 500 30 0 0\n"   // guard patrolling 400..500, pausing 30 ticks
        + "10 528 120 544 160 400 0 0\n" // alarm zone
        + "4 560 159 300 0 0 0 0\n"      // lever firing event 300
        + "13 608 40 624 80 616 70 0\n"  // checkpoint on the upper platform
        + "6 660 60 0 0 0 0 0\n"         // laser 20 px above the floor: crouch under it
        + "2 720 79 40 40 0 0 0\n"       // turret
        + "10 736 40 752 80 500 0 0\n";  // mission end
    static final String MISSIONS_2_TO_9 =
        "0 40 150 0 0 0 0 0\n"
        + "1 420 159 400 500 30 0 0\n"
        + "10 720 120 752 160 500 0 0\n";

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        write(new File(dir, "t"), tileSheet());
        write(new File(dir, "l"), levels());
        write(new File(dir, "d"), sprites());
        png(new File(dir, "logo"), 64, 32, new int[] {0x2050a0});
        png(new File(dir, "p0"), 29, 24, new int[] {0x205020, 0xc02020});        // calm, alarm
        png(new File(dir, "p2"), 56, 32, new int[] {0x20c020, 0xc0c020, 0xc08020, 0xc02020});
        png(new File(dir, "p3"), 26, 30, new int[] {0xe0e060});
    }

    static byte[] tileSheet() {
        Out out = new Out();
        Out rle = new Out();
        for (int t = 0; t < TILES.length; t++)
            for (int left = 256; left > 0; left -= 127) {
                rle.b(128 + Math.min(127, left));
                rle.b(t);
            }
        out.s(rle.size()).s(240).s(16).s(TILES.length);
        for (int c : TILE_COLOURS)
            out.s(c);
        return out.add(rle.bytes()).bytes();
    }

    static byte[] map() {
        Out out = new Out();
        out.b(0).b(0).b(0).b(0).b(15).b(0);
        out.b(16).b(16).b(MAP[0].length()).b(MAP.length);
        for (String row : MAP)
            for (char c : row.toCharArray())
                out.b(MAP_KEYS.indexOf(c)).b(0);
        // one collision byte per 8x8 cell of the 240x16 sheet: 30 x 2
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 30; x++)
                out.b(x / 2 < TILES.length ? TILES[x / 2][y * 2 + x % 2] : 8);
        return out.bytes();
    }

    static byte[] levels() {
        List<byte[]> modules = new ArrayList<>();
        for (int m = 0; m < 9; m++)
            modules.add(map());
        modules.add(MISSION_1.getBytes());
        for (int m = 1; m < 9; m++)
            modules.add(MISSIONS_2_TO_9.getBytes());
        return pack(modules);
    }

    // ---- sprite sheets: images are {width, height, anchorX, anchorY, colour (4444)}, sequences
    // are lists of frames {image, ticks, tagTick, tag}; ticks count game updates (0 holds the
    // frame) and are stored times 6, tag tick -1 means no tag.
    static int[] f(int image, int ticks) { return new int[] {image, ticks, -1, 0}; }
    static int[] f(int image, int ticks, int tag) { return new int[] {image, ticks, 0, tag}; }
    static int[][] seq(int[]... frames) { return frames; }
    static int[][] rep(int n, int[] frame) {
        int[][] s = new int[n][];
        for (int i = 0; i < n; i++)
            s[i] = frame;
        return s;
    }

    static byte[] sprites() {
        List<byte[]> modules = new ArrayList<>();
        for (int i = 0; i <= 12; i++)
            modules.add(new byte[] {(byte) i, 0, 0, 0});  // sounds: the stand-in plays nothing
        // 13 hero: 0 standing, 1 crouching, 2 lying, 3 hanging, 4 hidden
        int[][] hero = {{10, 24, 5, 24, 0xf36a}, {10, 16, 5, 16, 0xf36a}, {24, 8, 12, 8, 0xf36a},
            {10, 24, 5, 24, 0xf48b}, {10, 24, 5, 24, 0xf223}};
        modules.add(sheet(hero,
            seq(f(0, 0)),                                         // 0 idle
            seq(f(0, 2)),                                         // 1 jump start
            rep(4, f(0, 1, 0)),                                   // 2 run
            rep(4, f(1, 1, 0)),                                   // 3 crouched run
            seq(f(1, 0)),                                         // 4 crouched idle
            rep(3, f(0, 1)),                                      // 5 draw gun
            seq(f(0, 2), f(0, 2)),                                // 6 aim and fire
            rep(3, f(1, 1)),                                      // 7 draw gun crouched
            seq(f(1, 2), f(1, 2)),                                // 8 aim and fire crouched
            seq(f(3, 2), f(3, 2)),                                // 9 reach up to a ledge
            rep(3, f(3, 2)),                                      // 10 climb up
            seq(f(0, 1, 0), f(0, 1, 0), f(0, 1, 1), f(0, 1, 2), f(0, 1, 3), f(0, 2, 10)), // 11 jump
            seq(f(1, 2), f(0, 2)),                                // 12 land
            seq(f(3, 0)),                                         // 13 hang
            seq(f(0, 0)),                                         // 14 (unused)
            rep(3, f(3, 2)),                                      // 15 climb down to hang
            seq(f(3, 2)),                                         // 16 start hanging
            seq(f(1, 1)),                                         // 17 crouch
            seq(f(0, 2)),                                         // 18 turn
            seq(f(1, 2)),                                         // 19 crouched turn
            seq(f(0, 3), f(0, 3)),                                // 20 knock out
            seq(f(3, 1), f(3, 1)),                                // 21 along a bar
            seq(f(3, 0)),                                         // 22 hang from a bar
            rep(4, f(0, 1)),                                      // 23 fall
            seq(f(3, 2), f(3, 2)),                                // 24 drop to a ledge
            seq(f(4, 0)),                                         // 25 hidden
            seq(f(0, 3), f(0, 3)),                                // 26 use a lever
            rep(3, f(2, 3)),                                      // 27 die
            seq(f(0, 2), f(0, 2)),                                // 28 hurt
            rep(4, f(0, 1)),                                      // 29 ladder
            seq(f(0, 2), f(0, 2)),                                // 30 leave ladder at the top
            seq(f(1, 2), f(0, 2)),                                // 31 onto ladder from the top
            seq(f(0, 1), f(0, 1), f(0, 1, 1), f(0, 1)),           // 32 walk
            rep(3, f(3, 1)),                                      // 33 grab a ledge
            seq(f(3, 2)),                                         // 34 grab a bar
            seq(f(3, 2))));                                       // 35 turn at a bar end
        // 14 guard: 0 standing, 1 lying, 2 aiming
        int[][] guard = {{10, 24, 5, 24, 0xfa33}, {24, 8, 12, 8, 0xfa33}, {12, 24, 6, 24, 0xfa33}};
        modules.add(sheet(guard,
            seq(f(0, 2), f(0, 2)),                                // 0 walk
            seq(f(2, 8), f(2, 2, 0)),                             // 1 aim and shoot
            seq(f(2, 8), f(2, 2, 0)),                             // 2 aim low and shoot
            seq(f(0, 0)),                                         // 3 stand
            rep(3, f(0, 4)),                                      // 4 notice
            seq(f(0, 4), f(0, 4)),                                // 5 raise the alarm
            seq(f(2, 3), f(2, 3)),                                // 6 hurt while aiming
            seq(f(1, 3, 0), f(1, 3)),                             // 7 stunned / dying
            seq(f(0, 3), f(0, 3)),                                // 8 hurt
            seq(f(0, 2)),                                         // 9 turn
            seq(f(1, 0))));                                       // 10 knocked out
        modules.add(sheet(new int[][] {{6, 12, 0, 12, 0xf8a8}}, seq(f(0, 0))));   // 15 lever
        modules.add(sheet(new int[][] {{24, 4, 0, 0, 0xf999}}, seq(f(0, 0))));    // 16 lift
        modules.add(sheet(new int[][] {{16, 16, 8, 16, 0xffa2}}, rep(3, f(0, 2)))); // 17 explosion
        int[][] turret = {{16, 24, 8, 24, 0xf777}, {16, 8, 8, 8, 0xf444}};
        modules.add(sheet(turret, seq(f(0, 4)), seq(f(0, 1)), seq(f(1, 0)), seq(f(0, 0)),
            seq(f(0, 4)), seq(f(0, 0))));                         // 18 turret
        int[][] laser = {{2, 2, 1, 1, 0xf822}, {2, 24, 1, 12, 0xff22}};
        modules.add(sheet(laser, seq(f(0, 0)), seq(f(0, 2), f(0, 2)), rep(3, f(1, 1)))); // 19 laser
        int[][] marks = new int[6][];
        for (int i = 0; i < 6; i++)
            marks[i] = new int[] {6, 6, 3, 6, 0xf000 | (0x3f5 + 0x1c2 * i) & 0xfff};
        modules.add(sheet(marks, seq(f(0, 3), f(0, 3)), seq(f(1, 3), f(1, 3)), seq(f(2, 3), f(2, 3)),
            seq(f(3, 3), f(3, 3)), seq(f(4, 3), f(4, 3)), seq(f(5, 3), f(5, 3)))); // 20 marks
        modules.add(sheet(new int[][] {{4, 4, 2, 2, 0xffff}}, seq(f(0, 2), f(0, 2)))); // 21 impact
        modules.add(sheet(new int[][] {{8, 8, 0, 8, 0xf8f8}}, seq(f(0, 0))));       // 22 prompt
        return pack(modules);
    }

    static byte[] sheet(int[][] images, int[][]... sequences) {
        Out pixels = new Out();
        for (int[] im : images) {
            int bytes = (im[0] * im[1] + 1) / 2;
            for (int i = 0; i < bytes; i++)
                pixels.b(0x11 * (1 + indexOf(images, im)));
        }
        Out out = new Out();
        out.i(pixels.size()).s(images.length + 1).s(0);
        for (int[] im : images)
            out.s(im[4]);
        out.add(pixels.bytes()).s(images.length);
        for (int[] im : images)
            out.b(im[0]).b(im[1]).b(im[2]).b(im[3]);
        int entries = 0;
        for (int[][] s : sequences)
            entries += s.length;
        out.s(sequences.length).s(entries);
        for (int[][] s : sequences) {
            out.b(s.length);
            for (int[] fr : s)
                out.b(fr[0]).b(fr[1] * 6).b(fr[2]).b(fr[3]);
        }
        return out.bytes();
    }

    static int indexOf(int[][] images, int[] im) {
        for (int i = 0; i < images.length; i++)
            if (images[i] == im)
                return i;
        return -1;
    }

    /** The header loadHeader reads: count, then offsets relative to the data after it. */
    static byte[] pack(List<byte[]> modules) {
        Out out = new Out();
        out.s(modules.size() + 1);
        int offset = 0;
        for (byte[] m : modules) {
            out.i(offset);
            offset += m.length;
        }
        out.i(offset);
        for (byte[] m : modules)
            out.add(m);
        return out.bytes();
    }

    static void png(File file, int w, int h, int[] bands) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < bands.length; i++) {
            g.setColor(new Color(bands[i]));
            g.fillRect(0, h * i / bands.length, w, h / bands.length + 1);
        }
        g.dispose();
        ImageIO.write(img, "png", file);
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** Little-endian byte writer. */
    static class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Out b(int v) { buf.write(v); return this; }
        Out s(int v) { return b(v).b(v >> 8); }
        Out i(int v) { return s(v).s(v >> 16); }
        Out add(byte[] d) { buf.write(d, 0, d.length); return this; }
        int size() { return buf.size(); }
        byte[] bytes() { return buf.toByteArray(); }
    }
}
