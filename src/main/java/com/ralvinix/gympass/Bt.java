package com.ralvinix.gympass;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

/**
 * Bluetooth- und Berechtigungs-Helfer.
 *  - fordert Runtime-Berechtigungen an (BLUETOOTH_SCAN/CONNECT ab Android 12 bzw. Standort davor),
 *  - sorgt dafür, dass Bluetooth eingeschaltet ist (Enable-Dialog),
 *  - prüft vor Android 12, ob der Standort an ist.
 *
 * „ready(…)" verkettet Berechtigungen und Einschalten und ruft dann ok() bzw. fail(…)
 * mit einem lokalisierten Fehlertext auf.
 */
public final class Bt {
    private Bt() {}

    public interface Cb { void ok(); void fail(String msg); }

    /** System-Adapter oder null (Gerät ohne Bluetooth / kein BT-Feature). */
    public static BluetoothAdapter adapter() {
        // Returns null on devices without Bluetooth. Any exception is treated the same way.
        try { return BluetoothAdapter.getDefaultAdapter(); } catch (Throwable t) { return null; }
    }

    /** Laufzeit-Permissions, die für das Suchen (forScan=true) bzw. nur Verbinden benötigt werden. */
    public static String[] perms(boolean forScan) {
        if (Build.VERSION.SDK_INT >= 31) {
            return forScan
                    ? new String[]{ Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT }
                    : new String[]{ Manifest.permission.BLUETOOTH_CONNECT };
        }
        // Below API 23 there are no runtime permissions. Before API 31, plain connecting needs
        // none, so an empty array is returned.
        if (Build.VERSION.SDK_INT >= 23 && forScan)
            return new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
        return new String[0];
    }

    /** Ob der Standort (für BLE-Scan vor Android 12) aktiv ist; ab Android 12 immer true. */
    public static boolean locationOn(Context c) {
        if (Build.VERSION.SDK_INT >= 31) return true; // Android 12+: kein Standort nötig für BLE
        if (Build.VERSION.SDK_INT < 23) return true;
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager, or an exception, counts as location on, so the check
            // never blocks.
            return lm == null || lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable t) { return true; }
    }

    /** Voraussetzungen für BLE prüfen: Berechtigungen → Bluetooth einschalten. */
    public static void ready(final MainActivity a, boolean forScan, final Cb cb) {
        final BluetoothAdapter ad = adapter();
        // Fails before any permission request when there is no adapter.
        if (ad == null) { cb.fail(a.getString(R.string.err_bt_unsupported)); return; }
        a.requestPerms(perms(forScan), new MainActivity.PermCb() {
            @Override public void on(boolean granted) {
                if (!granted) { cb.fail(a.getString(R.string.err_bt_perm)); return; }
                boolean on;
                // isEnabled() can throw SecurityException without the connect permission, so that
                // case is reported as a permission failure.
                try { on = ad.isEnabled(); }
                catch (SecurityException se) { cb.fail(a.getString(R.string.err_bt_perm)); return; }
                if (on) { cb.ok(); return; }
                a.startForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), MainActivity.RC_BT_ENABLE,
                        new MainActivity.ResultCb() {
                            @Override public void on(int rc, Intent data) {
                                // The adapter state is checked again, so Bluetooth that is on
                                // counts as success even when the result code is not RESULT_OK.
                                boolean now = false;
                                try { now = ad.isEnabled(); } catch (Throwable t) {}
                                if (rc == Activity.RESULT_OK || now) cb.ok();
                                else cb.fail(a.getString(R.string.err_bt_off));
                            }
                        });
            }
        });
    }
}
