package com.ralvinix.gympass;

/**
 * Code 128 encoder: module widths, bar first and alternating, start to stop with no quiet zone.
 * An even run of digits uses Code C (two digits a symbol), any other text Code B.
 */
public final class Barcode128 {

    private Barcode128() {}

    /** Bar/space widths of the symbol values 0..105 (103, 104, 105: Start A, B, C). */
    public static final String[] PAT = {
        "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
        "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
        "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
        "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
        "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
        "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
        "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
        "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
        "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
        "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
        "114131", "311141", "411131", "211412", "211214", "211232"
    };

    /** The stop symbol with its final bar. */
    private static final String STOP = "2331112";

    public static int[] encode(String s) {
        boolean c = s.length() % 2 == 0 && s.matches("[0-9]+");
        int n = c ? s.length() / 2 : s.length();
        int[] values = new int[n + 2];
        values[0] = c ? 105 : 104;
        int sum = values[0];
        for (int i = 0; i < n; i++) {
            int v = c ? Integer.parseInt(s.substring(2 * i, 2 * i + 2)) : s.charAt(i) - 32;
            values[i + 1] = v;
            sum += v * (i + 1);
        }
        values[n + 1] = sum % 103;
        int[] out = new int[values.length * 6 + STOP.length()];
        int k = 0;
        for (int v : values) for (int j = 0; j < 6; j++) out[k++] = PAT[v].charAt(j) - '0';
        for (int j = 0; j < STOP.length(); j++) out[k++] = STOP.charAt(j) - '0';
        return out;
    }

    public static int totalModules(int[] widths) {
        int t = 0;
        for (int w : widths) t += w;
        return t;
    }
}
