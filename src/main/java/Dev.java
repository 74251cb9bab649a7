/*
 * Static helpers for a MIDP game. They load data from jar resources, read arrays from streams, and
 * compute anchor offsets. They clip a Graphics to rectangles, produce random numbers, and resize,
 * splice, search and sort arrays. Rectangles are int arrays {left, top, right, bottom} indexed by
 * the RC_ constants, with right and bottom exclusive, so a rectangle whose edges only touch
 * another does not intersect it. getRC bounds rectangles by Menu.W and Menu.H before any clip is
 * set. The class also holds static text, font and scroll fields, which no code here assigns except
 * through their initializers.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Dev {
    /**
     * Anchor position relative to specified rectangle: in the center.
     */
    public static final int CENTER = (1 | 2);
    /**
     * RC component index: left
     */
    public static final int RC_L = 0;
    /**
     * RC component index: top
     */
    public static final int RC_T = 1;
    /**
     * RC component index: right
     */
    public static final int RC_R = 2;
    /**
     * RC component index: bottom
     */
    public static final int RC_B = 3;
    /**
     * Shift per anchor index for __anchorOffset: 0 gives no offset for a non-negative size, 1
     * gives half the size, 2 gives the full size.
     */
    public static final int __anchorShift[] = {31, 1, 0};

    /**
     * Each AA_ value is the horizontal index (0 left, 1 center, 2 right) plus four times the
     * vertical index (0 top, 1 center, 2 bottom); both indices are in the range __anchorShift
     * accepts.
     */
    public static final int AA_LT = 0;
    public static final int AA_LC = 4;
    public static final int AA_LB = 8;
    public static final int AA_CT = 1;
    public static final int AA_CC = 5;
    public static final int AA_CB = 9;
    public static final int AA_RT = 2;
    public static final int AA_RC = 6;
    public static final int AA_RB = 10;

    public static DataInputStream getFile(String a_Name) {
        // Resources are looked up under the "/-/" jar folder; getResourceAsStream gives null for a
        // missing name, and the stream then fails on its first read.
        return new DataInputStream(Mid.ins.getClass().getResourceAsStream("/-/" + a_Name));
    }

    public static byte[] readByteArray(DataInputStream a_dis, int a_iSize) throws Exception {
        byte[] result = new byte[a_iSize];
        // readFully throws EOFException if the stream ends before a_iSize bytes arrive.
        a_dis.readFully(result);

        return result;
    }

    public static short[] readShortArray(DataInputStream a_dis, int a_iSize) throws Exception {
        short[] result = new short[a_iSize];

        for (int i = 0; i < a_iSize; ++i)
            result[i] = a_dis.readShort();

        return result;
    }

    /**
     * Returns the amount to add to an anchor x to get the left edge; HCENTER is tested before
     * RIGHT, so it wins if both are set. Example: width 31 with HCENTER gives -15.
     */
    public static int getAnchorX(int a_iW, int a_iAnchor) {
        if ((a_iAnchor & Graphics.HCENTER) == Graphics.HCENTER)
            return -(a_iW >>> 1);
        if ((a_iAnchor & Graphics.RIGHT) == Graphics.RIGHT)
            return -a_iW;

        return 0;
    }

    /**
     * Vertical counterpart of getAnchorX; VCENTER takes precedence over BOTTOM.
     */
    public static int getAnchorY(int a_iH, int a_iAnchor) {
        if ((a_iAnchor & Graphics.VCENTER) == Graphics.VCENTER)
            return -(a_iH >>> 1);
        if ((a_iAnchor & Graphics.BOTTOM) == Graphics.BOTTOM)
            return -a_iH;

        return 0;
    }

    public static int __anchorOffset (int a_iAnchor, int a_iSize) {
        // Example: size 20 gives 0, -10 or -20 for anchor index 0, 1 or 2.
        return -(a_iSize >>> __anchorShift[a_iAnchor]);
    }

    public static boolean emptyIntersection(int[] rect1, int[] rect2) {
        // A null rectangle counts as empty, so it never intersects.
        if ((rect1 == null) || (rect2 == null)) {
            return true;
        } else  {
            // Edges are exclusive: {0,0,10,10} and {10,0,20,10} count as empty because 10 <= 10.
            return (rect1[RC_L] >= rect2[RC_R] || rect1[RC_T] >= rect2[RC_B] ||
                    rect1[RC_R] <= rect2[RC_L] || rect1[RC_B] <= rect2[RC_T]);
        }
    }

    public static boolean rc_empty_intersection(int[] a_rc, int a_iX, int a_iY, int a_iW, int a_iH) {
        // The second rectangle is given as x, y, w, h, so its right and bottom edges are x + w and
        // y + h.
        return (a_rc[RC_L] >= (a_iX + a_iW) || a_rc[RC_T] >= (a_iY + a_iH) ||
                a_rc[RC_R] <= a_iX || a_rc[RC_B] <= a_iY);
    }

    public static boolean getRC(int[] a_rcClip) {
        // True only when the rectangle, clamped to 0..Menu.W by 0..Menu.H, keeps a positive width
        // and height. Example: {-5,0,3,10} keeps 3 > 0 and passes.
        return min(a_rcClip[RC_R], Menu.W) > max(a_rcClip[RC_L], 0) &&
                min(a_rcClip[RC_B], Menu.H) > max(a_rcClip[RC_T], 0);
    }

    public static int[] getRectInters(int[] rect_1, int[] rect_2) {
        // No check is made here; for disjoint inputs right may be below left or bottom below top.
        return new int[] {
                max(rect_1[RC_L], rect_2[RC_L]),
                max(rect_1[RC_T], rect_2[RC_T]),
                min(rect_1[RC_R], rect_2[RC_R]),
                min(rect_1[RC_B], rect_2[RC_B])
        };
    }

    public static void setClip(Graphics a_g, int[] a_rcClip) {
        if (getRC(a_rcClip)) {
            // The unclamped rectangle is applied; when nothing of it is on screen, the current
            // clip stays as it was.
            a_g.setClip(a_rcClip[RC_L],
                    a_rcClip[RC_T],
                    a_rcClip[RC_R] - a_rcClip[RC_L],
                    a_rcClip[RC_B] - a_rcClip[RC_T]);
        }
    }

    public static void clipRect(Graphics a_g, int[] a_rcClip) {
        if (getRC(a_rcClip)) {
            // Unlike setClip, Graphics.clipRect intersects with the existing clip rather than
            // replacing it.
            a_g.clipRect(a_rcClip[RC_L],
                    a_rcClip[RC_T],
                    a_rcClip[RC_R] - a_rcClip[RC_L],
                    a_rcClip[RC_B] - a_rcClip[RC_T]);
        }
    }

    public static boolean setClipEx(Graphics a_g, int[] a_rcClip,
                                    int a_iX, int a_iY, int a_iW, int a_iH) {
        // Do nothing if clip rect does not intersects with specified one
        if (rc_empty_intersection(a_rcClip, a_iX, a_iY, a_iW, a_iH))
            return false;

        // Clips to the intersection of a_rcClip and the given box. Example: clip {0,0,100,100}
        // with box 80,90,50,50 sets clip 80,90,20,10.
        int _x1 = max(a_iX, a_rcClip[RC_L]);
        int _y1 = max(a_iY, a_rcClip[RC_T]);

        a_g.setClip(_x1, _y1,
                min(a_iX + a_iW, a_rcClip[RC_R]) - _x1,
                min(a_iY + a_iH, a_rcClip[RC_B]) - _y1);

        return true;
    }

    public static int rndInt(int a_iMaxNumber) {
        if (a_iMaxNumber <= 0)
            return 0;
        else
            return (random.nextInt() & 0x7FFFFFFF) % (a_iMaxNumber + 1);
    }

    public static int min(int a_iFirst, int a_iSecond) {
        return (a_iFirst < a_iSecond) ? a_iFirst : a_iSecond;
    }

    public static int max(int a_iFirst, int a_iSecond) {
        return (a_iFirst > a_iSecond) ? a_iFirst : a_iSecond;
    }

    /**
     * Calculates absolute value for integer <b>a_iNumber</b>.
     * @param a_iNumber any number
     * @return absolute value of <b>a_iNumber</b>
     */
    public static int abs(int a_iNumber) {
        return (a_iNumber > 0) ? a_iNumber : -a_iNumber;
    }

    public static int fromShort(int t) {
        // Reads a signed 16-bit value as unsigned: -1 becomes 65535.
        return t + (t >= 0 ? 0 : 65536);
    }

    public static short fromByte(int t) {
        // Reads a signed byte as unsigned in a short: -1 becomes 255.
        return (short) (t + (t >= 0 ? 0 : 256));
    }

