/*
 * Lets the user find nearby Bluetooth devices, pick one as the printer, and set paper width and
 * print density. build() creates the sections once; drawSaved, drawSettings and drawList each
 * clear and refill their own container from PrintCfg and the devs list, so any of them can be
 * rerun at any time. startScan waits for Bt.ready, then doScan lists bonded devices, runs classic
 * discovery through a broadcast receiver and, from API 21, a BLE scan, merging every result into
 * devs through add. stopScan ends both scans and unregisters the receiver; it runs from a
 * 14-second timer, from choosing a device, from hiding the screen and at the start of each new
 * scan.
 */
package com.ralvinix.gympass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class PrinterScreen extends Screen {
    /**
     * One row of the device list; kind is set to "classic" or "ble" by the callers of fromDevice,
     * and addr is the key add() uses to merge repeated sightings. An empty addr marks a device
     * that could not be read.
     */
    static class Dev {
        String name = "";
        String addr = "";
        String kind = "classic";
        boolean bonded, printer;
    }

    /**
     * Sorted in place by drawList on every redraw and cleared at the start of each doScan, so
     * results from a previous search do not carry over.
     */
    private final java.util.ArrayList<Dev> devs = new java.util.ArrayList<>();
    private android.widget.ProgressBar spin;
    private android.widget.TextView statusTv;
    private android.widget.LinearLayout listBox, savedBox, rescanBtn, settingsBox;
    /**
     * scanning is true from doScan until stopScan and keeps the empty-list card hidden meanwhile;
     * registered makes stopScan unregister rec only after doScan registered it; autoStarted lets
     * onShow start only the first scan.
     */
    private boolean scanning = false, registered = false, autoStarted = false;
    /**
     * Created on the first doScan and reused for later scans; registered there and unregistered in
     * stopScan.
     */
    private BroadcastReceiver rec;
    /**
     * Kept so stopScan can hand the same callback back to the BLE scanner; null whenever no BLE
     * scan was started.
     */
    private android.bluetooth.le.ScanCallback bleCb;
    /**
     * Posted with a 14000 ms delay by doScan and removed before each repost and in stopScan, so at
     * most one timer is pending.
     */
    private final Runnable stopper = new Runnable() { public void run() { stopScan(); } };
    /**
     * When not null, choosing a device closes this screen and posts this action instead of
     * redrawing the lists.
     */
    private final Runnable after;

    public PrinterScreen(Runnable after) {
        this.after = after;
    }

    /**
     * Creates the views once and keeps them in fields; the draw methods and setStatus use
     * savedBox, settingsBox, listBox and statusTv, so they depend on build having run.
     */
    @Override protected android.view.View build() {
        android.widget.LinearLayout body = Ui.vbox(a);
        body.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 24));
        body.addView(Ui.topBar(a, s(R.string.printer_setup),
            new android.view.View.OnClickListener() { public void onClick(android.view.View v) { a.pop(); } }));
        savedBox = Ui.vbox(a);
        body.addView(savedBox, Ui.lp(-1, -2));
        settingsBox = Ui.vbox(a);
        body.addView(settingsBox, Ui.lpt(a, -1, -2, 12));
        android.widget.LinearLayout head = Ui.hbox(a);
        head.addView(Ui.section(a, s(R.string.nearby_devices)), Ui.lpw(-2));
        spin = new android.widget.ProgressBar(a);
        spin.setIndeterminate(true);
        spin.getIndeterminateDrawable().setColorFilter(Theme.ACCENT, android.graphics.PorterDuff.Mode.SRC_IN);
        // Hidden until doScan shows it; stopScan hides it again.
        spin.setVisibility(android.view.View.GONE);
        head.addView(spin, Ui.lp(Ui.dp(a, 24), Ui.dp(a, 24)));
        body.addView(head, Ui.lpt(a, -1, -2, 24));
        statusTv = Ui.text(a, "", 13, Theme.TEXT_DIM, false);
        body.addView(statusTv, Ui.lpm(a, -1, -2, 4, 8, 4, 0));
        listBox = Ui.vbox(a);
        body.addView(listBox, Ui.lpt(a, -1, -2, 8));
        // Runs startScan, which stops any current scan first; doScan disables and dims this
        // button, and stopScan re-enables it.
        rescanBtn = Ui.button(a, "ic_refresh", s(R.string.search_again),
            Ui.BTN_SECONDARY, new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) { startScan(); }
            });
        body.addView(rescanBtn, Ui.lpt(a, -1, -2, 12));
        drawSaved();
        drawSettings();
        drawList();
        return Ui.scroll(a, body);
    }

    /** Ширина бумаги и плотность печати.
     *  Показано всегда, в том числе до того, как принтер выбран. */
    private void drawSettings() {
        // Clearing first lets each chooser callback redraw the card with the new value instead of
        // appending a second card.
        settingsBox.removeAllViews();
        android.widget.LinearLayout card = Ui.card(a);
        card.addView(Ui.settingRow(a, "ic_card", s(R.string.paper_width),
            s(R.string.paper_fmt, PrintCfg.paperMm(a.db)),
            new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    // The callback reruns drawSettings so the row shows the width just chosen; the
                    // density row below does the same.
                    PrintCfg.choosePaper(a, new Runnable() {
                        public void run() { drawSettings(); }
                    });
                }
            }));
        card.addView(Ui.divider(a));
        card.addView(Ui.settingRow(a, "ic_image", s(R.string.print_density),
            PrintCfg.densityName(a, PrintCfg.density(a.db)),
            new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    PrintCfg.chooseDensity(a, new Runnable() {
                        public void run() { drawSettings(); }
                    });
                }
            }));
        settingsBox.addView(card, Ui.lp(-1, -2));
    }

    /** Текущий принтер — отдельной карточкой. */
    private void drawSaved() {
        savedBox.removeAllViews();
        android.widget.LinearLayout card = Ui.card(a);
        // With a saved printer the card shows its name and address, with "  ·  BLE" appended when
        // the saved kind is "ble", plus test and forget buttons; without one it shows the none
        // texts and no buttons.
        boolean on = PrintCfg.hasPrinter(a.db);
        card.addView(Ui.settingRow(a, "ic_print",
            on ? PrintCfg.name(a.db) : s(R.string.printer_none),
            on ? PrintCfg.addr(a.db) + ("ble".equals(PrintCfg.kind(a.db)) ? "  ·  BLE" : "")
                : s(R.string.printer_none_sub), null));
        if (on) {
            android.widget.LinearLayout act = new android.widget.LinearLayout(a);
            act.addView(Ui.button(a, "ic_print", s(R.string.test_print),
                Ui.BTN_PRIMARY, new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) { Printing.testPrint(a); }
                }), Ui.lpw(-2));
            act.addView(Ui.space(a, 8, 1));
            act.addView(Ui.button(a, "ic_delete", s(R.string.forget_printer),
                Ui.BTN_DANGER, new android.view.View.OnClickListener() {
                    public void onClick(android.view.View v) {
                        // drawList is rerun as well so the highlight and check mark leave the row
                        // of the printer just forgotten.
                        PrintCfg.forget(a.db);
                        drawSaved();
                        drawList();
                    }
                }), Ui.lpw(-2));
            card.addView(act, Ui.lpt(a, -1, -2, 12));
        }
        savedBox.addView(card, Ui.lp(-1, -2));
    }

    private void setStatus(String s, int color) {
        statusTv.setText(s);
        statusTv.setTextColor(color);
        // Null or empty text hides the view so it takes no space; any other text shows it.
        statusTv.setVisibility(s == null || s.length() == 0 ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    /** Принтеры сверху; внутри — подключённые раньше обнаруженных. */
    private void drawList() {
        listBox.removeAllViews();
        // Printer flag is compared first, then bonding, then name ignoring case. Example: bonded
        // non-printer "Alpha", unbonded printer "Zeta" and bonded printer "Beta" sort as Beta,
        // Zeta, Alpha.
        java.util.Collections.sort(devs, new java.util.Comparator<Dev>() {
            public int compare(Dev a, Dev b) {
                if (a.printer != b.printer) return a.printer ? -1 : 1;
                if (a.bonded != b.bonded) return a.bonded ? -1 : 1;
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        // A row is selected when its address equals the saved one; it then gets an accent outline
        // and a check mark.
        String cur = PrintCfg.addr(a.db);
        for (final Dev d : devs) {
            final boolean sel = d.addr.equals(cur);
            android.widget.LinearLayout row = Ui.hbox(a);
            row.setPadding(Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12), Ui.dp(a, 12));
            row.setMinimumHeight(Ui.dp(a, 64));
            row.setBackground(Theme.rippleOver(sel
                    ? Theme.stroke(Theme.alpha(Theme.ACCENT, 0x1F), Theme.ACCENT, Ui.dp(a, 2), Ui.dp(a, 16))
                    : Theme.fill(Theme.SURFACE, Ui.dp(a, 16)),
                Theme.TEXT, Ui.dp(a, 16)));
            row.setClickable(true);
            row.addView(Icons.badge(a, d.printer ? "ic_print" : "ic_bluetooth",
                Theme.ACCENT_TEXT, Theme.alpha(Theme.ACCENT, 0x26), 40, 20));
            android.widget.LinearLayout info = Ui.vbox(a);
            // Falls back to the address when the name is empty.
            android.widget.TextView nm = Ui.text(a, d.name.length() > 0 ? d.name : d.addr, 16, Theme.TEXT, true);
            nm.setSingleLine(true);
            nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
            info.addView(nm);
            info.addView(Ui.ltr(a, d.addr, 12, Theme.TEXT_DIM, false), Ui.lpt(a, -2, -2, 4));
            android.widget.LinearLayout.LayoutParams ln = Ui.lpw(-2);
            ln.setMarginStart(Ui.dp(a, 12));
            row.addView(info, ln);
            if ("ble".equals(d.kind))
                row.addView(Ui.tag(a, "BLE", Theme.TEXT_DIM), Ui.lpm(a, -2, -2, 0, 0, 8, 0));
            if (d.bonded) row.addView(Ui.tag(a, s(R.string.paired_tag), Theme.ACCENT_TEXT));
            if (sel) row.addView(Icons.image(a, "ic_check", Theme.ACCENT_TEXT, 22), Ui.lpm(a, -2, -2, 8, 0, 0, 0));
            row.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) { choose(d); }
            });
            listBox.addView(row, Ui.lpt(a, -1, -2, 8));
        }
        // The empty-list card appears only when no search is running, so during a scan just the
        // spinner and status show.
        if (devs.isEmpty() && !scanning) {
            android.widget.LinearLayout e = Ui.card(a);
            e.setGravity(android.view.Gravity.CENTER);
            e.addView(Ui.text(a, s(R.string.no_devices), 16, Theme.TEXT, true));
            android.widget.TextView msg = Ui.text(a, s(R.string.no_devices_sub), 13, Theme.TEXT_DIM, false);
            msg.setGravity(android.view.Gravity.CENTER);
            e.addView(msg, Ui.lpt(a, -2, -2, 4));
            listBox.addView(e, Ui.lpt(a, -1, -2, 8));
        }
    }

    private void choose(final Dev d) {
        // Stops the scan before saving so discovery, BLE callbacks and the timer end here; with
        // after set the method pops, posts after and returns before any redraw.
        stopScan();
        PrintCfg.save(a.db, d.addr, d.name, d.kind);
        a.toast(s(R.string.printer_saved));
        if (after != null) { a.pop(); a.handler.post(after); return; }
        drawSaved();
        drawList();
    }

    /** Добавляет устройство, при повторе — дополняет флаги/имя уже имеющегося,
     *  чтобы одно устройство не отображалось дважды. */
    private void add(Dev d) {
        // Devices without an address, including those fromDevice failed to read, are dropped.
        if (d.addr.length() == 0) return;
        for (Dev e : devs) {
            if (!e.addr.equals(d.addr)) continue;
            // A "classic" sighting turns a "ble" entry into "classic", never the reverse, and
            // bonded and printer flags are only ever set, never cleared. Example: a BLE result for
            // an address first added as bonded classic leaves kind "classic" and bonded true.
            if ("classic".equals(d.kind) && "ble".equals(e.kind))
                e.kind = "classic";
            if (d.bonded) e.bonded = true;
            if (d.printer) e.printer = true;
            // The first non-empty name wins; later names for the same address are ignored.
            if (e.name.length() == 0) e.name = d.name;
            return;
        }
        devs.add(d);
    }

    /** name, when not null, stands for the device's own name, as a BLE advertisement gives it. */
    private static Dev fromDevice(android.bluetooth.BluetoothDevice d, String name, String kind, boolean bonded) {
        Dev x = new Dev();
        try {
            x.addr = d.getAddress();
            String n = name != null ? name : d.getName();
            x.name = n == null ? "" : n;
            x.kind = kind;
            x.bonded = bonded;
            // A device counts as a printer when its major class is IMAGING, otherwise when its
            // lowercased name contains any listed substring; a name such as "Thermal 58" matches
            // "thermal".
            android.bluetooth.BluetoothClass cls = d.getBluetoothClass();
            x.printer = cls != null && cls.getMajorDeviceClass() == android.bluetooth.BluetoothClass.Device.Major.IMAGING;
            if (!x.printer && x.name.length() > 0) {
                String low = x.name.toLowerCase();
                x.printer = low.contains("print") || low.contains("pos") || low.contains("mpt")
                    || low.contains("rpp") || low.contains("pt-") || low.contains("mtp")
                    || low.contains("bt-") || low.contains("thermal");
            }
        } catch (SecurityException ignore) {
            // Clearing addr makes add() drop this entry.
            x.addr = "";
        }
        return x;
    }

    // --- поиск ---

    private void startScan() {
        stopScan();
        // doScan runs only after Bt.ready reports ok; a failure text is shown in the error colour
        // and nothing is scanned.
        Bt.ready(a, true, new Bt.Cb() {
            public void ok() { doScan(); }
            public void fail(String err) { setStatus(err, Theme.ERROR); }
        });
    }

    private void doScan() {
        android.bluetooth.BluetoothAdapter ad = Bt.adapter();
        // If Bt.adapter returns null nothing changes and scanning stays false.
        if (ad == null) return;
        devs.clear();
        // уже сопряжённые устройства попадают в список сразу
        try {
            for (android.bluetooth.BluetoothDevice d : ad.getBondedDevices())
                add(fromDevice(d, null, "classic", true));
        } catch (SecurityException e) {
            setStatus(s(R.string.err_bt_perm), Theme.ERROR);
            return;
        }
        // From here until stopScan the spinner shows and the rescan button is disabled and dimmed;
        // stopScan restores alpha 1.
        scanning = true;
        spin.setVisibility(android.view.View.VISIBLE);
        Ui.disable(rescanBtn);
        rescanBtn.setAlpha(0.4f);
        // with location turned off, show a hint instead of the searching status
        if (!Bt.locationOn(a))
            setStatus(s(R.string.location_hint), Theme.WARN);
        else
            setStatus(s(R.string.searching), Theme.TEXT_DIM);
        if (rec == null) rec = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                String act = i.getAction();
                // Each found device is added as classic, marked bonded only when its bond state is
                // BOND_BONDED, and the list is redrawn.
                if (android.bluetooth.BluetoothDevice.ACTION_FOUND.equals(act)) {
                    android.bluetooth.BluetoothDevice d = i.getParcelableExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE);
                    if (d != null) {
                        add(fromDevice(d, null, "classic",
                            d.getBondState() == android.bluetooth.BluetoothDevice.BOND_BONDED));
                        drawList();
                    }
                } else if (android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(act)) {
                    // nothing to do here; the scan is stopped by the timer
                }
            }
        };
        // The flag pairs registration with stopScan, which unregisters only while it is set.
        if (!registered) {
            IntentFilter f = new IntentFilter();
            f.addAction(android.bluetooth.BluetoothDevice.ACTION_FOUND);
            f.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            a.registerReceiver(rec, f);
            registered = true;
        }
        // A failing startDiscovery is ignored, so the BLE scan and the timer still start.
        try { ad.startDiscovery(); } catch (Throwable ignore) {}
        // BLE scan runs in parallel with classic discovery
        if (Build.VERSION.SDK_INT >= 21) try {
            android.bluetooth.le.BluetoothLeScanner sc = ad.getBluetoothLeScanner();
            if (sc != null) {
                bleCb = new android.bluetooth.le.ScanCallback() {
                    public void onScanResult(int callbackType, android.bluetooth.le.ScanResult r) {
                        try {
                            android.bluetooth.BluetoothDevice d = r.getDevice();
                            // The name carried in the scan record is used only when the device
                            // itself reports none.
                            String n = d.getName();
                            if (n == null && r.getScanRecord() != null)
                                n = r.getScanRecord().getDeviceName();
                            // BLE devices without a name are skipped
                            if (n == null || n.length() == 0) return;
                            // fromDevice() takes the resolved name, so the printer flag is worked
                            // out from it.
                            Dev x = fromDevice(d, n, "ble", false);
                            add(x);
                            drawList();
                        } catch (Throwable ignore) {}
                    }
                };
                sc.startScan(bleCb);
            }
        } catch (Throwable ignore) { bleCb = null; }
        // Drawn here so bonded devices appear at once; the empty card stays hidden because
        // scanning is already true.
        drawList();
        a.handler.removeCallbacks(stopper);
        // However discovery ends, the search stops 14000 ms after this point through stopper.
        a.handler.postDelayed(stopper, 14000);
    }

    private void stopScan() {
        // Each step checks its own state, so this may run when no scan is active, as it does from
        // startScan and choose.
        a.handler.removeCallbacks(stopper);
        android.bluetooth.BluetoothAdapter ad = Bt.adapter();
        try { if (ad != null && ad.isDiscovering()) ad.cancelDiscovery(); } catch (Throwable ignore) {}
        try {
            if (ad != null && bleCb != null && Build.VERSION.SDK_INT >= 21) {
                android.bluetooth.le.BluetoothLeScanner sc = ad.getBluetoothLeScanner();
                if (sc != null) sc.stopScan(bleCb);
            }
        } catch (Throwable ignore) {}
        bleCb = null;
        if (registered) {
            try { a.unregisterReceiver(rec); } catch (Throwable ignore) {}
            registered = false;
        }
        // was limits the status update and redraw to a scan that was actually running. Example:
        // with no devices and location on, the status becomes empty text and is hidden.
        boolean was = scanning;
        scanning = false;
        if (spin != null) spin.setVisibility(android.view.View.GONE);
        if (rescanBtn != null) {
            rescanBtn.setEnabled(true);
            rescanBtn.setClickable(true);
            rescanBtn.setAlpha(1f);
        }
        if (was && statusTv != null) {
            // nothing found: keep the location hint while location is off;
            // otherwise prompt to choose one of the found devices
            if (devs.isEmpty())
                setStatus(Bt.locationOn(a) ? "" : s(R.string.location_hint), Theme.WARN);
            else
                setStatus(s(R.string.search_done_hint), Theme.TEXT_DIM);
            drawList();
        }
    }

    @Override public void onShow() {
        // the scan starts by itself only the first time the screen is shown
        if (!autoStarted) { autoStarted = true; startScan(); }
        // Rerun on each show so the card matches the currently saved printer.
        drawSaved();
    }

    /** Redraws every section. */
    @Override public void refresh() {
        drawSaved();
        drawSettings();
        drawList();
    }

    @Override public void onAppResume() {
        // Only the saved-printer card is refreshed on resume; the device list and settings keep
        // their content.
        drawSaved();
    }

    /**
     * Leaving the screen ends any scan, cancels the timer and unregisters the receiver.
     */
    @Override public void onHide() { stopScan(); }
}
