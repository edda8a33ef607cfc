// Stand-in for Google Play services' vision Detector (com.google.android.gms.vision.Detector): finds
// items in camera frames and reports them to the Processor set on it. Written from this app's calls.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T>
{
    public interface Processor<T>
    {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T>
    {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems)
        {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() { return detectedItems; }
    }

    private Processor<T> processor;
    private boolean released;

    public void setProcessor(Processor<T> processor)
    {
        this.processor = processor;
    }

    public boolean isOperational()
    {
        return true;
    }

    public void release()
    {
        released = true;
        Processor<T> p = processor;
        processor = null;
        if (p != null)
            p.release();
    }

    public boolean isReleased() { return released; }

    protected boolean hasProcessor() { return processor != null && !released; }

    /** Reports what a frame held to the processor; false when there is none (or released). */
    protected boolean report(SparseArray<T> items)
    {
        Processor<T> p = processor;
        if (released || p == null)
            return false;
        p.receiveDetections(new Detections<T>(items));
        return true;
    }
}
