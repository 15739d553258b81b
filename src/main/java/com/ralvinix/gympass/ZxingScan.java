package com.ralvinix.gympass;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes Code 128 from an NV21 camera frame with ZXing: the luminance plane as it is, then turned
 * a quarter, since the card may lie along either axis. Returns null when nothing is found.
 */
public final class ZxingScan {

    private final MultiFormatReader reader = new MultiFormatReader();

    public ZxingScan() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.CODE_128));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public String decode(byte[] data, int frameW, int frameH) {
        try {
            String r = tryDecode(data, frameW, frameH);
            if (r != null) return r;
            // The luminance source cannot rotate itself: turn the plane a quarter here.
            byte[] turned = new byte[frameW * frameH];
            for (int y = 0; y < frameH; y++)
                for (int x = 0; x < frameW; x++) turned[x * frameH + (frameH - 1 - y)] = data[y * frameW + x];
            return tryDecode(turned, frameH, frameW);
        } catch (Throwable t) {
            return null;
        }
    }

    private String tryDecode(byte[] lum, int w, int h) {
        try {
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(lum, w, h, 0, 0, w, h, false);
            Result r = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src)));
            return r.getText();
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
