/** Stand-in for the NinePatchChunk library (ua.anatolii.graphics.ninepatch): not the real library. */
package ua.anatolii.graphics.ninepatch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes a stretchable drawable from a raw (not aapt-compiled) 9-patch bitmap: the black marks in
 * its top row and left column give the stretched column and row; the 1 px border is cut off. A
 * bitmap without marks is stretched as a whole.
 */
public class NinePatchChunk {

    private static final int NO_COLOR = 0x00000001;

    public static NinePatchDrawable create9PatchDrawable(Context context, Bitmap bitmap, String srcName) {
        int[] xs = marks(bitmap, true);
        int[] ys = marks(bitmap, false);
        Bitmap content = bitmap;
        if (xs != null && ys != null) {
            content = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
        } else {
            xs = new int[]{0, bitmap.getWidth()};
            ys = new int[]{0, bitmap.getHeight()};
        }
        ByteBuffer chunk = ByteBuffer.allocate(32 + 4 * 4 + 9 * 4).order(ByteOrder.nativeOrder());
        chunk.put((byte) 1).put((byte) 2).put((byte) 2).put((byte) 9);
        chunk.putInt(0).putInt(0);
        chunk.putInt(0).putInt(0).putInt(0).putInt(0);
        chunk.putInt(0);
        // Only the first stretch run of each axis goes into the chunk, and the four padding values
        // above stay zero; the library itself takes every black run and reads the padding from the
        // bottom row and right column.
        chunk.putInt(xs[0]).putInt(xs[1]).putInt(ys[0]).putInt(ys[1]);
        for (int i = 0; i < 9; i++) {
            chunk.putInt(NO_COLOR);
        }
        return new NinePatchDrawable(context.getResources(), content, chunk.array(), new Rect(), srcName);
    }

    /** The first run of black pixels in the top row (or left column), less the border, or null. */
    private static int[] marks(Bitmap bm, boolean top) {
        int n = top ? bm.getWidth() : bm.getHeight();
        int start = -1;
        for (int i = 1; i < n - 1; i++) {
            boolean black = (top ? bm.getPixel(i, 0) : bm.getPixel(0, i)) == Color.BLACK;
            if (black && start < 0) {
                start = i;
            } else if (!black && start >= 0) {
                return new int[]{start - 1, i - 1};
            }
        }
        return start < 0 ? null : new int[]{start - 1, n - 2};
    }
}
