import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

/**
 * Writes the game's resources under src/main/resources (run from the project root:
 * java tools/ResourceGen.java). Every number is big-endian; arrays are a short count then the
 * elements; an image record is an int length then the PNG bytes; strings are writeUTF.
 * Placeholder images are plain fills with a darker border.
 */
public class ResourceGen {
    static final String OUT = "src/main/resources";
    static final int FX = 65536;                       // 1.0 in 16.16
    static final int SEGMENTS = 12;                    // track segments per stage
    static final int[] DEPTHS = {40 * FX, 90 * FX, 160 * FX, 250 * FX, 360 * FX}; // depth bands
    static final int HALF_WIDTH = 20 * FX;             // road half-width (header viewDistance)
    static final int[] RGB = {0xffffff, 0x00e0ff, 0x3060ff, 0xff9020, 0x40ff40, 0xff3030, 0xffff40, 0xff40ff};
    static final int[] SIZES = {28, 24, 20, 16, 12, 8, 4};   // sprite size by depth band

    public static void main(String[] a) throws Exception {
        writeIntro();
        writeL();
        writeSpr();
        writeStrings();
        writeIcons();
        for (int s = 0; s < 12; s++) writeStage(s);
        writeMeshes();
        System.out.println("resources written to " + OUT);
    }

    // ---------- helpers ----------
    static DataOutputStream out(String path) throws IOException {
        File f = new File(OUT + path);
        f.getParentFile().mkdirs();
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
    }