public static int[] resize_mass(int[] mass, int newLenght) {
        // A negative length returns the same array. Otherwise a new array holds the kept prefix,
        // and any added slots are zero.
        if (newLenght < 0) return mass;
        int[] result = new int[newLenght];
        System.arraycopy(mass, 0, result, 0, ((mass.length > newLenght) ? newLenght : mass.length));

        return result;
    }
    public static byte[] resize_mass(byte[] mass, int newLenght) {
        if (newLenght < 0) return mass;
        byte[] result = new byte[newLenght];
        System.arraycopy(mass, 0, result, 0, ((mass.length > newLenght) ? newLenght : mass.length));

        return result;
    }
    public static short[] resize_mass(short[] mass, int lenght) {
        if (lenght < 0) return mass;
        short[] result = new short[lenght];
        System.arraycopy(mass, 0, result, 0, min(mass.length, lenght));

        return result;
    }

    public static int[] rewrite_submass(int[] mass, int[] submass, int ind, int cnt, int record_lenght) {
        final int submass_lenght = submass.length;
        // Replaces cnt records of record_lenght elements at ind with submass and shifts the tail.
        // Example: length 10, ind 2, cnt 1, record 3 and submass length 2 give length 9. The tail
        // from 5 moves to 4..8.
        final int[] result = resize_mass(mass, mass.length - record_lenght * cnt + submass_lenght);
        // Elements before ind already came across from resize_mass, so only the new block and the
        // tail need copying.
        System.arraycopy(submass, 0, result, ind, submass_lenght);
        System.arraycopy(mass, ind + cnt * record_lenght, result, ind + submass_lenght, (mass.length - (ind + cnt * record_lenght)));

        return result;
    }
    public static byte[] rewrite_submass(byte[] mass, byte[] submass, int ind, int cnt, int record_lenght) {
        final int submass_lenght = submass.length;
        final byte[] result = resize_mass(mass, mass.length - record_lenght * cnt + submass_lenght);
        System.arraycopy(submass, 0, result, ind, submass_lenght);
        System.arraycopy(mass, ind + cnt * record_lenght, result, ind + submass_lenght, (mass.length - (ind + cnt * record_lenght)));

        return result;
    }
    public static short[] rewrite_submass(short[] mass, short[] submass, int ind, int cnt, int record_lenght) {
        final int submass_lenght = submass.length;
        final short[] result = resize_mass(mass, mass.length - record_lenght * cnt + submass_lenght);
        System.arraycopy(submass, 0, result, ind, submass_lenght);
        System.arraycopy(mass, ind + cnt * record_lenght, result, ind + submass_lenght, (mass.length - (ind + cnt * record_lenght)));

        return result;
    }

    public static short[] submass_of_mass(short[] mass, int ind, int lenght) {
        final short[] result = new short[lenght];
        // Throws if ind + lenght exceeds the source length.
        System.arraycopy(mass, ind, result, 0, result.length);

        return result;
    }
    public static byte[] submass_of_mass(byte[] mass, int ind, int lenght) {
        final byte[] result = new byte[lenght];
        System.arraycopy(mass, ind, result, 0, result.length);

        return result;
    }

    public static int inMass (int elem, short[] mass) {
        if (mass == null) return -1;
        // Returns the first matching index, or -1 for a null or non-matching array.
        for (int i = 0; i <= mass.length - 1; i++) {
            if (elem == mass[i]) return i;
        }

        return -1;
    }

    /**
     * Bubble sort ascending by massForView, making every swap in both arrays. The strict
     * comparison keeps equal keys in order, and massForView must be at least as long as
     * massForSort.
     */
    public static void sortMass(short[] massForSort, int[] massForView) {
        int _oldInd;
        int _oldIndView;

        for (int i = 0; i < massForSort.length; i++) {
            for (int j = massForSort.length - 1; j > i; j--) {
                if (massForView[j - 1] > massForView[j]) {
                    _oldInd = massForSort[j - 1];
                    massForSort[j - 1] = massForSort[j];
                    massForSort[j] = (short)_oldInd;

                    _oldIndView = massForView[j - 1];
                    massForView[j - 1] = massForView[j];
                    massForView[j] = _oldIndView;
                }
            }
        }
    }
    /**
     * Same as the short version, but it carries objects along with the keys.
     */
    public static void sortMass(Object[] massForSort, int[] massForView) {
        Object _oldInd;
        int _oldIndView;

        for (int i = 0; i < massForSort.length; i++) {
            for (int j = massForSort.length - 1; j > i; j--) {
                if (massForView[j - 1] > massForView[j]) {
                    _oldInd = massForSort[j - 1];
                    massForSort[j - 1] = massForSort[j];
                    massForSort[j] = _oldInd;

                    _oldIndView = massForView[j - 1];
                    massForView[j - 1] = massForView[j];
                    massForView[j] = _oldIndView;
                }
            }
        }
    }

    public static short[] sortMass(short[] result) {
        return sortMass(result, 0, 1);
    }
    /**
     * Sorts records of record_length elements by the element at offset index. Each swap builds new
     * arrays through rewrite_submass, so callers must use the returned array. A trailing partial
     * record is left in place.
     */
    public static short[] sortMass(short[] result, int index, int record_length) {
        if (result.length <= record_length) return result;

        for (int i = 0; i < (result.length / record_length); i++) {
            for (int j = (result.length / record_length) - 1; j > i; j--) {
                if (result[(j -1) * record_length + index] > result[j * record_length + index]) {
                    final short[] x  = submass_of_mass(result, (j - 1) * record_length, record_length);
                    final short[] x2 = submass_of_mass(result, j * record_length, record_length);
                    result =  rewrite_submass(result, x2, (j - 1) * record_length, 1, record_length);
                    result =  rewrite_submass(result, x, j * record_length, 1, record_length);
                }
            }
        }
        return result;
    }

    /**
     * Table of texts indexes.
     */
    private static short[] mTextIndexes;
    /**
     * Bytes of texts.
     */
    public static byte[] mTexts;
    /**
     * Font.
     */
    public static byte[] _FontX, _FontY, _FontW, mFontRtbl;
    public static byte _FontSpace, _FontH, _FontDx;
    /**
     * Text scroll position.
     */
    public static int iScrollPos = 0;

    /**
     * Text scroll attributes.
     */
    public static short[] mTextPars = null;
    public static short[] mTextPars2 = null;

    public static byte[] mTextMessage;

    /**
     * Shared by rndInt; the default constructor seeds it when the class loads.
     */
    private static final Random random = new Random();
}
