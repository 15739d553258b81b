/*
 * Runs the whole app as one activity that keeps a stack of Screen objects, shows the top one
 * inside a side-menu container, and lays a lock overlay and short toast messages over it.
 * Navigation works only once the tabs screen is the stack root: tab destinations switch tabs, and
 * every other destination is pushed directly above the tabs. Theme and system bar colors are
 * reapplied whenever the visible screen changes. Camera and gallery photos go through a single
 * pending-request slot, are imported on a background thread and handed back on the main thread.
 * Permission and activity results are routed to per-request callbacks, or else to the top screen.
 */
package com.ralvinix.gympass;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends Activity {

    /**
     * Receives the relative path returned by the photo import, always on the main thread.
     */
    public interface PhotoCb {
        void onPhoto(String relPath);
    }
    /**
     * Gets true only when every permission that was still missing is granted, or when nothing
     * needed asking.
     */
    public interface PermCb {
        void on(boolean allGranted);
    }
    /**
     * Callbacks are stored by request code and take precedence over the photo handling and the top
     * screen's onResult.
     */
    public interface ResultCb {
        void on(int resultCode, Intent data);
    }

    /* === Destinations ======================================================================== */
    public static final int D_HOME = 0;
    /**
     * Destination ids: navigate maps home, members and log to tab indices 0 to 2 and pushes a new
     * screen for every other id; currentDest compares them with Screen.destId.
     */
    public static final int D_SCAN = 1;
    public static final int D_MEMBERS = 2;
    public static final int D_GUESTS = 3;
    public static final int D_EXPIRING = 4;
    public static final int D_LOG = 5;
    public static final int D_PLANS = 6;
    public static final int D_STATS = 7;
    public static final int D_GYM = 8;
    public static final int D_APP = 9;
    public static final int D_HELP = 10;
    public static final int D_SUPPORT = 11;

    /**
     * Codes other than camera and gallery that have no registered ResultCb are passed on to the
     * top screen's onResult.
     */
    public static final int RC_CAMERA = 101;
    public static final int RC_GALLERY = 102;
    public static final int RC_SAVE_BACKUP = 111;
    public static final int RC_OPEN_BACKUP = 112;
    public static final int RC_BT_ENABLE = 110;
    /**
     * Only one permission request is tracked at a time through permCb; starting a second before
     * the first answers replaces its callback.
     */
    private static final int RC_PERM = 120;

    public Db db;
    /** Main-thread handler. */
    public final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout root;      // holds the side menu; lock view and toasts go on top
    private FrameLayout host;      // container for the current screen inside the side menu
    public SideMenu menu;
    /**
     * Stays 0 until the first onPause, so onResume skips the relock check on first launch.
     */
    private long pausedAt = 0;
    /**
     * Non-null means locked: the menu won't open, keys skip the screens and back only backgrounds
     * the app.
     */
    private View lockView;
    /**
     * The last element is the visible screen and index 0 is the root, which pop never removes.
     */
    private final ArrayList<Screen> stack = new ArrayList<>();

    /**
     * One shared slot for takePhoto and pickPhoto; a new request overwrites an earlier one, and
     * the slot is cleared when a result arrives or the launch fails.
     */
    private PhotoCb pendingCb;
    private String pendingPrefix = "p";
    private int pendingMax = 640;
    private boolean pendingPng = false;
    private PermCb permCb;
    private final SparseArray<ResultCb> resultCbs = new SparseArray<>();

    // Tabs shell; when it is the stack root, navigation goes through it
    public TabsScreen tabs;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Fonts.init(this);                  // fonts before any screen builds
        db = Db.get(this);
        Lang.init(db);                     // language + RTL applied before any view builds
        // A scheduling failure is swallowed so it cannot stop startup.
        try { Reminder.schedule(this); } catch (Throwable ignore) { }

        root = new FrameLayout(this);
        root.setLayoutDirection(Lang.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        host = new FrameLayout(this);
        menu = new SideMenu(this);
        root.addView(menu, new FrameLayout.LayoutParams(-1, -1));
        // Inserted at index 0 so the screen host comes before any view the menu already holds.
        menu.addView(host, 0, new FrameLayout.LayoutParams(-1, -1));

        // Runs before the first push; with the stack still empty, applyBars falls back to
        // Theme.BG.
        applyTheme();
        setContentView(root);
        push(new SplashScreen());

        // Checked after the splash is pushed, so the overlay is added to root above the menu.
        if (Lock.enabled(db)) showLock();
    }

    /** Whether the lock screen is currently shown. */
    public boolean isLocked() { return lockView != null; }

    /** Shows the lock screen over everything, if locking is enabled and it isn't already shown. */
    public void showLock() {
        // Stops a second overlay from being stacked on the first.
        if (lockView != null || !Lock.enabled(db)) return;
        Lock.relock();
        menu.closeNow();
        // The unlock action removes the overlay and calls onAppResume on the top screen, which
        // onResume skipped while the app was locked.
        lockView = Lock.build(this, new Runnable() {
            public void run() {
                if (lockView != null) root.removeView(lockView);
                lockView = null;
                Screen t = top();
                if (t != null) t.onAppResume();
            }
        });
        root.addView(lockView, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // elapsedRealtime keeps counting during sleep and ignores wall-clock changes, so the idle
        // time measured in onResume is reliable.
        pausedAt = SystemClock.elapsedRealtime();
    }

    public void applyTheme() {
        int accent = Theme.DEFAULT_ACCENT;
        // The accent is stored as the unsigned decimal of a 32-bit ARGB value, so the default is
        // masked with 0xFFFFFFFFL; for example 0xFF00FF00 is stored as 4278255360 and the cast
        // back to int restores it. A parse failure keeps the default.
        try { accent = (int) Long.parseLong(db.get("accent", String.valueOf(Theme.DEFAULT_ACCENT & 0xFFFFFFFFL))); } catch (Exception ignore) { }
        Theme.init(this, db.get("theme_mode", "system"), accent);
        root.setBackgroundColor(Theme.BG);
        applyBars(top());
    }

    public void themeChanged() {
        applyTheme();
        Screen t = top();
        // Direction 0 means no slide; viewOf rebuilds the view only if its builtVer no longer
        // matches Theme.version, and otherwise refreshes it.
        if (t != null) show(t, 0);
    }

    /**
     * Status and navigation bar colors follow the given screen; bar icons turn dark on light colors.
     */
    private void applyBars(Screen top) {
        Window w = getWindow();
        // Without this flag the status and navigation bar colors set below have no effect.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int s = top == null ? Theme.BG : top.barColor();
        int n = top == null ? Theme.BG : top.navColor();
        w.setStatusBarColor(s);
        w.setNavigationBarColor(n);
        View d = w.getDecorView();
        int f = d.getSystemUiVisibility();
        // The light status bar flag exists from API 23 and the light navigation bar flag from API
        // 26; otherwise the bars keep their default icons.
        if (Build.VERSION.SDK_INT >= 23) {
            if (isLight(s)) f |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; else f &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            if (isLight(n)) f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR; else f &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        d.setSystemUiVisibility(f);
    }

    /** Perceived brightness above 160. */
    private static boolean isLight(int c) {
        // Weighted luma: white scores 255 (light), pure red 76.2 (dark), mid-grey 170 (light).
        return Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114 > 160;
    }

    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // In "system" theme mode, follow the system night mode
        if ("system".equals(db.get("theme_mode", "system"))
                && (( (c.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) != Theme.dark)) {
            themeChanged();
        }
    }

    public Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void push(Screen s) {
        s.a = this;
        Screen cur = top();
        // The covered screen keeps its view, so a later pop can refresh it instead of building it
        // again.
        if (cur != null) cur.onHide();
        stack.add(s);
        show(s, 1);
    }

    public void pop() {
        // The root is never popped; back at the root finishes the activity instead.
        if (stack.size() <= 1) return;
        Screen s = stack.remove(stack.size() - 1);
        s.onHide();
        s.view = null;
        show(top(), -1);
    }

    public void replaceAll(Screen s) {
        Screen cur = top();
        // Only the top screen gets onHide, because screens below it were hidden when they were
        // covered.
        if (cur != null) cur.onHide();
        stack.clear();
        menu.closeNow();
        s.a = this;
        stack.add(s);
        show(s, 0);
    }

    // ── side menu ───────────────────────────────────────────────────────────────
    public void openMenu()  { if (lockView == null) menu.open(); }
    public void closeMenu() { menu.close(); }

    /** Destination id of the top screen, or -1 when there is none. */
    public int currentDest() {
        Screen t = top();
        return t == null ? -1 : t.destId();
    }

    public void menuGo(int dest) {
        menu.close();
        navigate(dest);
    }

    // ── Tabs ──────────────────────────────────────────────────────────────────────

    /** Pops everything above the root screen; returns whether anything was removed. */
    private boolean trimToRoot() {
        boolean trimmed = false;
        while (stack.size() > 1) {
            Screen s = stack.remove(stack.size() - 1);
            s.onHide();
            s.view = null;
            trimmed = true;
        }
        return trimmed;
    }

    /** Whether the tabs screen is the root of the stack. */
    private boolean hasShell() {
        // Until the tabs screen is the root (for example while the splash is shown), navigate does
        // nothing.
        return tabs != null && !stack.isEmpty() && stack.get(0) == tabs;
    }

    private void goTab(int idx) {
        if (!hasShell()) return;
        Screen t = top();
        // Already on that tab with nothing above it.
        if (t == tabs && tabs.current() == idx) return;
        // If screens were popped, the tab is set and the tabs screen is shown with a backward
        // slide; otherwise the tab change is left to the tabs screen.
        if (trimToRoot()) { tabs.setCurrent(idx); show(tabs, -1); }
        else tabs.select(idx, false);
    }

    /** Pushes the screen directly on top of the tabs shell. */
    private void goPush(Screen s) {
        if (!hasShell()) return;
        // Pushed destinations always sit directly above the tabs, so the stack is at most two deep
        // after any navigation.
        trimToRoot();
        push(s);
    }

    public void navigate(int dest) {
        if (!hasShell()) return;       // no shell — no-op
        // For example, choosing Scan while the scan screen is on top does not push a second one.
        if (dest == currentDest()) return;   // already there
        switch (dest) {
            case D_HOME:    goTab(0); break;
            case D_SCAN:    goPush(new ScanScreen()); break;
            case D_MEMBERS: goTab(1); break;
            case D_GUESTS:  goPush(new GuestsScreen()); break;
            case D_EXPIRING:
                // The expiring screen opens only once Lock.guard runs the action for the
                // "pin_remind" key.
                Lock.guard(this, "pin_remind", new Runnable() { public void run() { goPush(new ExpiringScreen()); } });
                break;
            case D_LOG:     goTab(2); break;
            case D_PLANS:   goPush(new PlansScreen()); break;
            case D_STATS:   goPush(new StatsScreen()); break;
            case D_GYM:     goPush(new GymSettingsScreen()); break;
            case D_APP:     goPush(new AppSettingsScreen()); break;
            case D_HELP:    goPush(new HelpScreen(false)); break;
            case D_SUPPORT: goPush(new HelpScreen(true)); break;
            default:        break;
        }
    }

    /** Rebuilds the top screen's view. */
    public void refreshTop() {
        Screen t = top();
        if (t == null) return;
        // Clearing the view makes viewOf build it again instead of refreshing it.
        t.view = null;
        show(t, 0);
    }

    /** Replaces the top screen with the given one. */
    public void replaceTop(Screen s) {
        // On an empty stack this only adds the new screen.
        if (!stack.isEmpty()) { Screen old = stack.remove(stack.size() - 1); old.onHide(); old.view = null; }
        s.a = this;
        stack.add(s);
        show(s, 1);
    }

    /** Builds the screen's view, or refreshes it when it was built for the current theme version. */
    public View viewOf(Screen s) {
        s.a = this;
        if (s.view == null || s.builtVer != Theme.version) {
            s.view = s.build();
            s.builtVer = Theme.version;
        } else {
            s.refresh();
        }
        return s.view;
    }

    private void show(Screen screen, int dir) {
        View v = viewOf(screen);
        host.removeAllViews();
        // A view can have only one parent; a wrapped screen's view may still sit inside the MaxW
        // built the last time it was shown.
        if (v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
        if (screen.fullBleed) {
            host.addView(v, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // width-limited container, centered horizontally
            Ui.MaxW w = new Ui.MaxW(this, 640);
            w.addView(v, new FrameLayout.LayoutParams(-1, -1));
            host.addView(w, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER_HORIZONTAL));
            // The animation below is applied to the wrapper, so the whole centered block slides.
            v = w;
        }
        applyBars(screen);
        menu.setEdgeEnabled(screen.menuAllowed());
        if (dir != 0) {
            // With dir 1 in LTR the view starts 28 dp to the right and slides in; dir -1 starts on
            // the left; RTL flips both.
            float off = Theme.dpf(this, 28) * dir * (Lang.rtl() ? -1 : 1);  // slide direction mirrored in RTL
            v.setAlpha(0f);
            v.setTranslationX(off);
            v.animate().alpha(1f).translationX(0f).setDuration(200).start();
        }
        // Called after the view is attached and the bars and menu edge are set.
        screen.onShow();
    }

    // ── back / keys ─────────────────────────────────────────────────────────────

    @Override
    public void onBackPressed() {
        // while locked, back only sends the app to the background
        if (lockView != null) {
            // The lock stays in place, and the activity is not finished.
            moveTaskToBack(true);
            return;
        }
        if (menu.isOpen()) {
            menu.close();
            return;
        }
        Screen t = top();
        // Otherwise back pops a screen, or at the root finishes the activity.
        if (t != null && t.onBack()) return;       // screen handled back itself
        if (stack.size() > 1) pop();
        else finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // While locked, key events go only to the framework and the overlay, never to screens.
        if (lockView != null) return super.dispatchKeyEvent(e);
        Screen t = top();
        if (t != null && t.onKey(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // relock after 30 s in the background
        if (lockView == null && pausedAt > 0 && Lock.enabled(db)
            && SystemClock.elapsedRealtime() - pausedAt >= Lock.GRACE_MS) {
            showLock();
        }
        Screen t = top();
        // While locked, the unlock action delivers onAppResume later instead.
        if (t != null && lockView == null) t.onAppResume();
    }

    // ── photos ──────────────────────────────────────────────────────────────────
    public void takePhoto(String prefix, int max, boolean png, final PhotoCb cb) {
        // Stored first because the camera may start only after the asynchronous permission answer.
        pendingCb = cb; pendingPrefix = prefix; pendingMax = max; pendingPng = png;
        if (Build.VERSION.SDK_INT >= 23 && !has(Manifest.permission.CAMERA)) {
            requestPerms(new String[]{ Manifest.permission.CAMERA }, new PermCb() {
                public void on(boolean granted) {
                    if (granted) launchCamera();
                    else { pendingCb = null; toast(getString(R.string.camera_perm_denied)); }
                }
            });
            return;
        }
        launchCamera();
    }

    private void launchCamera() {
        try {
            File out = PhotoProvider.fileFor(this, "cam.jpg");
            // The file name is reused for every capture; removing it first means the exists check
            // in onActivityResult cannot import a stale photo if the camera returns without
            // writing.
            if (out.exists()) out.delete();
            Uri uri = PhotoProvider.uriFor("cam.jpg");
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The grant flags plus ClipData let the camera app write to the provider URI.
            i.setClipData(ClipData.newRawUri("photo", uri));
            startActivityForResult(i, RC_CAMERA);
        } catch (Throwable t) {
            pendingCb = null;
            toast(getString(R.string.camera_unavailable));
        }
    }

    // ── permissions ─────────────────────────────────────────────────────────────
    public boolean has(String p) {
        // Below API 23, permissions are granted at install time.
        return Build.VERSION.SDK_INT < 23 || checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /** Requests the permissions not yet granted; cb gets whether all were granted. */
    public void requestPerms(String[] perms, final PermCb cb) {
        if (Build.VERSION.SDK_INT < 23) { cb.on(true); return; }
        ArrayList<String> missing = new ArrayList<>();
        for (String p : perms) if (!has(p)) missing.add(p);
        // Nothing missing: the callback runs at once, synchronously.
        if (missing.isEmpty()) { cb.on(true); return; }
        permCb = cb;
        try {
            requestPermissions(missing.toArray(new String[missing.size()]), RC_PERM);
        } catch (Throwable t) {
            permCb = null; cb.on(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] res) {
        super.onRequestPermissionsResult(requestCode, perms, res);
        if (requestCode != RC_PERM) return;
        PermCb cb = permCb; permCb = null;
        if (cb == null) return;
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean ok = res != null && res.length > 0;
        if (res != null) { for (int g : res) if (g != PackageManager.PERMISSION_GRANTED) ok = false; }
        cb.on(ok);
    }

    // ── activity results ────────────────────────────────────────────────────────
    /** Starts an activity and routes its result to cb; on failure cb gets RESULT_CANCELED. */
    public void startForResult(Intent intent, int requestCode, ResultCb cb) {
        // Registered before starting; a second registration under the same code replaces the
        // first.
        resultCbs.put(requestCode, cb);
        try {
            startActivityForResult(intent, requestCode);
        } catch (Throwable t) {
            resultCbs.remove(requestCode);
            // The callback hears of a launch failure the same way as a user cancel.
            cb.on(Activity.RESULT_CANCELED, null);
        }
    }

    public void pickPhoto(String prefix, int max, boolean png, final PhotoCb cb) {
        pendingCb = cb; pendingPrefix = prefix; pendingMax = max; pendingPng = png;
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // A chooser lets the user pick among the available gallery or file apps.
            startActivityForResult(Intent.createChooser(i, getString(R.string.pick_photo)), RC_GALLERY);
        } catch (Throwable t) { pendingCb = null; toast(getString(R.string.gallery_unavailable)); }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Registered callbacks are removed before they run, so each fires at most once.
        ResultCb rcb = resultCbs.get(requestCode);
        if (rcb != null) {
            resultCbs.remove(requestCode);
            rcb.on(resultCode, data);
            return;
        }

        if (requestCode != RC_CAMERA && requestCode != RC_GALLERY) {
            Screen t = top();
            if (t != null) t.onResult(requestCode, resultCode, data);
            return;
        }

        // photo import runs on a background thread, the callback on the main thread
        final PhotoCb cb = pendingCb;
        pendingCb = null;
        // The slot is cleared even on cancel, so a stale callback never fires later.
        if (cb == null || resultCode != RESULT_OK) return;
        final String prefix = pendingPrefix;
        final int max = pendingMax;
        final boolean png = pendingPng;
        final boolean cam = (requestCode == RC_CAMERA);
        final Uri uri = data == null ? null : data.getData();
        new Thread(new Runnable() {
            public void run() {
                String rel = null;
                if (cam) {
                    File f = PhotoProvider.fileFor(MainActivity.this, "cam.jpg");
                    if (f.exists()) rel = Photos.importFile(MainActivity.this, f, prefix, max, png);
                    // The temporary capture is deleted whether or not the import succeeded.
                    f.delete();
                } else if (uri != null) {
                    rel = Photos.importUri(MainActivity.this, uri, prefix, max, png);
                }
                final String result = rel;
                // Posted to the main thread because the toast and callbacks touch views.
                handler.post(new Runnable() {
                    public void run() {
                        if (result == null) toast(getString(R.string.photo_failed));
                        else cb.onPhoto(result);
                    }
                });
            }
        }).start();
    }

    // ── toast ───────────────────────────────────────────────────────────────────
    public void toast(String msg) {
        // Drawn as a view on root, so it appears above the menu and the lock overlay instead of
        // using the system toast.
        final TextView t = new TextView(this);
        t.setText(msg); t.setTextSize(14); t.setTextColor(0xFFFFFFFF); t.setTypeface(Fonts.bold());
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Theme.dp(this, 20), Theme.dp(this, 12), Theme.dp(this, 20), Theme.dp(this, 12));
        t.setBackground(Theme.fill(0xF2161B22, Theme.dp(this, 16)));
        t.setElevation(Theme.dp(this, 8));
        t.setAlpha(0f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = Theme.dp(this, 96);
        lp.setMarginStart(Theme.dp(this, 24)); lp.setMarginEnd(Theme.dp(this, 24));
        root.addView(t, lp);
        // Fades in and lifts 12 dp over 220 ms, stays for 1800 ms, fades out over 300 ms, then
        // removes itself; several toasts at once overlap at the same spot.
        t.animate().alpha(1f).translationY(-Theme.dp(this, 12)).setDuration(220).withEndAction(new Runnable() {
            public void run() {
                t.animate().alpha(0f).setStartDelay(1800).setDuration(300).withEndAction(new Runnable() {
                    public void run() { root.removeView(t); }
                }).start();
            }
        }).start();
    }
}
