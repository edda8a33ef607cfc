// Stand-in for androidx RenderScript's context (androidx.renderscript.RenderScript): no GPU here,
// the blur is worked out in plain Java. Written from this app's calls.
package androidx.renderscript;

import android.content.Context;

public class RenderScript
{
    private RenderScript() {}

    public static RenderScript create(Context context)
    {
        return new RenderScript();
    }

    /** Nothing native is held here, so there is nothing to free. */
    public void destroy()
    {
    }
}
