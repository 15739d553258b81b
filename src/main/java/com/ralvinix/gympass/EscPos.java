package com.ralvinix.gympass;

import java.io.ByteArrayOutputStream;

/**
 * Monta o job ESC/POS: reset, justificacao central, imagem raster (GS v 0) em blocos
 * de ate 64 linhas, avanco e corte opcional.
 */
public final class EscPos {
    private EscPos() {}

    public static byte[] job(byte[] raster, int widthBytes, int bitmapLines, int feedLines, boolean cut) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(raster.length + 256);
        o.write(0x1B); o.write('@'); // reset
        o.write(0x1B); o.write('a'); o.write(1); // centro
        // The image is sent as several GS v 0 commands of at most 64 rows each.
        int lines = 64;
        for (int y = 0; y < bitmapLines; y += lines) {
            int h = Math.min(lines, bitmapLines - y);
            o.write(0x1D); o.write('v'); o.write('0'); o.write(0); // normal
            // Width in bytes and height in rows are little-endian 16-bit values.
            o.write(widthBytes & 0xFF); o.write((widthBytes >> 8) & 0xFF);
            o.write(h & 0xFF); o.write((h >> 8) & 0xFF);
            // raster must be row-major with widthBytes bytes per row and at least bitmapLines
            // rows.
            o.write(raster, y * widthBytes, h * widthBytes);
        }
        // The feed count is clamped to a single byte, 0..255.
        o.write(0x1B); o.write('d'); o.write(Math.max(0, Math.min(255, feedLines))); // avanco p/ destacar
        if (cut) { o.write(0x1D); o.write('V'); o.write(66); o.write(0); }
        return o.toByteArray();
    }
}
