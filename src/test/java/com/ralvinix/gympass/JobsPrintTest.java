/*
 * Drives the printer jobs through the real screens under Robolectric with a paused looper. setUp
 * seeds a finished setup and one bonded printer at the shared test address. receive drains the
 * fake printer's socket on a background thread into a buffer, and assertJob later checks that
 * buffer once the busy dialog has closed. The order matters: each test attaches receive before
 * starting the activity, so no bytes written by the app are missed.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/** Jobs 26 to 28: choosing a printer, printing a member card, printing a test page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsPrintTest {

    private Db db;
    private BluetoothDevice printer;

    @Before
    public void setUp() {
        // A fresh Db comes first because Db keeps one instance per process; setup_done makes
        // StartTest.start land past first-run setup.
        db = TestDb.fresh();
        db.putBool("setup_done", true);
        // Both Bluetooth permissions are granted before any adapter call, so listing paired
        // devices and connecting run without a permission failure.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        shadowOf(ad).setEnabled(true);
        // The same address PrinterLinkTest.printerSocket uses, so the socket that helper creates
        // is the one whose output the tests read.
        printer = ad.getRemoteDevice(PrinterLinkTest.ADDR);
        shadowOf(printer).setName("MPT-II");
        shadowOf(printer).setBondState(BluetoothDevice.BOND_BONDED);
        // Only this device is paired; the other printer in the first test arrives through a
        // discovery broadcast.
        shadowOf(ad).setBondedDevices(Collections.singleton(printer));
    }

    /** What the printer receives, read as it arrives (the socket's pipe holds little). */
    static ByteArrayOutputStream receive(BluetoothSocket socket) {
        // got is shared between the reader thread and assertJob, and both sides lock on it.
        final ByteArrayOutputStream got = new ByteArrayOutputStream();
        final InputStream in = shadowOf(socket).getOutputStreamSink();
        // The loop ends when read returns -1 or 0 at end of stream, or silently on an IOException
        // when the pipe closes.
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try { for (int n; (n = in.read(b)) > 0; ) synchronized (got) { got.write(b, 0, n); } }
            catch (IOException ignored) { }
        });
        // A daemon thread, so a reader still blocked on an open pipe does not keep the test JVM
        // alive.
        t.setDaemon(true);
        t.start();
        return got;
    }

    static void assertJob(ByteArrayOutputStream got, boolean cut) throws InterruptedException {
        App.waitFor(() -> App.roots().size() == 1);                 // the busy dialog is gone
        // Gives the reader thread time to copy the last bytes after the dialog has gone.
        Thread.sleep(200);
        byte[] b;
        synchronized (got) { b = got.toByteArray(); }
        // Every job must open with ESC @, the printer reset.
        assertEquals(0x1B, b[0]);
        assertEquals('@', b[1]);
        // Bytes 9 and 10 hold the raster row width in bytes, low byte first; 384 dots / 8 = 48, so
        // the high byte is 0.
        assertEquals(48, b[9] & 0xFF);                         // 384 dots on 58 mm paper
        // The cut command GS V sits four bytes from the end, and it must be present exactly when
        // cut is expected.
        assertEquals(cut, b[b.length - 4] == 0x1D && b[b.length - 3] == 'V');
    }

    @Test
    public void printerIsChosenFromPairedAndFoundDevicesWithPaperAndDensity() {
        MainActivity a = StartTest.start();
        a.openMenu();
        App.click(App.s(R.string.menu_gym_settings));
        App.click(App.s(R.string.printer));
        assertTrue(a.top() instanceof PrinterScreen);
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Thermal-80");
        // Simulates discovery by broadcasting ACTION_FOUND, so the list shows a found device next
        // to the paired one.
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        App.idle();
        assertTrue(App.shows("MPT-II"));
        assertTrue(App.shows("Thermal-80"));
        App.click("MPT-II");
        // Tapping a paired device stores its address and the "classic" link kind.
        assertEquals(PrinterLinkTest.ADDR, PrintCfg.addr(db));
        assertEquals("classic", PrintCfg.kind(db));
        App.click(App.s(R.string.paper_width));
        App.click(App.s(R.string.paper_fmt, 80));
        // 80 mm paper gives 576 dots, which is 72 bytes a row.
        assertEquals(576, PrintCfg.dots(db));
        App.click(App.s(R.string.print_density));
        App.click(App.s(R.string.dens_darker));
        assertEquals(3, PrintCfg.density(db));
        App.click(App.s(R.string.forget_printer));
        assertFalse(PrintCfg.hasPrinter(db));
    }

    @Test
    public void cardPrintsAndAFailureOffersAnotherPrinter() throws Exception {
        Models.Member m = TestDb.member(db, "Ali", 5);
        // The saved address "gone" is not a valid Bluetooth address, which PrinterLinkTest shows
        // makes the link fail with err_no_printer.
        PrintCfg.save(db, "gone", "Old printer", "classic");
        ByteArrayOutputStream got = receive(PrinterLinkTest.printerSocket());
        MainActivity a = StartTest.start();
        App.click(App.s(R.string.nav_members));
        App.click("Ali");
        App.clickIcon("ic_more");
        App.click(App.s(R.string.print_card));
        // Waits instead of asserting at once, because the failure dialog only appears after the
        // print attempt.
        App.waitFor(() -> App.shows(App.s(R.string.print_failed)));
        assertTrue(App.shows(App.s(R.string.err_no_printer)));
        assertTrue(App.shows(App.s(R.string.retry)));
        App.click(App.s(R.string.choose_other_printer));
        App.click("MPT-II");
        // Choosing the paired printer from the failure dialog prints again, and the card is
        // recorded as printed for this member.
        App.waitFor(() -> Printing.wasPrinted(db, m.id));
        // A cut is expected because print_cut is left unset in this test.
        assertJob(got, true);
    }

    @Test
    public void testPageIsSentFromThePrinterScreen() throws Exception {
        PrintCfg.save(db, PrinterLinkTest.ADDR, "MPT-II", "classic");
        // With print_cut off, the test page must end without GS V.
        db.putBool("print_cut", false);
        ByteArrayOutputStream got = receive(PrinterLinkTest.printerSocket());
        MainActivity a = StartTest.start();
        a.openMenu();
        App.click(App.s(R.string.menu_gym_settings));
        App.click(App.s(R.string.printer));
        App.click(App.s(R.string.test_print));
        assertJob(got, false);
    }
}
