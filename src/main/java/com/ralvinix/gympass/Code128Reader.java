/*
 * Decodes a Code128 barcode from a grayscale byte buffer of w×h pixels, returning its text or
 * null. decode first averages rows from the centre outwards, then columns, and passes each
 * averaged line to decodeLine. decodeLine thresholds the line into alternating run lengths and
 * tries them forward and reversed. tryDecode finds a start symbol, readFrom reads symbols up to
 * the stop pattern and checks the checksum, and text maps the values to characters. The reusable
 * buffers are instance fields that decode sizes before decodeLine uses them.
 */
package com.ralvinix.gympass;

/**
 * Decodificador de Code128 a partir da imagem em cinza (padroes de
 * {@link Barcode128}): amostra linhas varrendo o frame, limiar adaptativo,
 * tenta a linha nos dois sentidos e confere o checksum modulo 103.
 */
public final class Code128Reader {

    /**
     * For each of the 106 symbol values, the six bar and space widths in modules, parsed from the
     * digits of Barcode128.PAT.
     */
    private static final int[][] PATS = new int[106][6];
    static {
        for (int i = 0; i < 106; i++) {
            String s = Barcode128.PAT[i];
            for (int j = 0; j < 6; j++) PATS[i][j] = s.charAt(j) - '0';
        }
    }
    /**
     * The seven stop widths sum to 13 modules, which is why readFrom divides the stop candidate by
     * 13.
     */
    private static final int[] STOP = {2, 3, 3, 1, 1, 1, 2};

    private static int u(byte b) { return b & 0xFF; }

    private long[] ps = new long[0];
    private int[] runs = new int[0], line = new int[0], rev = new int[0];
    private int runCount; private boolean firstBlack;