    /** A plain fill with a darker border; rgb -1 leaves the inside transparent (HUD frames drawn over the bars). */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (rgb == -1) rgb = 0x204060;
        else {
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, w, h);
        }
        if (w > 2 && h > 2) {
            g.setColor(new Color(rgb).darker());
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void pngFile(String path, int w, int h, int rgb) throws IOException {
        DataOutputStream o = out(path);
        o.write(png(w, h, rgb));
        o.close();
    }

    static void imageRecord(DataOutputStream o, byte[] data) throws IOException {
        o.writeInt(data.length);
        o.write(data);
    }

    static void bytes(DataOutputStream o, int... v) throws IOException {
        o.writeShort(v.length);
        for (int x : v) o.writeByte(x);
    }

    static void shorts(DataOutputStream o, int... v) throws IOException {
        o.writeShort(v.length);
        for (int x : v) o.writeShort(x);
    }

    static void ints(DataOutputStream o, int... v) throws IOException {
        o.writeShort(v.length);
        for (int x : v) o.writeInt(x);
    }

    static void strings(DataOutputStream o, String... v) throws IOException {
        o.writeShort(v.length);
        for (String s : v) o.writeUTF(s);
    }

    static byte[] midi(int base, int channel) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        int[] tune = {0, 4, 7, 12, 7, 4, 0, -5};
        for (int i = 0; i < tune.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, base + tune[i], 90), i * 4));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, channel, base + tune[i], 0), i * 4 + 3));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, b);
        return b.toByteArray();
    }

    // ---------- /l240 (MainCanvas intro set) ----------
    static void writeIntro() throws Exception {
        String[] names = {"splogo", "logo", "cplogo", "logoM", "logoM0", "logoM1", "str", "i34", "soundAsk", "title", "bg", "exit"};
        int[][] size = {{60, 60}, {60, 60}, {60, 60}, {60, 60}, {60, 60}, {60, 60}, {150, 20}, {34, 34}, {240, 40}, {200, 60}, {240, 320}, {240, 100}};
        for (int i = 0; i < names.length; i++)
            pngFile("/l240/" + names[i] + ".png", size[i][0], size[i][1], i == 10 ? 0x101830 : 0x2080c0);
        DataOutputStream o = out("/l240/sound.mid");
        o.write(midi(60, 0));
        o.close();
    }

    // ---------- /l: 45 images, sounds, track header, level table ----------
    static void writeL() throws Exception {
        DataOutputStream o = out("/l");
        o.writeByte(45);
        for (int i = 0; i < 45; i++) {
            int w = 1, h = 1, c = 0x808080;
            if (i == 0) { w = 240; h = 320; c = 0x101830; }
            else if (i == 1) { w = 100; h = 20; }            // 5 soft-key frames
            else if (i == 2) { w = 32; h = 16; c = 0xc02020; }
            else if (i == 3) { w = 40; h = 150; c = -1; }   // HUD frames: the bars show through
            else if (i == 4) { w = 50; h = 150; c = -1; }
            else if (i == 5) { w = 40; h = 40; c = 0x183048; } // 9-slice frame
            else if (i >= 6 && i <= 12) { w = 30; h = 30; c = 0x606060; }
            else if (i >= 20 && i <= 26) { w = 30; h = 30; c = RGB[(i - 20) % 8]; }
            else if (i == 39) { w = 70; h = 10; c = 0xffffff; } // digits 0-9
            else if (i == 40) { w = 20; h = 20; c = 0x40c0ff; }
            else if (i == 43) { w = 12; h = 20; c = 0xffffff; } // arrows up/down
            imageRecord(o, png(w, h, c));
        }
        // sounds (ToneSequencer.load): record type 2 = buffer type 0 (MIDI); channel 0 menu, 1 in game
        o.writeShort(2);
        for (int ch = 0; ch < 2; ch++) {
            byte[] m = midi(ch == 0 ? 60 : 48, 0);
            o.writeByte(2);
            o.writeShort(m.length);
            o.write(m);
            o.writeByte(0);                 // group
            o.writeShort(1);
            o.writeByte(ch);                // channel
            o.writeShort(0);
        }
        // TrackScene.loadHeader
        o.writeShort(16);                   // angleStep: slices ahead
        o.writeShort(4);                    // sectorCount: slices behind
        o.writeInt(16 * FX);                // frameTimer: view-plane width
        o.writeInt(30 * FX);                // walkSpeed: camera distance behind the car
        o.writeInt(0);                      // baseHeight
        o.writeInt(10 * FX);                // horizon: near-plane depth
        o.writeInt(10 * FX);                // cameraX: camera height above the car
        o.writeInt(4 * FX);                 // cameraY: eye lift
        o.writeInt(8 * FX);                 // rangeLimit: centerY 120 px
        o.writeInt(0);                      // heightOffset
        o.writeInt(2 * FX);                 // alphaLevel: view cone
        bytes(o, 1, 2, 3, 4, 5);            // palette
        o.writeInt(0x20000);                // maxSpeed: 2 segments in view, trigCache 1/8 segment
        o.writeInt(HALF_WIDTH);             // viewDistance
        bytes(o, 1, 1, 1, 1, 1, 1);         // glowLengths: one more than the depth bands, all 1
        o.writeShort(0);
        ints(o, DEPTHS);                    // spriteData2: depth band thresholds
        o.writeInt(0);
        o.writeByte(0);
        bytes(o, 12, 10, 11, 12, 10, 14, 9, 16);                 // disc: cooldown, damage per level
        bytes(o, 15, 3, 100, 14, 4, 110, 13, 5, 120, 12, 6, 127); // laser: cooldown, damage, range
        shorts(o, 150, 0, 150, 0, 140, 0, 180, 0, 130, 0, 210, 0, 120, 0, 240, 0); // drone: cooldown, -, duration, -
        shorts(o, 80, 0, 30, 75, 0, 40, 70, 0, 50, 65, 0, 60);   // stun: cooldown, -, length
        bytes(o, 90, 60, 85, 80, 80, 100, 75, 120);              // shield: cooldown, length
        bytes(o, 60, 70, 80, 90, 100);                           // health by level
        bytes(o, 5, 10, 15, 20, 25);                             // shield by level
        bytes(o, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);             // tileData: campaign level -> stage
        ints(o, 100, 250, 450, 700, 1000, 1400, 1900, 2500, 3200, 4000, 5000, 6200, 7600); // XP thresholds
        bytes(o, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);             // glyphMap: same row
        // GameMenu.loadLevels: tutorial animation ids A, D, E, B, C
        o.writeByte(1); o.writeByte(13); o.writeByte(15); o.writeByte(9); o.writeByte(6);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(12);
        for (int l = 0; l < 12; l++) {
            o.writeShort(1);                // background /tx1
            // briefing page text ids (missionTexts): the first campaign stage pages through the three control hints,
            // stages 2-10 have one side-mission page, the last stage a warning page then its missions
            int[] pages = l == 1 ? new int[] {1, 2, 3} : l == 11 ? new int[] {14, 15} : new int[] {l < 2 ? 1 : l + 2};
            bytes(o, pages);
            bytes(o, new int[pages.length]); // one title (text 0) per page
            o.writeShort(0);
            o.writeShort(0);
            o.writeInt(0x000020 + 0x080400 * (l % 4)); // sky colour
            o.writeInt(0x202020);           // ground colour
            o.writeShort(0);
        }
        o.close();
    }

    // ---------- /spr and /s0 ----------
    // Animation ids: 0 generic, 1 player car, 2-4 player overlays, 5 spare, 6-8 creature death/attack/hit,
    // 9 enemy shot, 10 disc, 11 laser, 12 drone, 13 heal pickup, 14 mine, 15 data fragment,
    // 16 ribbon boss, 17 boss with arms, 18 arm, 19 boss overlays.
    static final int[] ANIM_COLOR = {0, 1, 2, 3, 4, 0, 5, 6, 0, 7, 1, 2, 4, 4, 5, 6, 3, 7, 0, 0};
    static final char[] ANIM_KIND = "DFOOODOOODDDDDDDDDDO".toCharArray(); // D by depth, F fixed, O overlay

    static void writeSpr() throws Exception {
        int cols = SIZES.length, total = 0;
        for (int s : SIZES) total += s;
        BufferedImage img = new BufferedImage(total, SIZES[0] * RGB.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        DataOutputStream o = out("/spr");
        o.writeShort(1);                            // one model image: /s0
        o.writeShort(RGB.length * cols);            // points: colour c, size k -> c*7+k
        o.writeShort(1);
        o.writeShort(RGB.length * cols);
        o.writeByte(0);
        for (int c = 0; c < RGB.length; c++) {
            int x = 0, y = c * SIZES[0];
            for (int s : SIZES) {
                g.setColor(new Color(RGB[c]));
                g.fillRect(x, y, s, s);
                g.setColor(new Color(RGB[c]).darker());
                g.drawRect(x, y, s - 1, s - 1);
                o.writeByte(x); o.writeByte(y); o.writeByte(s); o.writeByte(s);
                x += s;
            }
        }
        g.dispose();
        o.writeShort(ANIM_COLOR.length);
        for (int id = 0; id < ANIM_COLOR.length; id++) {
            char kind = ANIM_KIND[id];
            o.writeShort(0);
            o.writeShort(0);
            o.writeLong(0);                         // no per-frame headers
            o.writeShort(cols);
            for (int k = 0; k < cols; k++) {        // frame k: one part of size SIZES[k], bottom-centred
                int s = SIZES[kind == 'O' ? Math.min(k + 2, cols - 1) : k];
                int point = ANIM_COLOR[id] * cols + (kind == 'O' ? Math.min(k + 2, cols - 1) : k);
                o.writeShort(1);
                o.write(new byte[] {0, 0, (byte) s, 0, (byte) s});
                o.writeByte(-s / 2); o.writeByte(-s); o.writeShort(point);
            }
            o.writeShort(7);                        // 7 sequences, every step >= 1 tick
            for (int k = 0; k < 7; k++) {
                int frame = kind == 'F' ? 1 : k;
                o.writeShort(2);
                o.writeByte(0);
                o.writeByte(kind == 'O' ? 3 : 0);   // overlays play 3 passes, then go inactive
                o.writeByte(kind == 'O' ? 0x8 : 0);
                o.writeShort(3); o.writeShort(0); o.writeShort(0); o.writeShort(frame);
                o.writeShort(3); o.writeShort(0); o.writeShort(0); o.writeShort(frame);
            }
        }
        o.close();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        o = out("/s0");
        imageRecord(o, b.toByteArray());
        o.close();
    }

    // ---------- /lang, /l18n, /l18n__<code> ----------
    static final int[] TABLE_SIZES = {118, 10, 19, 14, 11, 14, 7, 7, 33};

    static void writeStrings() throws Exception {
        String[] codes = {"en", "zh"};
        DataOutputStream o = out("/lang");
        strings(o, codes);
        o.writeUTF("mrcURL"); o.writeUTF("jad:MRC-URL");
        o.writeUTF("disneyURL"); o.writeUTF("http://example.com/");   // the partner-site key the code reads
        for (String c : codes) {
            o.writeUTF("demoURL__" + c); o.writeUTF("http://example.com/buy?lang=" + c);
            o.writeUTF("demoMsg__" + c); o.writeUTF(c.equals("en") ? "Buy the full game to play on." : "\u8d2d\u4e70\u5b8c\u6574\u7248\u4ee5\u7ee7\u7eed\u6e38\u620f\u3002");
        }
        o.close();
        for (String path : new String[] {"/l18n", "/l18n__en", "/l18n__zh"}) {
            o = out(path);
            o.writeShort(0);
            o.writeInt(0);                          // overlay images
            o.writeShort(0);
            for (int n : TABLE_SIZES) {
                o.writeShort(n);
                for (int i = 0; i < n; i++) o.writeUTF("");
            }
            o.close();
        }
    }

    // ---------- /i<n>, /tx<n>, /br0, /splash ----------
    static void writeIcons() throws Exception {
        int[][] size = {{40, 40}, {24, 12}, {240, 60}, {220, 36}, {220, 36}, {40, 10}, {120, 40}, null, {70, 10},
            {60, 20}, {60, 20}, {60, 20}, {240, 60}, {100, 40}, {240, 320}};
        for (int n = 0; n <= 28; n++) {
            if (n == 7) continue;                   // /i7 is only a flag for a logo that is never loaded
            int[] s = n < size.length ? size[n] : new int[] {40, 40};
            pngFile("/i" + n, s[0], s[1], n == 11 ? 0x40ff40 : n == 10 ? 0x204020 : 0x3070b0);
        }
        pngFile("/tx0", 32, 8, 0x505058);           // road half cross-section
        pngFile("/tx1", 240, 160, 0x102040);        // level background (menus)
        pngFile("/tx2", 64, 40, 0x183060);          // sky tile
        pngFile("/tx6", 1, 1, 0x000000);            // tutorial background
        pngFile("/br0", 1, 1, 0x000000);
        pngFile("/splash", 240, 320, 0x081020);
    }

    // ---------- meshes ----------
    static void mesh(String path, int radius, int[][] v, int[][] f, int[] colors, boolean z) throws IOException {
        DataOutputStream o = out(path);
        o.writeByte(0);
        o.writeInt(radius);
        o.writeShort(v.length);
        for (int[] p : v) { o.writeInt(p[0]); o.writeInt(p[1]); if (z) o.writeInt(p[2]); }
        o.writeShort(f.length);
        for (int[] t : f) { o.writeByte(t[0]); o.writeByte(t[1]); o.writeByte(t[2]); }
        o.writeShort(1);
        for (int i = 0; i < f.length; i++) o.writeInt(colors[i % colors.length]);
        o.writeShort(0);
        o.close();
    }

    static void sprite(String path, int spriteId, int radius) throws IOException {
        DataOutputStream o = out(path);
        o.writeByte(spriteId);
        o.writeShort(1);
        o.writeByte(0);
        o.writeInt(radius);
        o.close();
    }

    static void writeMeshes() throws IOException {
        int u = FX;
        // /o3d0 pylon (decor), /o3d1 turret, /o3d2 flying craft; vertices x, y, z with z up
        mesh("/o3d0", 2 * u, new int[][] {{-u / 2, -u / 2, 0}, {u / 2, -u / 2, 0}, {u / 2, u / 2, 0}, {-u / 2, u / 2, 0}, {0, 0, 5 * u}},
            new int[][] {{0, 1, 4}, {1, 2, 4}, {2, 3, 4}, {3, 0, 4}}, new int[] {0xff4020, 0xc03010}, true);
        mesh("/o3d1", 3 * u, new int[][] {{-2 * u, -2 * u, 0}, {2 * u, -2 * u, 0}, {2 * u, 2 * u, 0}, {-2 * u, 2 * u, 0}, {0, 0, 3 * u}},
            new int[][] {{0, 1, 4}, {1, 2, 4}, {2, 3, 4}, {3, 0, 4}}, new int[] {0xc020c0, 0x801080}, true);
        mesh("/o3d2", 3 * u, new int[][] {{0, 3 * u, 0}, {-2 * u, -2 * u, 0}, {2 * u, -2 * u, 0}, {0, -u, u}},
            new int[][] {{0, 1, 3}, {0, 3, 2}, {1, 2, 3}, {0, 2, 1}}, new int[] {0xffa000, 0xc07000, 0x805000, 0x604000}, true);
        // /o2d0: empty sky mesh (one empty colour row)
        mesh("/o2d0", u, new int[0][], new int[0][], new int[] {0}, false);
        // sprite objects: /oGe0 data fragment, /oGe1 heal, /oGe2 ribbon boss, /oGe3 boss with arms
        sprite("/oGe0", 15, u);
        sprite("/oGe1", 13, u);
        sprite("/oGe2", 16, 4 * u);
        sprite("/oGe3", 17, 6 * u);
    }

    // ---------- stages /l<stage> ----------
    static double[][] bez;                          // per segment: 12 control values

    static void buildTrack(int stage) {
        double[][] w = new double[SEGMENTS][];
        for (int i = 0; i < SEGMENTS; i++) {
            double a = 2 * Math.PI * i / SEGMENTS;
            double r = 1 + 0.15 * Math.sin(3 * a + stage);
            w[i] = new double[] {(480 + 20 * stage) * r * Math.cos(a), 340 * r * Math.sin(a)};
        }
        bez = new double[SEGMENTS][12];
        for (int i = 0; i < SEGMENTS; i++) {       // closed Catmull-Rom loop as cubic Beziers
            double[] p0 = w[(i + SEGMENTS - 1) % SEGMENTS], p1 = w[i], p2 = w[(i + 1) % SEGMENTS], p3 = w[(i + 2) % SEGMENTS];
            double[] b = bez[i];
            b[0] = p1[0]; b[1] = p1[1];
            b[3] = p1[0] + (p2[0] - p0[0]) / 6; b[4] = p1[1] + (p2[1] - p0[1]) / 6;
            b[6] = p2[0] - (p3[0] - p1[0]) / 6; b[7] = p2[1] - (p3[1] - p1[1]) / 6;
            b[9] = p2[0]; b[10] = p2[1];
        }
    }

    /** Track point at position pos (segments) and lateral percent of the half-width; {x, y, heading}. */
    static double[] at(double pos, int lateral) {
        int s = (int) Math.floor(pos) % SEGMENTS;
        double t = pos - Math.floor(pos), m = 1 - t;
        double[] b = bez[s], p = new double[3];
        double dx = 0, dy = 0;
        for (int k = 0; k < 2; k++) {
            p[k] = m * m * m * b[k] + 3 * m * m * t * b[3 + k] + 3 * m * t * t * b[6 + k] + t * t * t * b[9 + k];
            double d = 3 * m * m * (b[3 + k] - b[k]) + 6 * m * t * (b[6 + k] - b[3 + k]) + 3 * t * t * (b[9 + k] - b[6 + k]);
            if (k == 0) dx = d; else dy = d;
        }
        double len = Math.hypot(dx, dy), off = lateral / 100.0 * HALF_WIDTH / FX;
        p[0] += dy / len * off;
        p[1] -= dx / len * off;
        p[2] = Math.atan2(dy, dx);
        return p;
    }

    static int fx(double v) { return (int) Math.round(v * FX); }

    /** One placed object: type 0 mesh creature, 2 sprite actor. */
    static class Item {
        double pos; int type, mesh, tier, lateral, height, seed, index;
        Item(double pos, int type, int mesh, int tier, int lateral, int height, int seed) {
            this.pos = pos; this.type = type; this.mesh = mesh; this.tier = tier; this.lateral = lateral; this.height = height; this.seed = seed;
        }
    }

    // Enemy tiers per stage (creature tiers 9-15, ribbon bosses 16/17, boss with arms 18).
    static final int[][] STAGE_TIERS = {
        {9}, {9, 10}, {9, 11}, {10, 12, 13, 16}, {11, 13, 14, 18}, {12, 14, 15}, {9, 13, 15, 17},
        {10, 11, 14, 16}, {12, 13, 15, 16, 17}, {9, 11, 14, 18}, {10, 12, 13, 15, 17}, {13, 14, 18}};

    static void writeStage(int stage) throws IOException {
        buildTrack(stage);
        List<Item> items = new ArrayList<>();
        Random rnd = new Random(stage);
        for (int i = 0; i < 4; i++)                 // roadside pylons
            items.add(new Item(3.2 + 2 * i, 0, 0, 0, (i % 2 == 0) ? 140 : -140, 0, 0));
        int[] tiers = STAGE_TIERS[stage];
        double p = 2.6;
        for (int wave = 0; wave < 3; wave++) {
            for (int t : tiers) {
                if (t >= 16) continue;
                int lateral = t <= 10 ? (rnd.nextBoolean() ? 60 : -60) : 0;
                items.add(new Item(p, 0, t <= 10 ? 1 : 2, t, lateral, t >= 13 ? 3 : 0, 0));
                p += 0.35;
            }
            items.add(new Item(p, 2, 0, 38, rnd.nextBoolean() ? 40 : -40, 0, 0));   // data fragment
            items.add(new Item(p + 0.15, 2, 1, 35, 0, 0, 0));                       // heal
            p += 0.6;
        }
        int bossNo = 0;
        for (int t : tiers)
            if (t >= 16) items.add(new Item(3.0 + 3.5 * bossNo++, 2, t == 18 ? 3 : 2, t, 0, t == 18 ? 0 : 1, bossNo % 4));
        items.sort((x, y) -> Double.compare(x.pos, y.pos));
        int[] next = new int[3];
        for (Item it : items) it.index = next[it.type]++;

        DataOutputStream o = out("/l" + stage);
        for (int kind = 0; kind < 3; kind++) {      // records of kinds 0, 1, 2 in index order
            o.writeShort(next[kind]);
            for (Item it : items) {
                if (it.type != kind) continue;
                double[] q = at(it.pos, it.lateral);
                o.writeShort(it.mesh);
                o.writeInt(fx(q[0])); o.writeInt(fx(q[1])); o.writeInt(it.height * FX);
                if (kind == 0) {
                    o.writeInt(0); o.writeInt(FX); o.writeInt(0); o.writeInt(FX);   // no turn about x, y
                    o.writeInt(fx(Math.sin(q[2]))); o.writeInt(fx(Math.cos(q[2])));  // heading about z
                    o.writeShort(0); o.writeShort(0); o.writeInt(FX);
                } else {
                    o.writeByte(it.seed);
                }
                o.writeByte(it.tier);
            }
        }
        o.writeShort(SEGMENTS);                     // segments: 12 ints each, z up (flat track)
        for (double[] b : bez)
            for (int k = 0; k < 12; k++) o.writeInt(fx(b[k]));
        o.writeShort(items.size());                 // spawn points in track order
        for (Item it : items) {
            o.writeInt(fx(it.pos));
            o.writeByte(it.type);
            o.writeShort(it.index);
        }
        o.writeShort(1);                            // intervals: one over the whole lap (start, end, template)
        o.writeInt(0); o.writeInt(SEGMENTS * FX - 1); o.writeByte(0);
        // TrackScene.loadLevel
        o.writeShort(0);                            // road texture /tx0
        o.writeByte(0);                             // sky mesh /o2d0
        o.writeByte(35);                            // effect actors: pickup tier 35
        o.writeByte(0); o.writeByte(0); o.writeByte(0);
        o.writeByte(stage == 11 ? 100 : 0);         // finish offset: the last stage runs two laps
        o.writeByte(1); o.writeByte(2); o.writeByte(3); o.writeByte(4); // player car, paint, wheel, skin
        o.writeShort(0);
        o.writeShort(3);                            // options: sky tile /tx2, side-mission XP (5), main-mission XP (6)
        o.writeByte(0); o.writeShort(2);
        o.writeByte(5); o.writeShort(100);
        o.writeByte(6); o.writeShort(150 + 50 * stage);
        o.writeShort(1);                            // templates: 0 = distance effect (flag bit 12) with a camera
        bytes(o, 12);                               // catch-up step of 1.0 per tick (tag 5); the default
        o.writeShort(1); o.writeByte(5); o.writeInt(FX);  // 0.15 lags behind the car on the bends
        writeTables(o, stage, tiers);
        o.close();
    }

    // ---------- tier tables ----------
    static void table(List<Object[]> t, int id, int[] ints, int[] bytes, int[] shorts) {
        t.add(new Object[] {id, ints, bytes, shorts});
    }

    static final int[] UNIT = {2500, 10, 3, 3, 2, 100, 100};  // radius, flight, phases 2-4, speed %, damping %

    static void writeTables(DataOutputStream o, int stage, int[] tiers) throws IOException {
        List<Object[]> t = new ArrayList<>();
        Set<Integer> used = new HashSet<>();
        for (int x : tiers) used.add(x);
        table(t, 1, new int[10], new int[] {4, 2, 3}, null);                    // player safety row
        table(t, 29, new int[] {2000, 40, 2, 2, 2, 300, 100}, new int[] {10}, null);  // disc
        table(t, 30, new int[] {2000, 2, 1, 2, 2, 100, 100}, new int[] {11}, null);   // laser: phases 1-3 at most 5 ticks (Unit.drawFade draws frameB = 6 - tick lines)
        table(t, 6, new int[] {3 * FX, 150, 10, 2, 4, 8, 6}, new int[] {12}, null);   // drone: 2 + 4 shots
        table(t, 27, new int[] {2000, 30, 2, 2, 2, 300, 100}, new int[] {12}, null);
        table(t, 28, new int[] {2000, 30, 2, 2, 2, 300, 100}, new int[] {12}, null);
        table(t, 35, new int[] {15, 4000}, new int[] {13}, null);             // heal: amount, contact distance
        table(t, 36, new int[] {8, 4000}, new int[] {14}, null);              // mine: damage
        table(t, 37, new int[] {30, 4000}, new int[] {13}, null);             // big heal
        table(t, 38, new int[] {50, 4000}, new int[] {15}, null);             // data fragment: score
        int[] death = {6, 7, 8};
        if (used.contains(9)) table(t, 9, new int[] {-40, 10, 0, 20, 4, 40, 2}, death, new int[] {20, 6, 30});
        if (used.contains(10)) table(t, 10, new int[] {40, 8, 2, -20, 4, -40, 3}, death, new int[] {25, 7, 40});
        if (used.contains(11)) table(t, 11, new int[] {50, 10, 200, 85, 1}, death, new int[] {30, 8, 50});
        if (used.contains(12)) table(t, 12, new int[] {-51, 5, 200, 90, 1}, death, new int[] {30, 8, 50});
        if (used.contains(13)) table(t, 13, new int[] {FX / 2, 10, 150, 95, 3}, death, new int[] {40, 6, 60});
        if (used.contains(14)) table(t, 14, new int[] {3, 10, 150, 95, 1}, death, new int[] {40, 9, 60});
        if (used.contains(15)) table(t, 15, new int[] {FX / 2, 15, 150, 95, 1}, death, new int[] {40, 9, 60});
        for (int u = 22; u <= 26; u++) table(t, u, UNIT, new int[] {9}, null);  // enemy shot units
        for (int b = 16; b <= 17; b++)
            if (used.contains(b))  // [0] band to start attacking, [1]-[2] speed %, [3] attack, [4] wait, [5]-[6] sway, [7] band to leave, [8] leave speed %, [9] sway period
                table(t, b, new int[] {2, 20, 100, 60, 30, 20, 60, 0, 150, 25}, new int[] {19, 19, 19}, new int[] {120, 10, 150});
        if (used.contains(16) || used.contains(17)) table(t, 34, new int[] {10}, null, null); // ribbon damage
        if (used.contains(18)) {
            int lastStep = stage == 4 ? 70 : stage == 11 ? 150 : 30000;   // retreat (4) / final phase (11) / never
            table(t, 18, new int[] {6 * FX, 60, 20, 5, 45, 40, 40, 50, 20, lastStep}, new int[] {19, 19, 19}, new int[] {stage == 11 ? 150 : 120, 10, 500});
            table(t, 19, new int[] {2, 25, 20, 80, 3}, new int[] {18, 19}, new int[] {50, 8, 100});
            table(t, 20, new int[] {1, 30}, new int[] {18, 19}, new int[] {50, 8, 100});
            table(t, 21, new int[] {2, 20}, new int[] {18, 19}, new int[] {50, 8, 100});
            table(t, 31, UNIT, new int[] {9}, null);
            table(t, 32, UNIT, new int[] {9}, null);
            table(t, 33, new int[] {2500, 20, 10, 5, 2}, new int[] {9}, null);
            table(t, 40, new int[] {2500, 60, 10, 5, 2}, new int[] {9}, null);
        }
        o.writeShort(t.size());
        for (Object[] r : t) {
            o.writeByte((Integer) r[0]);
            ints(o, (int[]) r[1]);
            int entries = (r[2] != null ? 1 : 0) + (r[3] != null ? 1 : 0);
            o.writeShort(entries);
            if (r[2] != null) { o.writeByte(0); bytes(o, (int[]) r[2]); }
            if (r[3] != null) { o.writeByte(1); shorts(o, (int[]) r[3]); }
        }
    }
}
