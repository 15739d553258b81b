/*
 * Prints membership cards and test pages on the configured printer. The public entry points check
 * that a printer is configured, wait for Bluetooth through Bt.ready, and then call runJob. runJob
 * renders the card, turns it into ESC/POS bytes and sends them through a PrinterLink on a new
 * thread. The result comes back to the main thread through the activity's handler. Success stores
 * a timestamp under a per-member key in Db, and failure opens a dialog whose retry callback
 * re-enters the same entry point.
 */
package com.ralvinix.gympass;

/**
 * The print orchestrator. Glues member + plan -> CardRender -> EscPos.job ->
 * PrinterLink on a worker thread and offers recovery when printing fails.
 */
public final class Printing {

    private Printing() {}

    /** True if the member's card has been printed before. */
    public static boolean wasPrinted(Db db, long memberId) {
        // runJob writes the key "printed_<id>" with a millisecond timestamp, and an absent key
        // yields the empty default, so any stored value counts as printed.
        return !db.get("printed_" + memberId, "").isEmpty();
    }

    public static void offerAfterCreate(final MainActivity a, final long memberId) {
        // The offer dialog is posted on the activity's handler 350 ms later instead of being shown
        // at once.
        a.handler.postDelayed(new Runnable() {
            public void run() {
                Dlg.actions(a, a.getString(R.string.offer_title), a.getString(R.string.offer_msg),
                        new String[]{a.getString(R.string.print_card), a.getString(R.string.share),
                                a.getString(R.string.later)},
                        new int[]{Ui.BTN_PRIMARY, Ui.BTN_SECONDARY, Ui.BTN_SECONDARY}, new Ui.IntCb() {
                            public void on(int i) {
                                // Index 0 prints and 1 shares; "later" (index 2) takes no action.
                                if (i == 0) print(a, memberId);
                                else if (i == 1) Sharing.shareCard(a, memberId);
                            }
                        });
            }
        }, 350);
    }

    /** Prints the member's card; opens printer setup first if no printer is configured. */
    public static void print(final MainActivity a, final long memberId) {
        Models.Member m = a.db.member(memberId);
        // An unknown member ends the call with no message.
        if (m == null) return;
        if (!PrintCfg.hasPrinter(a.db)) {
            // The setup screen gets a callback that calls print again, so the printer check runs
            // once more after setup.
            a.push(new PrinterScreen(new Runnable() {
                public void run() { print(a, memberId); }
            }));
            return;
        }
        // Wait until Bluetooth is ready, then run the job
        Bt.ready(a, false, new Bt.Cb() {
            // Each retry Runnable restarts from print, so a retry repeats the member, printer and
            // Bluetooth checks rather than resending old bytes.
            public void ok() { runJob(a, memberId, false, new Runnable() {
                public void run() { print(a, memberId); } }); }
            // Here the Bluetooth failure code itself is the dialog message, whereas runJob
            // resolves a string resource first.
            public void fail(String code) { showFail(a, code, new Runnable() {
                public void run() { print(a, memberId); } }); }
        });
    }

    /** Prints a test page on the configured printer. */
    public static void testPrint(final MainActivity a) {
        if (!PrintCfg.hasPrinter(a.db)) {
            a.toast(a.getString(R.string.err_no_printer_msg));
            return;
        }
        Bt.ready(a, false, new Bt.Cb() {
            // With test set to true, runJob never looks up a member, so the id 0 is not used.
            public void ok() { runJob(a, 0, true, new Runnable() {
                public void run() { testPrint(a); } }); }
            public void fail(String code) { showFail(a, code, new Runnable() {
                public void run() { testPrint(a); } }); }
        });
    }

    /* ---------- the single pipeline ---------- */
    static void runJob(final MainActivity a, final long memberId, final boolean test,
                       final Runnable retry) {
        final Busy busy = Busy.show(a, a.getString(R.string.print_busy_prepare));
        // The address and kind are read on the calling thread before the worker starts, while
        // dots, density and cut are read inside the worker.
        final String addr = PrintCfg.addr(a.db);
        final String kind = PrintCfg.kind(a.db);
        new Thread(new Runnable() {
            public void run() {
                // Any failure that sets nothing else reports err_generic, and 0 marks success.
                int result = R.string.err_generic;
                PrinterLink link = null;
                try {
                    int dots = PrintCfg.dots(a.db);
                    CardRender.Out out;
                    if (test) out = CardRender.testPage(a, a.db, dots);
                    else {
                        Models.Member m = a.db.member(memberId);
                        Models.Plan p = m == null ? null : a.db.plan(m.planId);
                        if (m == null) throw new PrinterLink.PrintEx(R.string.err_generic);
                        out = CardRender.forPrint(a, a.db, m, p, dots);
                    }
                    // dots / 8 is the row width in bytes at one bit per dot, so a 384-dot head
                    // gives 48 bytes per row.
                    byte[] data = EscPos.job(CardRender.toMono(out.bmp, out.dither, PrintCfg.density(a.db)),
                            dots / 8, out.bmp.getHeight(), 4, PrintCfg.cut(a.db));
                    out.bmp.recycle();
                    post(busy, a.getString(R.string.print_busy_connect));
                    link = PrinterLink.create(a, addr, kind);
                    link.open();
                    post(busy, a.getString(R.string.print_busy_send));
                    link.write(data);
                    result = 0;
                } catch (PrinterLink.PrintEx e) {
                    // PrintEx carries a string resource id that later becomes the failure message.
                    result = e.res;
                } catch (Throwable t) {
                    // any other failure is reported with the generic error
                } finally {
                    // The link is closed after both success and failure; it stays null when
                    // rendering or encoding throws, so nothing is closed then.
                    if (link != null) link.close();
                }
                final int code = result;
                // Dismissing the busy indicator and all UI updates run back on the handler's
                // thread.
                a.handler.post(new Runnable() {
                    public void run() {
                        busy.dismiss();
                        if (code == 0) {
                            // Test pages never mark a member as printed.
                            if (!test) a.db.put("printed_" + memberId, String.valueOf(System.currentTimeMillis()));
                            a.toast(a.getString(R.string.print_done));
                            // Replacing the top screen rebuilds the detail view so it reflects the
                            // new printed record.
                            if (a.top() instanceof MemberDetailScreen && !test) {
                                // refresh the detail screen
                                a.replaceTop(new MemberDetailScreen(memberId));
                            }
                        } else {
                            showFail(a, a.getString(code), retry);
                        }
                    }
                });
            }
        }).start();
    }

    static void post(final Busy b, final String text) {
        b.postText(text);
    }

    /* ---------- failure dialog: retry, choose another printer, or close ---------- */
    public static void showFail(final MainActivity a, String msg, final Runnable retry) {
        Dlg.actions(a, a.getString(R.string.print_failed), msg,
                new String[]{a.getString(R.string.retry), a.getString(R.string.choose_other_printer), a.getString(R.string.close)},
                new int[]{Ui.BTN_PRIMARY, Ui.BTN_SECONDARY, Ui.BTN_SECONDARY}, new Ui.IntCb() {
                    public void on(int i) {
                        // Retry reruns the original entry point, and "choose other printer" hands
                        // the same retry to the setup screen so it runs once a printer is chosen.
                        if (i == 0) retry.run();
                        else if (i == 1) a.push(new PrinterScreen(retry));
                        // i==2 close: nothing
                    }
                });
    }
}