    public String decode(byte[] g, int w, int h) {
        int maxDim = Math.max(w, h);
        // The buffers only grow; ps needs n+1 prefix entries, hence the +2 margin.
        if (ps.length < maxDim + 2) {
            ps = new long[maxDim + 2]; runs = new int[maxDim + 2]; line = new int[maxDim + 2]; rev = new int[maxDim + 2];
        }
        // For example, h=700 gives step 10, so rows are sampled at the centre, then centre-10,
        // centre+10, centre-20 and so on.
        int step = Math.max(3, h/70), center = h/2;
        // horizontal
        for (int off = 0; ; off += step) {
            boolean added = false;
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                if (off == 0 && sgn == 1) continue;
                int y = center + off*sgn; if (y < 1 || y >= h-1) continue; added = true;
                // y is kept within 1..h-2, so both neighbouring rows exist for the three-row
                // average.
                for (int x = 0; x < w; x++) line[x] = (u(g[(y-1)*w+x]) + u(g[y*w+x]) + u(g[(y+1)*w+x])) / 3;
                String r = decodeLine(line, w); if (r != null) return r;
            }
            // The scan stops once both offsets fall outside the frame.
            if (!added) break;
        }
        // vertical
        int stepV = Math.max(3, w/70), centerX = w/2;
        for (int off = 0; ; off += stepV) {
            boolean added = false;
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                if (off == 0 && sgn == 1) continue;
                int x = centerX + off*sgn; if (x < 1 || x >= w-1) continue; added = true;
                for (int y = 0; y < h; y++) { int i = y*w+x; line[y] = (u(g[i-1]) + u(g[i]) + u(g[i+1])) / 3; }
                String r = decodeLine(line, h); if (r != null) return r;
            }
            if (!added) return null;
        }
    }

    private String decodeLine(int[] s, int n) {
        // The prefix sums make each local window mean cost constant time.
        ps[0] = 0; for (int i = 0; i < n; i++) ps[i+1] = ps[i] + s[i];
        // The half-window is, for example, 40 for n=640 (max(24,80)/2).
        int win = Math.max(24, n/8) / 2;
        runCount = 0; int count = 0; boolean curB = false;
        for (int i = 0; i < n; i++) {
            int s0 = Math.max(0, i-win), s1 = Math.min(n, i+win);
            // A pixel counts as black when it is darker than its local mean minus 5.
            int thr = (int)((ps[s1]-ps[s0]) / Math.max(1, s1-s0)) - 5;
            boolean black = s[i] < thr;
            if (count == 0) { firstBlack = black; count = 1; curB = black; }
            else if (black == curB) count++;
            else { runs[runCount++] = count; count = 1; curB = black; }
        }
        runs[runCount++] = count;
        // Start, one data symbol, checksum and stop need 6+6+6+7 = 25 runs at least.
        if (runCount < 25) return null;
        String r = tryDecode(runs, runCount, firstBlack); if (r != null) return r;
        for (int i = 0; i < runCount; i++) rev[i] = runs[runCount-1-i];
        // With an odd run count, the last run has the colour of the first.
        boolean revC = (runCount % 2 == 1) ? firstBlack : !firstBlack;
        return tryDecode(rev, runCount, revC);
    }

    private static String tryDecode(int[] r, int rc, boolean c) {
        // The scan starts on the first black run and steps by 2, so i always points at a bar.
        int i = c ? 0 : 1;
        while (i + 6 <= rc) {
            double m = (r[i]+r[i+1]+r[i+2]+r[i+3]+r[i+4]+r[i+5]) / 11.0;
            // Away from the line's start, the preceding space must be at least 4 modules wide.
            if (m < 1 || (i > 0 && r[i-1] < 4*m)) { i += 2; continue; }
            // candidato a start A (103), B (104) ou C (105)
            int addr = best(r, i, m, 103, 105);
            if (addr < 0) { i += 2; continue; }
            String out = readFrom(r, rc, i, addr);
            if (out != null) return out;
            i += 2;
        }
        return null;
    }

    private static int best(int[] r, int i, double m, int from, int to) {
        int bs = -1; double bd = 1e9;
        for (int s = from; s <= to; s++) {
            double d = 0; for (int k = 0; k < 6; k++) d += Math.abs(r[i+k]/m - PATS[s][k]);
            if (d < bd) { bd = d; bs = s; }
        }
        // The summed module error of the closest pattern must be at most 2.4.
        return bd <= 2.4 ? bs : -1;
    }

    private static String readFrom(int[] r, int rc, int i, int addr) {
        int n = 0; int j = i + 6; int[] code = new int[48];
        while (true) {
            // The stop pattern is tested before each symbol read; a summed error of at most 2.8
            // ends the data.
            if (j + 7 <= rc) {
                double t = 0; for (int k = 0; k < 7; k++) t += r[j+k];
                double m = t / 13.0, d = 0;
                for (int k = 0; k < 7; k++) d += Math.abs(r[j+k]/m - STOP[k]);
                if (d <= 2.8) break;
            }
            if (j + 6 > rc || n >= code.length) return null;
            double t = 0; for (int k = 0; k < 6; k++) t += r[j+k];
            double m = t / 11.0;
            if (m < 1) return null;
            int v = best(r, j, m, 0, 105); if (v < 0) return null;
            code[n++] = v; j += 6;
        }
        if (n < 2) return null;
        // validar checksum
        long sum = addr;
        // The checksum is the start value plus each value times its position. Start 104 with data
        // 17 and 18 gives 157, and 157 % 103 = 54 must be the last value.
        for (int k = 0; k < n-1; k++) sum += code[k] * (long)(k+1);
        if (sum % 103 != code[n-1]) return null;
        String s = text(code, n-1, addr);
        // Decoded texts under four characters are rejected.
        return (s == null || s.length() < 4) ? null : s;
    }

    private static String text(int[] code, int dataN, int addr) {
        StringBuilder sb = new StringBuilder();
        // The set indices are 0 for A, 1 for B and 2 for C, taken from the start value.
        int set = addr == 103 ? 0 : addr == 104 ? 1 : 2;
        boolean shift = false;
        for (int k = 0; k < dataN; k++) {
            int s = code[k];
            if (set == 2) {
                // In set C, each value below 100 yields two digits, so 7 becomes "07".
                if (s < 100) { sb.append((char)('0' + s/10)).append((char)('0' + s%10)); continue; }
                if (s == 100) { set = 1; continue; }
                if (s == 101) { set = 0; continue; }
                if (s == 102) continue;
                return null;
            }
            // Shift (98) swaps between sets A and B for the next symbol only.
            int cs = shift ? (set == 0 ? 1 : 0) : set; shift = false;
            if (s < 96) {
                if (cs == 1) sb.append((char)(s + 32));
                else {
                    // Set A maps only values 0..63 to ASCII 32..95; higher values are rejected.
                    if (s >= 64) return null;
                    sb.append((char)(s + 32));
                }
            } else if (s == 98) shift = true;
            else if (s == 99) { set = 2; continue; }
            else if (s == 100) { if (set == 0) { set = 1; continue; } shift = false; }
            else if (s == 101) { if (set == 1) { set = 0; continue; } shift = false; }
            else if (s == 102) continue;
            else if (s == 96 || s == 97) continue;
            else return null;
        }
        return sb.toString();
    }
}
