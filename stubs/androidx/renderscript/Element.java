// Stand-in for androidx RenderScript's Element (androidx.renderscript.Element): the pixel type of
// an allocation. Written from this app's calls; only four 8-bit channels are used.
package androidx.renderscript;

public class Element
{
    private Element() {}

    public static Element U8_4(RenderScript renderScript)
    {
        return new Element();
    }
}
