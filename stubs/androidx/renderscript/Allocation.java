// Stand-in for androidx RenderScript's Allocation (androidx.renderscript.Allocation): the pixels of
// a bitmap, as ARGB ints. Written from this app's calls.
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation
{
    final int width;
    final int height;
    final int[] pixels;

    private Allocation(int width, int height, int[] pixels)
    {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new Allocation(width, height, pixels);
    }

    /** Writes these pixels into the bitmap; an immutable bitmap is left as it is. */
    public void copyTo(Bitmap bitmap)
    {
        if (bitmap.isMutable() && bitmap.getWidth() == width && bitmap.getHeight() == height)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Nothing native is held here, so there is nothing to free. */
    public void destroy()
    {
    }
}
