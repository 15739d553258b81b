/*
 * Opens a classic Bluetooth link to the shadow device, writes a job and reads it back from the
 * socket's sink. It also checks that an address Bluetooth cannot parse is refused when the link is
 * created. printerSocket and ADDR are shared with JobsPrintTest.
 */
package com.ralvinix.gympass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.util.UUID;

/** A classic link writes the job to the printer's socket; a bad address has no printer. */
@RunWith(RobolectricTestRunner.class)
public class PrinterLinkTest {

    /**
     * A well-formed address, so getRemoteDevice accepts it.
     */
    static final String ADDR = "00:11:22:33:44:55";

    /** The socket Robolectric's device hands out, as the printer would read it. */
    static BluetoothSocket printerSocket() throws Exception {
        // BLUETOOTH_CONNECT is granted before the socket is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void classicLinkSendsTheJobByteForByte() throws Exception {
        BluetoothSocket socket = printerSocket();
        // A blank raster 48 bytes (384 dots) wide and 8 rows high, with the cut on.
        byte[] job = EscPos.job(new byte[48 * 8], 48, 8, 4, true);
        PrinterLink link = PrinterLink.create(RuntimeEnvironment.getApplication(), ADDR, "classic");
        link.open();
        link.write(job);
        byte[] got = new byte[job.length];
        // readFully blocks until exactly job.length bytes have arrived, so a short write hangs or
        // fails rather than passing.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(got);
        link.close();
        assertArrayEquals(job, got);
    }

    @Test
    public void invalidAddressHasNoPrinter() {
        try {
            PrinterLink.create(RuntimeEnvironment.getApplication(), "not-an-address", "classic");
            // An AssertionError is not a PrintEx, so it escapes the catch and fails the test if
            // create accepted the address.
            throw new AssertionError("created");
        } catch (PrinterLink.PrintEx e) {
            assertEquals(R.string.err_no_printer, e.res);
        }
    }
}
