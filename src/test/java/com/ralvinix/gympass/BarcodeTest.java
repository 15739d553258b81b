package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Barcode128's symbols read back by both decoders that the camera uses. */
public class BarcodeTest {

    /** An NV21 luminance plane: grey frame, the code drawn at 3 px a module, 10 modules of quiet. */
    static byte[] frame(String code, int w, int h, boolean vertical) {
        byte[] g = new byte[w * h];
        java.util.Arrays.fill(g, (byte) 170);
        int[] widths = Barcode128.encode(code);
        int len = (Barcode128.totalModules(widths) + 20) * 3;
        int along = vertical ? h : w;
        int start = (along - len) / 2;
        for (int a = start; a < start + len; a++)
            for (int b = (vertical ? w : h) / 4; b < (vertical ? w : h) * 3 / 4; b++)
                g[vertical ? a * w + b : b * w + a] = (byte) 250;
        int pos = start + 30;
        boolean bar = true;
        for (int m : widths) {
            if (bar) for (int a = pos; a < pos + m * 3; a++)
                for (int b = (vertical ? w : h) / 3; b < (vertical ? w : h) * 2 / 3; b++)
                    g[vertical ? a * w + b : b * w + a] = (byte) 20;
            pos += m * 3;
            bar = !bar;
        }
        return g;
    }

    @Test
    public void memberAndTrialCodesComeBackFromTheReader() {
        assertEquals(90, Barcode128.totalModules(Barcode128.encode("4829105736")));
        for (String code : new String[]{"4829105736", "0123456789", "GYM-7"}) {
            assertEquals(code, new Code128Reader().decode(frame(code, 640, 480, false), 640, 480));
        }
    }

    @Test
    public void zxingReadsEitherAxisAndNothingFromABlankFrame() {
        ZxingScan z = new ZxingScan();
        assertEquals("4829105736", z.decode(frame("4829105736", 640, 480, false), 640, 480));
        assertEquals("4829105736", z.decode(frame("4829105736", 640, 480, true), 640, 480));
        assertNull(z.decode(new byte[640 * 480], 640, 480));
    }
}
