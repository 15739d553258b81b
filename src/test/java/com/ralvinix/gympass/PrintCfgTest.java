/*
 * Renders a member card for each paper width, builds the ESC/POS job from it and checks the row
 * width and the cut in the bytes.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card as the printer gets it, for each paper width, with and without the cut. */
@RunWith(RobolectricTestRunner.class)
public class PrintCfgTest {

    @Test
    public void cardFillsThePaperAndTheJobCutsOnlyWhenAsked() {
        Db db = TestDb.fresh();
        Models.Member m = TestDb.member(db, "Ali", 30);
        Models.Plan p = db.plan(m.planId);
        // Each case is {paper mm, cut flag}: 58 mm with the cut, 80 mm without it.
        int[][] cases = {{58, 1}, {80, 0}};
        for (int[] c : cases) {
            db.putInt("paper_mm", c[0]);
            db.putBool("print_cut", c[1] == 1);
            int dots = PrintCfg.dots(db);
            CardRender.Out out = CardRender.forPrint(RuntimeEnvironment.getApplication(), db, m, p, dots);
            assertEquals(c[0] == 58 ? 384 : 576, out.bmp.getWidth());
            // The width is passed in bytes (dots / 8), and the height in raster rows.
            byte[] job = EscPos.job(CardRender.toMono(out.bmp, out.dither, PrintCfg.density(db)),
                    dots / 8, out.bmp.getHeight(), 4, PrintCfg.cut(db));
            // The first raster block (after reset and centring) carries the row width.
            assertEquals(0x1D, job[5]);
            // The width is read low byte first: 384 dots give 48 in byte 9 and 0 in byte 10, and
            // 576 dots give 72 and 0.
            assertEquals(dots / 8, (job[9] & 0xFF) | (job[10] & 0xFF) << 8);
            // GS V four bytes from the end marks the cut command.
            boolean cut = job[job.length - 4] == 0x1D && job[job.length - 3] == 'V';
            assertEquals(c[1] == 1, cut);
        }
    }
}
