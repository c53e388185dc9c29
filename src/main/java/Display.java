/*
 * Holds the static drawing data for sprite groups and turns it into draw calls. The data is
 * four-byte rectangle tables set up in the static block, hard-coded five-byte placement scripts,
 * and short rectangle and script tables read from a bundled resource. Each draw method walks a
 * script in five-byte steps, takes the rectangle named by the record's first byte and hands it to
 * DrawQueue at the caller's position plus the record's offsets, optionally mirrored. loadGameData
 * must run before drawSpriteGroup, drawAltGroup (below index 36) and drawOtherGroup, because their
 * tables are null until it does. Other methods write the shared width, height, offsetX and offsetY
 * fields from per-index lookup tables, and the last writer wins.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Display {
    /**
     * Five values set in the static block; nothing in this class reads them.
     */
    static short[] sizeTable;
    /**
     * Never assigned in this class, so it keeps the default 0 unless set from outside.
     * drawAltGroup and drawOtherGroup pass it as their last DrawQueue argument, and
     * drawPlayerSprites passes one more than it.
     */
    static byte layerBase;
    /**
     * Where the rake (image 69) lies: set to 0 in the static block, together with rakeY.
     */
    static short rakeX;
    static short rakeY;
    /**
     * Rows searched by indexOfEntry on their third column. It is not assigned here, so it must be
     * set before that search or a NullPointerException follows.
     */
    static short[][] entries;
    /**
     * Written only by setFrameSize; an index that matches no case leaves the previous values in
     * width and height.
     */
    static int width;
    static int height;
    /**
     * Written by both setOffset and loadOffsetTable, so whichever ran last decides offsetX and
     * offsetY.
     */
    static int offsetX;
    static int offsetY;
    static byte[][] bannerFrames;
    /**
     * Four records for drawPlayerSprites. It picks them with values 0 to 3 from its per-frame
     * sequence, so the table must keep at least four rows.
     */
    private static byte[][] pieceTable;
    static byte[][] starFrames;
    /**
     * Seventeen records for drawShapeGroup, whose scripts use indices up to 16.
     */
    private static byte[][] shapeTable;
    /**
     * Seven records for drawPartGroup, whose scripts use indices 0 to 6.
     */
    private static byte[][] partTable;
    /**
     * Seven records for drawPlayerSprites, whose scripts use indices 0 to 6.
     */
    private static byte[][] bodyTable;
    static byte[] sequence;
    static byte[][] sparkFrames;
    static byte[][] arrowFrames;
    static byte[][] dogFrames;
    static byte[][] smokeFrames;
    static byte[][] splashFrames;
    static byte[][] flashFrames;
    static byte[][] streamFrames;
    /**
     * Filled by loadGameData, each row being four shorts. Script records index these rows with a
     * signed byte, so only rows 0 to 127 can be reached.
     */
    private static short[][] spriteRects;
    /**
     * Filled by loadGameData with variable-length five-byte records; drawSpriteGroup chooses one
     * script per call.
     */
    private static byte[][] spriteScripts;
    private static short[][] altRects;
    private static byte[][] altScripts;
    private static short[][] otherRects;
    private static byte[][] otherScripts;

    static {
        // The rectangle tables below all have the same shape: one four-byte row per record, passed
        // whole to DrawQueue.addSpriteBytes by the draw methods.
        Display.sizeTable = new short[] { 127, 383, 135, 32, 60 };
        Display.rakeX = 0;
        Display.rakeY = 0;
        // The row order here matters. drawPlayerSprites also uses the same index to pick a
        // horizontal offset from its own four-entry array.
        final byte[][] array = new byte[4][];
        array[0] = new byte[] { 0, 35, 22, 21 };
        array[1] = new byte[] { 0, 0, 32, 29 };
        array[2] = new byte[] { 22, 28, 34, 28 };
        array[3] = new byte[] { 34, 0, 22, 16 };
        Display.pieceTable = array;
        final byte[][] array2 = new byte[4][];
        array2[0] = new byte[] { 1, 0, 36, 26 };
        array2[1] = new byte[] { 39, 0, 37, 30 };
        array2[2] = new byte[] { 0, 28, 37, 30 };
        array2[3] = new byte[] { 38, 34, 27, 24 };
        Display.bannerFrames = array2;
        final byte[][] array4 = new byte[2][];
        array4[0] = new byte[] { 0, 0, 24, 15 };
        array4[1] = new byte[] { 24, 0, 26, 24 };
        Display.starFrames = array4;
        final byte[][] array5 = new byte[17][];
        array5[0] = new byte[] { 0, 0, 34, 44 };
        array5[1] = new byte[] { 35, 0, 50, 44 };
        array5[2] = new byte[] { 0, 45, 16, 32 };
        array5[3] = new byte[] { 16, 45, 14, 35 };
        array5[4] = new byte[] { 30, 46, 19, 30 };
        array5[5] = new byte[] { 49, 46, 18, 32 };
        array5[6] = new byte[] { 86, 0, 21, 39 };
        array5[7] = new byte[] { 67, 44, 43, 18 };
        array5[8] = new byte[] { 67, 62, 43, 20 };
        array5[9] = new byte[] { 0, 82, 32, 25 };
        array5[10] = new byte[] { 32, 83, 33, 24 };
        array5[11] = new byte[] { 68, 82, 17, 14 };
        array5[12] = new byte[] { 86, 82, 16, 14 };
        array5[13] = new byte[] { 102, 94, 8, 6 };
        array5[14] = new byte[] { 66, 97, 8, 10 };
        array5[15] = new byte[] { 74, 96, 10, 11 };
        array5[16] = new byte[] { 85, 101, 25, 6 };
        Display.shapeTable = array5;
        final byte[][] array14 = new byte[7][];
        array14[0] = new byte[] { 0, 0, 23, 20 };
        array14[1] = new byte[] { 0, 20, 18, 26 };
        array14[2] = new byte[] { 23, 0, 48, 20 };
        array14[3] = new byte[] { 18, 21, 32, 22 };
        array14[4] = new byte[] { 71, 0, 13, 12 };
        array14[5] = new byte[] { 50, 21, 21, 22 };
        array14[6] = new byte[] { 72, 20, 3, 24 };
        Display.partTable = array14;
        final byte[][] array15 = new byte[7][];
        array15[0] = new byte[] { 0, 0, 60, 80 };
        array15[1] = new byte[] { 60, 0, 44, 29 };
        array15[2] = new byte[] { 60, 31, 31, 32 };
        array15[3] = new byte[] { 60, 64, 36, 21 };
        array15[4] = new byte[] { 104, 0, 19, 36 };
        array15[5] = new byte[] { 92, 36, 17, 24 };
        array15[6] = new byte[] { 97, 61, 17, 22 };
        Display.bodyTable = array15;
        // Eighteen bytes kept as given; nothing in this class reads this array.
        Display.sequence = new byte[] { 45, 57, 42, 60, 48, 55, 46, 57, 45, 49, 67, 44, 67, 44, 83, 65, 94, 48 };
        Display.sparkFrames = new byte[][] { new byte[] { 41, 0, 38, 35 }, new byte[] { 0, 0, 39, 43 }, new byte[] { 0, 44, 37, 40 }, new byte[] { 38, 37, 31, 29 }, new byte[] { 39, 67, 26, 17 } };
        Display.arrowFrames = new byte[][] { new byte[] { 0, 13, 25, 12 }, new byte[] { 0, 0, 25, 12 }, new byte[] { 25, 0, 15, 21 }, new byte[] { 40, 0, 15, 21 } };
        Display.dogFrames = new byte[][] { new byte[] { 0, 0, 11, 18 }, new byte[] { 11, 0, 11, 18 }, new byte[] { 22, 0, 13, 18 }, new byte[] { 35, 0, 13, 18 } };
        Display.smokeFrames = new byte[][] { new byte[] { 0, 0, 33, 37 }, new byte[] { 0, 37, 29, 28 }, new byte[] { 34, 0, 28, 28 }, new byte[] { 33, 29, 31, 30 }, new byte[] { 33, 60, 31, 30 } };
        Display.splashFrames = new byte[][] { new byte[] { 0, 0, 24, 13 }, new byte[] { 24, 0, 22, 12 } };
        Display.flashFrames = new byte[][] { new byte[] { 0, 0, 27, 27 }, new byte[] { 27, 0, 23, 23 }, new byte[] { 19, 24, 17, 17 }, new byte[] { 36, 24, 15, 15 } };
        Display.streamFrames = new byte[][] { new byte[] { 0, 0, 13, 22 }, new byte[] { 13, 1, 20, 20 }, new byte[] { 33, 0, 15, 22 }, new byte[] { 48, 0, 14, 22 } };
    }

    /**
     * Builds a new array on each call, so callers may change the result freely. Each row holds
     * four shorts, and the third column is the one indexOfEntry compares. Levels 0 to 6 have
     * layouts; some rows repeat within and across levels.
     */
    public static short[][] getLevelLayout(final int n) {
        switch (n) {
            case 0: {
                return new short[][] { { 16, 99, 5, 30 }, { 114, 98, 31, 30 }, { 118, 97, 0, 30 }, { 219, 237, 88, 30 }, { 152, 250, 89, 60 }, { 420, 247, 89, 60 }, { 148, 99, 90, 30 }, { 202, 95, 91, 60 }, { 211, 123, 92, 30 }, { 232, 165, 93, 60 }, { 259, 235, 94, 30 }, { 422, 93, 96, 30 }, { 433, 95, 96, 30 }, { 429, 101, 96, 30 }, { 249, 247, 16, 30 }, { 35, 72, 11, 30 }, { 7, 210, 95, 30 }, { 3, 210, 97, 30 }, { 57, 210, 76, 30 }, { 448, 137, 102, 30 }, { 463, 127, 7, 30 }, { 425, 213, 100, 30 }, { 474, 224, 4, 30 }, { 498, 222, 98, 30 }, { 330, 231, 17, 30 }, { 420, 55, 8, 35 } };
            }
            case 1: {
                return new short[][] { { 485, 126, 77, 30 }, { 16, 99, 5, 30 }, { 219, 237, 88, 30 }, { 152, 250, 89, 60 }, { 420, 247, 89, 60 }, { 148, 99, 90, 30 }, { 202, 95, 91, 60 }, { 211, 123, 92, 30 }, { 232, 165, 93, 60 }, { 259, 235, 94, 30 }, { 422, 93, 96, 30 }, { 433, 95, 96, 30 }, { 429, 101, 96, 30 }, { 7, 210, 95, 30 }, { 3, 210, 97, 30 }, { 57, 210, 76, 30 }, { 330, 231, 17, 30 }, { 486, 242, 21, 30 }, { 501, 236, 21, 30 }, { 474, 233, 21, 30 }, { 327, 97, 84, 30 }, { 344, 97, 63, 30 }, { 494, 127, 13, 30 }, { 152, 82, 68, 30 }, { 500, 198, 103, 30 }, { 460, 195, 101, 30 }, { 170, 220, 81, 30 }, { 116, 102, 104, 30 }, { 128, 109, 65, 30 }, { 136, 86, 105, 30 }, { 420, 55, 8, 35 } };
            }
            case 2: {
                return new short[][] { { 485, 126, 77, 30 }, { 16, 99, 5, 30 }, { 114, 98, 31, 30 }, { 118, 97, 0, 30 }, { 219, 237, 88, 30 }, { 152, 250, 89, 60 }, { 420, 247, 89, 60 }, { 148, 99, 90, 30 }, { 202, 95, 91, 60 }, { 211, 123, 92, 30 }, { 232, 165, 93, 60 }, { 259, 235, 94, 30 }, { 422, 93, 96, 30 }, { 433, 95, 96, 30 }, { 429, 101, 96, 30 }, { 7, 210, 95, 30 }, { 3, 210, 97, 30 }, { 57, 210, 76, 30 }, { 494, 127, 13, 30 }, { 425, 213, 100, 30 }, { 474, 224, 4, 30 }, { 498, 222, 98, 30 }, { 330, 231, 17, 30 }, { 420, 55, 8, 35 }, { 15, 194, 3, 30 }, { 190, 95, 85, 30 }, { 505, 246, 83, 30 }, { 472, 248, 83, 30 } };
            }
            case 3: {
                return new short[][] { { 16, 99, 5, 30 }, { 219, 237, 88, 30 }, { 152, 250, 89, 60 }, { 420, 247, 89, 60 }, { 148, 99, 90, 30 }, { 202, 95, 91, 60 }, { 211, 123, 92, 30 }, { 232, 165, 93, 60 }, { 259, 235, 94, 30 }, { 422, 93, 96, 30 }, { 433, 95, 96, 30 }, { 429, 101, 96, 30 }, { 330, 231, 17, 30 }, { 420, 55, 8, 35 }, { 327, 97, 84, 30 }, { 344, 97, 63, 30 }, { 170, 220, 81, 30 }, { 116, 102, 104, 30 }, { 128, 109, 65, 30 }, { 136, 86, 105, 30 }, { 420, 55, 8, 35 }, { 495, 219, 64, 30 }, { 512, 191, 42, 30 }, { 512, 193, 6, 30 }, { 25, 217, 78, 30 }, { 38, 217, 78, 30 }, { 51, 217, 78, 30 }, { 64, 217, 78, 30 }, { 38, 230, 80, 30 }, { 486, 242, 21, 30 }, { 501, 236, 21, 30 }, { 474, 233, 21, 30 }, { 35, 72, 12, 30 }, { 448, 137, 102, 30 }, { 463, 127, 7, 30 }, { 56, 72, 10, 30 } };
            }
            case 4: {
                return new short[][] { { 485, 126, 77, 30 }, { 16, 99, 5, 30 }, { 219, 237, 88, 30 }, { 152, 250, 89, 60 }, { 420, 247, 89, 60 }, { 148, 99, 90, 30 }, { 202, 95, 91, 60 }, { 211, 123, 92, 30 }, { 232, 165, 93, 60 }, { 259, 235, 94, 30 }, { 422, 93, 96, 30 }, { 433, 95, 96, 30 }, { 429, 101, 96, 30 }, { 7, 210, 95, 30 }, { 3, 210, 97, 30 }, { 57, 210, 76, 30 }, { 494, 127, 13, 30 }, { 425, 213, 100, 30 }, { 474, 224, 4, 30 }, { 498, 222, 98, 30 }, { 330, 231, 17, 30 }, { 420, 55, 8, 35 }, { 15, 194, 3, 30 }, { 190, 95, 85, 30 }, { 505, 246, 83, 30 }, { 472, 248, 83, 30 }, { 116, 102, 104, 30 }, { 128, 109, 65, 30 }, { 136, 86, 105, 30 }, { 152, 82, 68, 30 }, { 327, 97, 84, 30 }, { 344, 97, 63, 30 } };
            }
            case 5: {
                return new short[][] { { 16, 99, 5, 30 }, { 114, 98, 31, 30 }, { 118, 97, 0, 30 }, { 219, 237, 88, 30 }, { 152, 250, 89, 60 }, { 420, 247, 89, 60 }, { 148, 99, 90, 30 }, { 202, 95, 91, 60 }, { 211, 123, 92, 30 }, { 232, 165, 93, 60 }, { 259, 235, 94, 30 }, { 422, 93, 96, 30 }, { 433, 95, 96, 30 }, { 429, 101, 96, 30 }, { 7, 210, 95, 30 }, { 3, 210, 97, 30 }, { 57, 210, 76, 30 }, { 425, 213, 100, 30 }, { 330, 231, 17, 30 }, { 420, 55, 8, 35 }, { 15, 194, 3, 30 }, { 190, 95, 85, 30 }, { 495, 219, 64, 30 }, { 512, 191, 42, 30 }, { 512, 193, 6, 30 }, { 448, 137, 102, 30 }, { 463, 127, 7, 30 }, { 170, 220, 81, 30 }, { 327, 97, 84, 30 }, { 344, 97, 63, 30 }, { 468, 203, 103, 30 }, { 486, 242, 21, 30 }, { 501, 236, 21, 30 }, { 474, 233, 21, 30 }, { 249, 247, 16, 30 }, { 56, 72, 10, 30 } };
            }
            case 6: {
                return new short[][] { { 16, 99, 5, 30 }, { 114, 98, 31, 30 }, { 118, 97, 0, 30 }, { 219, 237, 88, 30 }, { 152, 250, 89, 60 }, { 420, 247, 89, 60 }, { 148, 99, 90, 30 }, { 202, 95, 91, 60 }, { 211, 123, 92, 30 }, { 232, 165, 93, 60 }, { 259, 235, 94, 30 }, { 422, 93, 96, 30 }, { 433, 95, 96, 30 }, { 429, 101, 96, 30 }, { 249, 247, 16, 30 }, { 7, 210, 95, 30 }, { 3, 210, 97, 30 }, { 57, 210, 76, 30 }, { 448, 137, 102, 30 }, { 463, 127, 7, 30 }, { 425, 213, 100, 30 }, { 474, 224, 4, 30 }, { 498, 222, 98, 30 }, { 330, 231, 17, 30 }, { 420, 55, 8, 35 } };
            }
            // Any level outside 0 to 6 gives null, so callers must check for it before indexing.
            default: {
                return null;
            }
        }
    }

    /**
     * Linear scan that returns the first row whose third column equals n. Duplicate keys therefore
     * resolve to the lowest row, and a missing key gives -1.
     */
    public static int indexOfEntry(final int n) {
        for (int i = 0; i < Display.entries.length; ++i) {
            if (Display.entries[i][2] == n) {
                return i;
            }
        }
        return -1;
    }

    // Each script record is 5 bytes: rect index, x offset, y offset, mirrored x offset, transform flags.
    public static void drawSpriteGroup(final int n, final int n2, final int n3, final boolean b) {
        // n3 must be a valid script index, and loadGameData must have run, or this line throws.
        final byte[] array = Display.spriteScripts[n3];
        for (int i = 0; i < array.length; i += 5) {
            // When mirrored, the x offset comes from column 3 instead of column 1, and bit 0 of
            // the flags is toggled. For example, flags 0 become 1 and flags 3 become 2. The
            // rectangle and the y offset are the same either way.
            DrawQueue.addSpriteShorts(79, n + array[i + (b ? 3 : 1)], n2 + array[i + 2], Display.spriteRects[array[i]], 36, b ? ((byte)(array[i + 4] ^ 0x1)) : array[i + 4], 40);
        }
    }

    /**
     * Sets width and height by frame index. For example, 25 and 26 both give 30 by 41. Indices
     * above 47 or below 0 match no case and leave both fields as they were.
     */
    public static void setFrameSize(final int n) {
        switch (n) {
            case 0:
            case 1: {
                Display.width = 20;
                Display.height = 42;
                break;
            }
            case 2: {
                Display.width = 20;
                Display.height = 41;
                break;
            }
            case 3: {
                Display.width = 22;
                Display.height = 42;
                break;
            }
            case 4: {
                Display.width = 23;
                Display.height = 41;
                break;
            }
            case 5: {
                Display.width = 20;
                Display.height = 40;
                break;
            }
            case 6: {
                Display.width = 21;
                Display.height = 40;
                break;
            }
            case 7: {
                Display.width = 22;
                Display.height = 42;
                break;
            }
            case 8:
            case 9: {
                Display.width = 21;
                Display.height = 42;
                break;
            }
            case 10: {
                Display.width = 18;
                Display.height = 42;
                break;
            }
            case 11: {
                Display.width = 18;
                Display.height = 41;
                break;
            }
            case 12: {
                Display.width = 19;
                Display.height = 43;
                break;
            }
            case 13: {
                Display.width = 18;
                Display.height = 42;
                break;
            }
            case 14: {
                Display.width = 18;
                Display.height = 41;
                break;
            }
            case 15: {
                Display.width = 19;
                Display.height = 43;
                break;
            }
            case 16: {
                Display.width = 19;
                Display.height = 42;
                break;
            }
            case 17: {
                Display.width = 17;
                Display.height = 42;
                break;
            }
            case 18: {
                Display.width = 18;
                Display.height = 41;
                break;
            }
            case 19: {
                Display.width = 19;
                Display.height = 43;
                break;
            }
            case 20: {
                Display.width = 17;
                Display.height = 42;
                break;
            }
            case 21: {
                Display.width = 18;
                Display.height = 41;
                break;
            }
            case 22: {
                Display.width = 19;
                Display.height = 43;
                break;
            }
            case 23: {
                Display.width = 28;
                Display.height = 42;
                break;
            }
            case 24: {
                Display.width = 30;
                Display.height = 42;
                break;
            }
            case 25:
            case 26: {
                Display.width = 30;
                Display.height = 41;
                break;
            }
            case 27: {
                Display.width = 29;
                Display.height = 42;
                break;
            }
            case 28: {
                Display.width = 21;
                Display.height = 42;
                break;
            }
            case 29: {
                Display.width = 14;
                Display.height = 43;
                break;
            }
            case 30:
            case 31: {
                Display.width = 22;
                Display.height = 42;
                break;
            }
            case 32: {
                Display.width = 23;
                Display.height = 44;
                break;
            }
            case 33:
            case 34: {
                Display.width = 28;
                Display.height = 42;
                break;
            }
            case 35: {
                Display.width = 23;
                Display.height = 30;
                break;
            }
            case 36: {
                Display.width = 31;
                Display.height = 32;
                break;
            }
            case 37: {
                Display.width = 35;
                Display.height = 34;
                break;
            }
            case 38:
            case 39: {
                Display.width = 30;
                Display.height = 38;
                break;
            }
            case 40: {
                Display.width = 22;
                Display.height = 46;
                break;
            }
            case 41: {
                Display.width = 22;
                Display.height = 47;
                break;
            }
            case 42: {
                Display.width = 25;
                Display.height = 46;
                break;
            }
            case 43: {
                Display.width = 26;
                Display.height = 44;
                break;
            }
            case 44: {
                Display.width = 24;
                Display.height = 42;
                break;
            }
            case 45: {
                Display.width = 23;
                Display.height = 41;
                break;
            }
            case 46:
            case 47: {
                Display.width = 27;
                Display.height = 42;
                break;
            }
        }
    }

    /**
     * Index 36 and above bypass the loaded scripts and draw one fixed-size cell from a strip
     * instead. Lower indices run an altScripts entry the same way drawSpriteGroup does, using
     * altRects.
     */
    public static void drawAltGroup(final int n, final int n2, final int n3, final boolean b) {
        // The strip position steps by 46 per index. For example, n3 of 36, 37 and 38 gives 0, 46
        // and 92 as the fourth argument. The mirror flag is not applied on this path.
        if (n3 >= 36) {
            DrawQueue.addSpriteRect(57, n, n2, 46 * (n3 - 36), 0, 45, 57, 36, (byte)0, Display.layerBase);
            return;
        }
        final byte[] array = Display.altScripts[n3];
        for (int i = 0; i < array.length; i += 5) {
            DrawQueue.addSpriteShorts(58, n + array[i + (b ? 3 : 1)], n2 + array[i + 2], Display.altRects[array[i]], 36, b ? ((byte)(array[i + 4] ^ 0x1)) : array[i + 4], Display.layerBase);
        }
    }

    /**
     * Fills offsetX and offsetY for indices 0 to 35; the cases are not in numeric order. For
     * example, 21 and 23 share 39 and 47. Indices above 35 leave both values unchanged.
     */
    public static void setOffset(final int n) {
        switch (n) {
            case 0: {
                Display.offsetX = 22;
                Display.offsetY = 49;
                break;
            }
            case 1: {
                Display.offsetX = 24;
                Display.offsetY = 49;
                break;
            }
            case 2: {
                Display.offsetX = 25;
                Display.offsetY = 49;
                break;
            }
            case 3: {
                Display.offsetX = 28;
                Display.offsetY = 48;
                break;
            }
            case 4: {
                Display.offsetX = 24;
                Display.offsetY = 47;
                break;
            }
            case 28: {
                Display.offsetX = 37;
                Display.offsetY = 38;
                break;
            }
            case 29: {
                Display.offsetX = 36;
                Display.offsetY = 37;
                break;
            }
            case 30: {
                Display.offsetX = 39;
                Display.offsetY = 40;
                break;
            }
            case 31: {
                Display.offsetX = 40;
                Display.offsetY = 39;
                break;
            }
            case 5: {
                Display.offsetX = 26;
                Display.offsetY = 50;
                break;
            }
            case 6: {
                Display.offsetX = 27;
                Display.offsetY = 49;
                break;
            }
            case 7: {
                Display.offsetX = 25;
                Display.offsetY = 49;
                break;
            }
            case 8: {
                Display.offsetX = 24;
                Display.offsetY = 49;
                break;
            }
            case 9: {
                Display.offsetX = 24;
                Display.offsetY = 48;
                break;
            }
            case 10: {
                Display.offsetX = 25;
                Display.offsetY = 50;
                break;
            }
            case 11: {
                Display.offsetX = 24;
                Display.offsetY = 49;
                break;
            }
            case 12: {
                Display.offsetX = 24;
                Display.offsetY = 48;
                break;
            }
            case 13: {
                Display.offsetX = 25;
                Display.offsetY = 50;
                break;
            }
            case 14: {
                Display.offsetX = 25;
                Display.offsetY = 49;
                break;
            }
            case 15: {
                Display.offsetX = 24;
                Display.offsetY = 49;
                break;
            }
            case 16: {
                Display.offsetX = 24;
                Display.offsetY = 48;
                break;
            }
            case 17: {
                Display.offsetX = 25;
                Display.offsetY = 50;
                break;
            }
            case 18: {
                Display.offsetX = 24;
                Display.offsetY = 49;
                break;
            }
            case 19: {
                Display.offsetX = 24;
                Display.offsetY = 48;
                break;
            }
            case 20: {
                Display.offsetX = 25;
                Display.offsetY = 50;
                break;
            }
            case 21:
            case 23: {
                Display.offsetX = 39;
                Display.offsetY = 47;
                break;
            }
            case 22:
            case 24: {
                Display.offsetX = 32;
                Display.offsetY = 49;
                break;
            }
            case 25: {
                Display.offsetX = 45;
                Display.offsetY = 44;
                break;
            }
            case 26: {
                Display.offsetX = 47;
                Display.offsetY = 48;
                break;
            }
            case 27: {
                Display.offsetX = 41;
                Display.offsetY = 49;
                break;
            }
            case 32: {
                Display.offsetX = 31;
                Display.offsetY = 49;
                break;
            }
            case 33: {
                Display.offsetX = 28;
                Display.offsetY = 49;
                break;
            }
            case 34: {
                Display.offsetX = 32;
                Display.offsetY = 48;
                break;
            }
            case 35: {
                Display.offsetX = 34;
                Display.offsetY = 53;
                break;
            }
        }
    }

    /**
     * Same walk as drawSpriteGroup, but over otherScripts and otherRects, with layerBase as the
     * last argument. It needs loadGameData to have run first.
     */
    public static void drawOtherGroup(final int n, final int n2, final int n3, final boolean b) {
        final byte[] array = Display.otherScripts[n3];
        for (int i = 0; i < array.length; i += 5) {
            DrawQueue.addSpriteShorts(56, n + array[i + (b ? 3 : 1)], n2 + array[i + 2], Display.otherRects[array[i]], 36, b ? ((byte)(array[i + 4] ^ 0x1)) : array[i + 4], Display.layerBase);
        }
    }

    /**
     * Draws at the fixed base point 371, 95, driven by the enemy Hero's state. While that state is
     * 13, the enemy's current frame code can override n3. The layout must then end with n3 in 0 to
     * 3, because any other value leaves array2 null and the final loop throws.
     */
    public static void drawPlayerSprites(final int n, final int n2, int n3, final boolean b) {
        final Hero enemy = GameCanvas.gameState.enemy;
        byte b2 = -1;
        int frameIndex = -1;
        final int n4 = Display.layerBase + 1;
        // frameIndex stays -1 unless the state is 13, which later keeps the piece overlay
        // (frameIndex at least 92) from ever running outside that state.
        if (enemy.state == 13) {
            // The counter is one past the frame shown, so the entry for the current frame sits at
            // frameIndex minus one.
            frameIndex = enemy.counter - 1;
            switch (b2 = enemy.frames[frameIndex]) {
                case 8:
                case 9:
                case 15:
                case 16: {
                    n3 = 2;
                    break;
                }
                case 3: {
                    n3 = 1;
                    break;
                }
                // A frame code of -128 switches to layout 3 only when the enemy is engaged by
                // prank 4. Otherwise n3 keeps the value the caller passed.
                case Byte.MIN_VALUE: {
                    if (enemy.engaged && enemy.prankId == 4) {
                        n3 = 3;
                        break;
                    }
                    break;
                }
            }
        }
        byte[] array2 = null;
        // Each layout is a list of five-byte records: body rect index, x offset, y offset, an
        // unread fourth byte, and flags. Layouts 0 and 1 differ only in the last record, which
        // uses body rect 6 or 5 with a six-pixel change in x.
        switch (n3) {
            case 0: {
                array2 = new byte[] { 0, 0, 0, 0, 0, 1, 7, -5, 9, 0, 3, 12, -59, 12, 0, 6, 2, -55, 41, 0 };
                break;
            }
            case 1: {
                array2 = new byte[] { 0, 0, 0, 0, 0, 1, 7, -5, 9, 0, 3, 12, -59, 12, 0, 5, 2, -49, 41, 0 };
                break;
            }
            case 2: {
                array2 = new byte[] { 0, 0, 0, 0, 0, 3, 12, -59, 12, 0, 6, 2, -55, 41, 0, 2, 7, -2, 22, 0 };
                break;
            }
            case 3: {
                array2 = new byte[] { 0, 0, 0, 0, 0, 1, 7, -5, 9, 0, 4, 38, -41, 3, 0 };
                break;
            }
        }
        byte[] array4 = null;
        if (enemy.state == 13) {
            switch (b2) {
                case 3: {
                    n3 = 1;
                    break;
                }
                case 15:
                case 16: {
                    n3 = 2;
                    break;
                }
            }
            // Every frame code except 14 first redraws the records that use body rects 1 or 2 at
            // one above layerBase. Those parts are then drawn twice: there, and again at 30 by the
            // final loop.
            switch (b2) {
                case 14: {
                    break;
                }
                default: {
                    for (int i = 0; i < array2.length; i += 5) {
                        final byte b3 = array2[i];
                        if (b3 == 1 || b3 == 2) {
                            DrawQueue.addSpriteBytes(99, 371 + array2[i + 1], 95 + array2[i + 2], Display.bodyTable[b3], 36, array2[i + 4], n4);
                        }
                    }
                    break;
                }
            }
        }
        // Frames 92 onward in layout 3 add a piece chosen by the sequence below. For example,
        // frameIndex 94 gives piece 1 at x 371 + 12 = 383, and frameIndex 92 gives piece 0 at 389.
        // Frames from 107 on fall outside the 15-entry sequence and draw no piece.
        if (n3 == 3 && frameIndex >= 92) {
            final byte[] array5 = {0, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 3};
            if (frameIndex - 92 < array5.length) {
                final byte b4 = array5[frameIndex - 92];
                array4 = new byte[] { 18, 12, 10, 19 };
                DrawQueue.addSpriteBytes(24, 371 + array4[b4], 63, Display.pieceTable[b4], 36, (byte)0, n4);
            }
        }
        // Always runs after the optional drawing above, placing every record of the chosen layout
        // at 30 as the last argument.
        for (int i = 0; i < array2.length; i += 5) {
            final byte b5 = array2[i];
            DrawQueue.addSpriteBytes(99, 371 + array2[i + 1], 95 + array2[i + 2], Display.bodyTable[b5], 36, array2[i + 4], 30);
        }
    }

    /**
     * Uses hard-coded five-byte records over partTable, with 30 as the last argument. The fourth
     * byte is not read, so the mirror flag has no effect. For example, n3 0 draws part 0 at (n, n2
     * - 26) and part 1 at (n + 15, n2). Only n3 from 0 to 3 is valid; anything else leaves the
     * array null and throws.
     */
    public static void drawPartGroup(final int n, final int n2, final int n3, final boolean b) {
        byte[] array = null;
        switch (n3) {
            case 0: {
                array = new byte[] { 0, 0, -26, 10, 0, 1, 15, 0, 0, 0 };
                break;
            }
            case 1: {
                array = new byte[] { 2, 0, 0, 0, 0 };
                break;
            }
            case 2: {
                array = new byte[] { 3, 0, 0, 2, 0, 4, 21, -22, 0, 0 };
                break;
            }
            case 3: {
                array = new byte[] { 5, 0, 0, 0, 0, 6, 8, -22, 10, 0 };
                break;
            }
        }
        for (int i = 0; i < array.length; i += 5) {
            final byte b2 = array[i];
            DrawQueue.addSpriteBytes(69, n + array[i + 1], n2 + array[i + 2], Display.partTable[b2], 36, array[i + 4], 30);
        }
    }

    /**
     * Same record layout over shapeTable, with 35 as the last argument. Each record's fourth byte
     * is left unread and b is ignored. For example, n3 4 draws shape 0 at (n + 11, n2 - 5) and
     * shape 6 at (n, n2). Only n3 from 0 to 8 has a script; other values throw a
     * NullPointerException.
     */
    public static void drawShapeGroup(final int n, final int n2, final int n3, final boolean b) {
        byte[] array = null;
        switch (n3) {
            case 0: {
                array = new byte[] { 0, 11, -13, 0, 0, 11, 4, -32, 24, 0, 2, 0, 0, 29, 0 };
                break;
            }
            case 1: {
                array = new byte[] { 0, 8, -16, 0, 0, 11, 1, -35, 24, 0, 3, 0, 0, 28, 0 };
                break;
            }
            case 2: {
                array = new byte[] { 0, 14, -11, 0, 0, 11, 7, -30, 24, 0, 4, 0, 0, 29, 0 };
                break;
            }
            case 3: {
                array = new byte[] { 0, 12, -13, 0, 0, 12, 6, -32, 24, 0, 5, 0, 0, 28, 0 };
                break;
            }
            case 4: {
                array = new byte[] { 0, 11, -5, 0, 0, 6, 0, 0, 24, 0 };
                break;
            }
            case 5: {
                array = new byte[] { 0, 33, 0, 0, 0, 8, 0, -13, 24, 0 };
                break;
            }
            case 6: {
                array = new byte[] { 0, 33, 0, 0, 0, 7, 0, -16, 24, 0 };
                break;
            }
            case 7: {
                array = new byte[] { 1, 33, -21, 0, 0, 9, 15, -16, 36, 0, 15, 8, -6, 65, 0, 14, 0, 0, 75, 0 };
                break;
            }
            case 8: {
                array = new byte[] { 1, 44, -4, 0, 0, 10, 25, 0, 36, 0, 16, 0, -2, 69, 0 };
                break;
            }
        }
        for (int i = 0; i < array.length; i += 5) {
            final byte b2 = array[i];
            DrawQueue.addSpriteBytes(22, n + array[i + 1], n2 + array[i + 2], Display.shapeTable[b2], 36, array[i + 4], 35);
        }
    }

    // Reads the three rect tables followed by the three script tables from the bundled data file.
    public static void loadGameData() {
        try {
            // The resource is resolved through String's class, so the leading slash makes it an
            // absolute classpath path. A missing resource gives null, and the next use fails
            // inside the try.
            final InputStream resourceAsStream = "".getClass().getResourceAsStream("/gameData.dat");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            System.out.println(new StringBuffer().append("len :").append(resourceAsStream.available()).toString());
            int n;
            // Each rect table starts with a big-endian int count, followed by four shorts per row.
            // The three tables must appear in this exact order in the file.
            Display.spriteRects = new short[n = dataInputStream.readInt()][4];
            for (int i = 0; i < n; ++i) {
                for (int j = 0; j < 4; ++j) {
                    Display.spriteRects[i][j] = dataInputStream.readShort();
                }
            }
            int n2;
            Display.altRects = new short[n2 = dataInputStream.readInt()][4];
            for (int k = 0; k < n2; ++k) {
                for (int l = 0; l < 4; ++l) {
                    Display.altRects[k][l] = dataInputStream.readShort();
                }
            }
            int n3;
            Display.otherRects = new short[n3 = dataInputStream.readInt()][4];
            for (int n4 = 0; n4 < n3; ++n4) {
                for (int n5 = 0; n5 < 4; ++n5) {
                    Display.otherRects[n4][n5] = dataInputStream.readShort();
                }
            }
            int n6;
            // Each script table is a count, then for each script its length followed by that many
            // raw bytes. The draw methods step through those bytes in fives, so every length
            // should be a multiple of five.
            Display.spriteScripts = new byte[n6 = dataInputStream.readInt()][];
            for (int n7 = 0; n7 < n6; ++n7) {
                final byte[] array = new byte[dataInputStream.readInt()];
                Display.spriteScripts[n7] = array;
                dataInputStream.readFully(array);
            }
            int n8;
            Display.altScripts = new byte[n8 = dataInputStream.readInt()][];
            for (int n9 = 0; n9 < n8; ++n9) {
                final byte[] array2 = new byte[dataInputStream.readInt()];
                Display.altScripts[n9] = array2;
                dataInputStream.readFully(array2);
            }
            int n10;
            Display.otherScripts = new byte[n10 = dataInputStream.readInt()][];
            for (int n11 = 0; n11 < n10; ++n11) {
                final byte[] array3 = new byte[dataInputStream.readInt()];
                Display.otherScripts[n11] = array3;
                dataInputStream.readFully(array3);
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            // Any failure is only reported. Tables read before the failure stay assigned, while
            // later ones keep their earlier values, so the draw methods that depend on them can
            // still throw afterwards.
            ex.printStackTrace();
            System.out.println("read gameData error");
        }
    }

    /**
     * Reads offsetX and offsetY from one interleaved table of 110 values: even positions give x,
     * odd positions give y. For example, n = 5 reads positions 10 and 11, giving 53 and 31. Only n
     * from 0 to 54 is valid; any other n throws ArrayIndexOutOfBoundsException.
     */
    public static void loadOffsetTable(final int n) {
        // The same table is written out twice and rebuilt on every call, so a change to one copy
        // must be made to the other as well or x and y will drift apart.
        Display.offsetX = new int[] { 27, 33, 27, 33, 27, 33, 33, 24, 33, 25, 53, 31, 45, 33, 35, 44, 25, 49, 63, 48, 63, 46, 63, 56, 63, 55, 63, 55, 63, 36, 63, 28, 39, 45, 33, 50, 33, 50, 33, 50, 27, 49, 27, 49, 26, 49, 27, 45, 27, 45, 26, 45, 27, 51, 25, 52, 35, 52, 25, 52, 25, 52, 25, 53, 25, 53, 31, 51, 31, 51, 36, 51, 36, 51, 35, 63, 33, 63, 41, 49, 41, 40, 41, 37, 45, 37, 46, 35, 61, 28, 32, 50, 28, 51, 37, 50, 50, 39, 60, 28, 30, 49, 28, 52, 37, 51, 51, 38, 60, 28 }[n << 1];
        Display.offsetY = new int[] { 27, 33, 27, 33, 27, 33, 33, 24, 33, 25, 53, 31, 45, 33, 35, 44, 25, 49, 63, 48, 63, 46, 63, 56, 63, 55, 63, 55, 63, 36, 63, 28, 39, 45, 33, 50, 33, 50, 33, 50, 27, 49, 27, 49, 26, 49, 27, 45, 27, 45, 26, 45, 27, 51, 25, 52, 35, 52, 25, 52, 25, 52, 25, 53, 25, 53, 31, 51, 31, 51, 36, 51, 36, 51, 35, 63, 33, 63, 41, 49, 41, 40, 41, 37, 45, 37, 46, 35, 61, 28, 32, 50, 28, 51, 37, 50, 50, 39, 60, 28, 30, 49, 28, 52, 37, 51, 51, 38, 60, 28 }[(n << 1) + 1];
    }
}
