// Stand-in for Google Play services' vision BarcodeDetector
// (com.google.android.gms.vision.barcode.BarcodeDetector). There is no camera image here: the
// detector finds nothing by itself. A test or the start hands it a QR value with scanQrCode, as
// the camera would, and the newest detector still in use reports it to the processor the code set
// on it, on the caller's thread.
// Written from this app's calls.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

import java.util.ArrayList;
import java.util.List;

public class BarcodeDetector extends Detector<Barcode>
{
    private static final List<BarcodeDetector> detectors = new ArrayList<BarcodeDetector>();

    public static class Builder
    {
        private final Context context;
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setBarcodeFormats(int formats)
        {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build()
        {
            BarcodeDetector detector = new BarcodeDetector(formats);
            synchronized (detectors)
            {
                detectors.add(detector);
            }
            return detector;
        }
    }

    private final int formats;

    private BarcodeDetector(int formats)
    {
        this.formats = formats;
    }

    /**
     * A QR code in front of the camera: the newest detector that is not released, has a
     * processor and looks for QR codes reports one Barcode whose rawValue and displayValue are
     * the text. Returns false when no detector took it.
     */
    public static boolean scanQrCode(String text)
    {
        BarcodeDetector target = null;
        synchronized (detectors)
        {
            for (int i = detectors.size() - 1; i >= 0; i--)
            {
                BarcodeDetector d = detectors.get(i);
                if (d.isReleased())
                {
                    detectors.remove(i);
                    continue;
                }
                if (target == null && d.hasProcessor() && (d.formats == Barcode.ALL_FORMATS || (d.formats & Barcode.QR_CODE) != 0))
                    target = d;
            }
        }
        if (target == null)
            return false;
        SparseArray<Barcode> items = new SparseArray<Barcode>();
        items.put(0, new Barcode(Barcode.QR_CODE, text, text));
        return target.report(items);
    }
}
