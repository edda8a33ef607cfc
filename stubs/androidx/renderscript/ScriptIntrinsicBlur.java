// Stand-in for androidx RenderScript's ScriptIntrinsicBlur (androidx.renderscript.ScriptIntrinsicBlur):
// a plain box blur (one horizontal and one vertical pass) of the radius set. Written from this
// app's calls.
package androidx.renderscript;

public class ScriptIntrinsicBlur
{
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {}

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element)
    {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius)
    {
        this.radius = Math.max(0f, Math.min(25f, radius));
    }

    public void setInput(Allocation input)
    {
        this.input = input;
    }

    public void forEach(Allocation output)
    {
        if (input == null || input.width != output.width || input.height != output.height)
            return;
        int r = Math.round(radius);
        int[] horizontal = new int[input.pixels.length];
        blurLine(input.pixels, horizontal, input.width, input.height, r, true);
        blurLine(horizontal, output.pixels, input.width, input.height, r, false);
    }

    // Averages each channel over the 2r+1 neighbours along rows (or columns), edges clamped.
    private static void blurLine(int[] src, int[] dst, int width, int height, int r, boolean rows)
    {
        int lines = rows ? height : width;
        int length = rows ? width : height;
        for (int line = 0; line < lines; line++)
        {
            for (int i = 0; i < length; i++)
            {
                long a = 0, red = 0, green = 0, blue = 0;
                int count = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++)
                {
                    int p = rows ? src[line * width + k] : src[k * width + line];
                    a += (p >>> 24) & 0xff;
                    red += (p >> 16) & 0xff;
                    green += (p >> 8) & 0xff;
                    blue += p & 0xff;
                    count++;
                }
                int value = (int) ((a / count) << 24 | (red / count) << 16 | (green / count) << 8 | (blue / count));
                if (rows)
                    dst[line * width + i] = value;
                else
                    dst[i * width + line] = value;
            }
        }
    }

    /** Nothing native is held here, so there is nothing to free. */
    public void destroy()
    {
    }
}
