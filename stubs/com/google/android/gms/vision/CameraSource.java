// Stand-in for Google Play services' vision CameraSource (com.google.android.gms.vision.CameraSource):
// the camera feeding a detector. There is no camera here: start/stop only keep state, and frames
// come from BarcodeDetector.scanQrCode. Releasing the camera releases its detector. Written from
// this app's calls.
package com.google.android.gms.vision;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource
{
    public static class Builder
    {
        private final Context context;
        private final Detector<?> detector;
        private int previewWidth;
        private int previewHeight;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector)
        {
            this.context = context;
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height)
        {
            this.previewWidth = width;
            this.previewHeight = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled)
        {
            this.autoFocus = enabled;
            return this;
        }

        public CameraSource build()
        {
            return new CameraSource(detector);
        }
    }

    private final Detector<?> detector;
    private boolean started;

    private CameraSource(Detector<?> detector)
    {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException
    {
        started = true;
        Log.i("CameraSource", "Camera started");
        return this;
    }

    public void stop()
    {
        started = false;
    }

    public void release()
    {
        started = false;
        if (detector != null)
            detector.release();
    }

    public boolean isStarted() { return started; }
}
