/*
 * Runs an in-app barcode scanner on the back camera: build lays out a full-screen preview with a
 * top bar, a hint and a hidden permission/error panel, and the show, resume and surface callbacks
 * all lead into ensureCamera, which either asks for the camera permission or calls startCamera.
 * startCamera creates a dedicated worker thread whose looper carries every Camera call (open,
 * periodic focus, torch, reorientation, release), while views are changed only through a.handler
 * on the main thread. Each preview frame reaches onFrame, which throttles decoding, needs two
 * matching reads and then hands the code to ScanScreen.runCheck. The volatile flags want and
 * active are shared by both threads and gate each of these steps.
 */
package com.ralvinix.gympass;

import android.Manifest;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

//الكاميرا الداخلية لكود البار. تعمل على خيط خلفي (HandlerThread)، والواجهة تُحدَّث على الخيط الرئيسي فقط.
public class CameraScanScreen extends Screen implements SurfaceHolder.Callback {
    private PreviewView previewView;
    private FrameLayout flashBtn;
    private ImageView flashIcon;
    private LinearLayout panel, panelMain, panelBack;
    private TextView panelTitle, panelMsg;

    private Camera camera;
    private Handler workHandler;
    private HandlerThread handlerThread;
    private boolean surfaceReady = false;
    private boolean asked = false;   //طلبنا الإذن مرة على الأقل
    private boolean permanent = false;//الإذن "دائم" (رفض مع إظهار عدم السؤال مجدداً)
    private boolean torch = false, torchSupported = false;
    /**
     * Set by startCamera and cleared by stopCamera or a failed open; worker tasks check it so a
     * stop requested mid-setup is honoured.
     */
    private volatile boolean want = false;        //هل المطلوب تشغيلها الآن
    private volatile boolean active = false;      //على الشاشة وتقرأ
    /**
     * Preview size picked in openCam; the decoders read frames with these dimensions and the
     * preview aspect is derived from them.
     */
    private int frameW, frameH;
    /**
     * Uptime of the last decode attempt, used by onFrame to space attempts at least 90 ms apart.
     */
    private long lastDecode = 0;

    private final Code128Reader reader = new Code128Reader();
    private final ZxingScan zxingScanner = new ZxingScan();
    /**
     * lastResult, lastResultTs and hits confirm a code only when the same text is read twice
     * within 1500 ms.
     */
    private String lastResult = "";
    /**
     * doneCode and doneTs hold the last accepted code so the same code is not handed on again
     * within 3000 ms.
     */
    private String doneCode = "";
    private long lastResultTs = 0, doneTs = 0;
    private int hits = 0;

    public CameraScanScreen() { fullBleed = true; }

    @Override public int barColor() { return 0xff000000; }
    @Override public int navColor() { return 0xff000000; }

    @Override protected View build() {
        // A fresh SurfaceView is built here, so readiness must wait for its surfaceCreated
        // callback.
        surfaceReady = false;
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xff000000);

        previewView = new PreviewView(a);
        previewView.getHolder().addCallback(this);
        root.addView(previewView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        root.addView(new ScanOverlay(a), new FrameLayout.LayoutParams(-1, -1));

        // شريط أعلى: رجوع، عنوان، مصباح
        LinearLayout top = Ui.hbox(a);
        top.setPaddingRelative(Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8));
        top.addView(Ui.iconButton(a, Lang.rtl() ? "ic_arrow_forward" : "ic_arrow_back", 0xffffffff,
                new View.OnClickListener() { public void onClick(View v) { a.pop(); } }));
        top.addView(Ui.text(a, s(R.string.camera_scan), 24, 0xffffffff, true), Ui.lpw(-2));
        flashBtn = Ui.iconButton(a, "ic_flash", 0xffffffff, new View.OnClickListener() {
            public void onClick(View v) { toggleTorch(); }
        });
        // The icon view is taken as the button's first child so updateFlashIcon can recolour it
        // later.
        flashIcon = (ImageView) flashBtn.getChildAt(0);
        // Stays hidden until openCam finds that the camera supports torch mode.
        flashBtn.setVisibility(View.GONE);
        top.addView(flashBtn);
        root.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        TextView hint = Ui.text(a, s(R.string.cam_hint), 14, 0xffffffff, true);
        hint.setGravity(Gravity.CENTER);
        hint.setBackground(Theme.fill(0x99000000, Ui.dp(a, 16)));
        hint.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 8));
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hintLp.bottomMargin = Ui.dp(a, 48);
        root.addView(hint, hintLp);

        //لوحة الإذن/العطل تظهر فوق الكاميرا
        panel = Ui.vbox(a);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(Theme.BG);
        panel.setPadding(Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24), Ui.dp(a, 24));
        // Being clickable makes the panel consume touches instead of passing them to the preview
        // underneath.
        panel.setClickable(true);
        View ic = Icons.image(a, "ic_camera", Theme.TEXT_DIM, 64);
        panel.addView(ic, Ui.lpt(a, -2, -2, 96));
        panelTitle = Ui.text(a, "", 16, Theme.TEXT, true); panelTitle.setGravity(Gravity.CENTER);
        panel.addView(panelTitle, Ui.lpt(a, -1, -2, 16));
        panelMsg = Ui.text(a, "", 14, Theme.TEXT_DIM, false);
        panelMsg.setGravity(Gravity.CENTER);
        panel.addView(panelMsg, Ui.lpt(a, -1, -2, 8));
        panelMain = Ui.button(a, null, s(R.string.allow), Ui.BTN_PRIMARY,
                new View.OnClickListener() { public void onClick(View v) { onPanelMain(); } });
        panel.addView(panelMain, Ui.lpt(a, -1, -2, 24));
        panelBack = Ui.button(a, "ic_keyboard", s(R.string.back_to_reader), Ui.BTN_SECONDARY,
                new View.OnClickListener() { public void onClick(View v) { a.pop(); } });
        panel.addView(panelBack, Ui.lpt(a, -1, -2, 8));
        panel.setVisibility(View.GONE);
        root.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    @Override public void onShow() {
        // A partial read from an earlier visit must not count toward the two-read confirmation;
        // doneCode is kept, so the same code shown again within 3 s is still ignored.
        active = true;
        lastResult = "";
        hits = 0;
        ensureCamera();
    }

    @Override public void onHide() { active = false; stopCamera(); }

    @Override public void onAppResume() {
        // Only the screen on top of the stack restarts the camera when the app comes back.
        if (a.top() == this) { active = true; ensureCamera(); }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (a.top() == this) { active = true; ensureCamera(); }
    }

    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
        // workHandler is copied because the main thread may null it in stopCamera; if no thread is
        // running the change is ignored.
        final Handler wh = workHandler;
        if (wh != null) wh.post(new Runnable() { public void run() { reapply(); } });
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; stopCamera(); }

    //نطلب الإذن مرة واحدة، وبعدها نعرض اللوحة
    private void ensureCamera() {
        if (!a.has(Manifest.permission.CAMERA)) {
            if (!asked) {
                asked = true;
                a.requestPerms(new String[]{ Manifest.permission.CAMERA }, new MainActivity.PermCb() {
                    public void on(boolean ok) {
                        if (ok) { ensureCamera(); }
                        else {
                            // After a denial, a false rationale result means the system will not
                            // show the dialog again, so the panel button switches to opening the
                            // app settings page.
                            permanent = !a.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                            showPanel(s(R.string.cam_perm_title), s(R.string.cam_perm_msg),
                                    permanent ? s(R.string.open_settings) : s(R.string.allow));
                        }
                    }
                });
            } else {
                // سبق الطلب: نعرض اللوحة دون طلب جديد
                permanent = !a.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                showPanel(s(R.string.cam_perm_title), s(R.string.cam_perm_msg),
                        permanent ? s(R.string.open_settings) : s(R.string.allow));
            }
            return;
        }
        // Permission is held, so any panel left from an earlier denial or error is hidden.
        panel.setVisibility(View.GONE);
        startCamera();
    }

    private void onPanelMain() {
        if (!a.has(Manifest.permission.CAMERA)) {
            // With permission still missing, a permanent denial opens the app details settings,
            // otherwise asked is cleared so ensureCamera asks again; if permission was granted
            // meanwhile, for example in settings, the panel hides and the camera starts.
            if (permanent) {
                try {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + a.getPackageName()));
                    a.startActivity(i);
                } catch (Throwable ignore) {}
            } else { asked = false; ensureCamera(); }
        } else { panel.setVisibility(View.GONE); startCamera(); }
    }

    private void showPanel(String title, String msg, String btn) {
        panelTitle.setText(title);
        panelMsg.setText(msg);
        Ui.setLabel(panelMain, btn);
        panel.setVisibility(View.VISIBLE);
    }

    private void startCamera() {
        // onShow, onAppResume and surfaceCreated can all call in; want stays true while a worker
        // thread exists, so at most one thread and one open are started.
        if (!surfaceReady || want || !a.has(Manifest.permission.CAMERA)) return;
        want = true;
        handlerThread = new HandlerThread("cam-scan");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        final SurfaceHolder holder = previewView.getHolder();
        workHandler.post(new Runnable() { public void run() { openCam(holder); } });
    }

    private void stopCamera() {
        if (!want && workHandler == null) return;
        want = false;
        final Handler wh = workHandler;
        workHandler = null;
        handlerThread = null;//الخيط يتوقف بعد أن ينهي مهمة الغلق
        // Release runs on the worker looper, after any queued openCam or focus task, and then
        // quits that looper so the thread ends.
        if (wh != null) wh.post(new Runnable() {
            public void run() {
                if (camera != null) {
                    try { camera.setPreviewCallbackWithBuffer(null); camera.stopPreview(); } catch (Throwable ignore) {}
                    try { camera.release(); } catch (Throwable ignore) {}
                    camera = null;
                }
                Looper lp = Looper.myLooper();
                if (lp != null) lp.quit();
            }
        });
        // The camera is being released, so the torch state and icon go back to off.
        torch = false;
        updateFlashIcon();
    }

    //زاوية المعاينة حسب دوران الشاشة
    private int displayDegrees(Camera.CameraInfo info) {
        int rot = a.getWindowManager().getDefaultDisplay().getRotation();
        int deg = 0;
        if (rot == Surface.ROTATION_90) deg = 90;
        else if (rot == Surface.ROTATION_180) deg = 180;
        else if (rot == Surface.ROTATION_270) deg = 270;
        // Example: a sensor orientation of 90 with the display at ROTATION_0 gives (90 - 0 + 360)
        // % 360 = 90; at ROTATION_90 it gives 0.
        return (info.orientation - deg + 360) % 360;
    }

    @SuppressWarnings("deprecation")
    private void openCam(SurfaceHolder holder) {
        // stopCamera may have cleared want between the post in startCamera and this task running.
        if (!want) return;
        Camera cam = null;
        try {
            int camId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            int n = Camera.getNumberOfCameras();
            for (int i = 0; i < n; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { camId = i; break; }
            }
            // With no back-facing camera the first camera is used; with zero cameras the error
            // panel is shown.
            if (camId < 0 && n > 0) { Camera.getCameraInfo(0, info); camId = 0; }
            if (camId < 0) throw new RuntimeException("no camera");
            cam = Camera.open(camId);
            Camera.Parameters p = cam.getParameters();
            //مقاس قريب من نسبة الشاشة ومن نحو 0.9 ميغابكسل، بعرض 640 على الأقل
            DisplayMetrics dm = a.getResources().getDisplayMetrics();
            float scrAr = (float) Math.max(dm.widthPixels, dm.heightPixels)
                    / Math.min(dm.widthPixels, dm.heightPixels);
            Camera.Size best = null; double bestScore = 1e9;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                if (s.width < 640) continue;
                // Example on a 2340x1080 screen (ratio 2.167): 1280x720 scores 0.389*10 + 0 = 3.89
                // and 1920x1080 scores 3.89 + 1.25 = 5.14, so 1280x720 wins.
                double sc = Math.abs((double) s.width / s.height - scrAr) * 10
                        + Math.abs((double) s.width * s.height - 960.0 * 960.0) / (960.0 * 960.0);
                if (sc < bestScore) { bestScore = sc; best = s; }
            }
            // If no size is at least 640 wide, the camera's current preview size is kept.
            if (best == null) best = p.getPreviewSize();
            p.setPreviewSize(best.width, best.height);
            p.setPreviewFormat(ImageFormat.NV21);
            boolean autofocus = false;
            List<String> fm = p.getSupportedFocusModes();
            if (fm != null) {
                //إن لم يتوفر التركيز المستمر نطلب التركيز دورياً
                if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                else if (fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                else if (fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) { p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO); autofocus = true; }
            }
            cam.setParameters(p);
            cam.setDisplayOrientation(displayDegrees(info));
            cam.setPreviewDisplay(holder);
            frameW = best.width;
            frameH = best.height;
            // NV21 uses 12 bits per pixel, so 1280x720 needs 1280*720*12/8 = 1,382,400 bytes per
            // buffer.
            int fsize = frameW * frameH * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            //مخزنان للإطارات يُعاد استخدامهما بعد كل إطار
            cam.addCallbackBuffer(new byte[fsize]);
            cam.addCallbackBuffer(new byte[fsize]);
            cam.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] data, Camera cameraRef) { onFrame(data, cameraRef); }
            });
            // If stopCamera ran during setup, camera is still null, so its queued release task
            // would skip this instance; it is released here instead.
            if (!want) { cam.release(); return; }
            cam.startPreview();
            // camera is assigned only once the preview runs, so focus, torch and reapply tasks see
            // null until then.
            camera = cam;
            if (autofocus) scheduleFocus();

            // With the preview rotated 90 or 270 degrees the frames appear sideways, so the aspect
            // is inverted: 1280x720 gives 720/1280 = 0.5625.
            final boolean portrait = displayDegrees(info) % 180 == 90;
            List<String> fl = cam.getParameters().getSupportedFlashModes();
            final boolean tsup = fl != null && fl.contains(Camera.Parameters.FLASH_MODE_TORCH);
            final int fw = frameW, fh = frameH;
            // View and torch-support updates are posted to the main thread.
            a.handler.post(new Runnable() { public void run() {
                previewView.setAspect(portrait ? (float) fh / fw : (float) fw / fh);
                torchSupported = tsup;
                flashBtn.setVisibility(tsup ? View.VISIBLE : View.GONE);
            }});
        } catch (Throwable e) {
            // cam is null if open itself failed, so only an opened instance is released.
            if (cam != null) try { cam.release(); } catch (Throwable ignore) {}
            camera = null;
            // Clearing want lets the retry button call startCamera again, which starts a new
            // thread, so this one's looper is quit. Clearing permanent keeps the panel button from
            // opening settings.
            want = false;
            Looper.myLooper().quit();
            a.handler.post(new Runnable() { public void run() {
                showPanel(s(R.string.cam_error), s(R.string.cam_error_sub), s(R.string.retry));
                permanent = false;
            }});
        }
    }

    /**
     * Every 2000 ms on the worker, triggers a focus and reschedules itself while a camera is open
     * and want is set; it ends once stopCamera clears want or nulls the handler.
     */
    private void scheduleFocus() {
        final Handler wh = workHandler;
        if (wh == null) return;
        wh.postDelayed(new Runnable() { public void run() {
            if (camera != null && want) {
                try { camera.autoFocus(null); } catch (Throwable ignore) {}
                scheduleFocus();
            }
        }}, 2000);
    }

    /**
     * On a surface change, restarts the preview with the current display rotation and surface; the
     * frame size and buffers stay as chosen in openCam.
     */
    private void reapply() {
        if (camera == null || !want) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Scans for the back camera's info to compute the orientation.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
            }
            camera.stopPreview();
            camera.setDisplayOrientation(displayDegrees(info));
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
            final boolean portrait = displayDegrees(info) % 180 == 90;
            a.handler.post(new Runnable() { public void run() {
                previewView.setAspect(portrait ? (float) frameH / frameW : (float) frameW / frameH);
            }});
        } catch (Throwable ignore) {}
    }

    //مسار الإطار (خيط الكاميرا): تخفيف ثم ZXing ثم قارئ Code128
    private void onFrame(byte[] data, Camera cam) {
        String res = null;
        long now = SystemClock.uptimeMillis();
        // While active is false (a code is being handled or the screen is hidden) frames skip
        // decoding but their buffers are still returned.
        if (active && want && now - lastDecode >= 90) {//~11 محاولة/ثانية كحد أقصى
            lastDecode = now;
            try {
                // ZXing is tried first and the Code128 reader only when it finds nothing; any
                // decoder exception is dropped so one bad frame does not stop scanning.
                res = zxingScanner.decode(data, frameW, frameH);
                if (res == null) res = reader.decode(data, frameW, frameH);
            } catch (Throwable ignore) {}
        }
        // Only two buffers exist, and frames arrive only into queued buffers, so each one is given
        // back on every frame, decoded or not.
        try { cam.addCallbackBuffer(data); } catch (Throwable ignore) {}
        if (res == null) return;
        // Example: a read at t=0 sets hits to 1, the same text at t=400 raises it to 2 and passes;
        // a different text or a gap of 1500 ms or more starts again at 1.
        if (res.equals(lastResult) && now - lastResultTs < 1500) hits++; else hits = 1;
        lastResult = res;
        lastResultTs = now;
        if (hits < 2) return;//قراءتان متتاليتان تقضيان على القراءات الوهمية
        // The code accepted in the last 3000 ms is ignored so a card held still is not checked
        // twice.
        if (res.equals(doneCode) && now - doneTs < 3000) return;
        hits = 0;
        doneCode = res;
        doneTs = now;
        active = false;//نتوقف عن المسح حتى تنتهي الشاشة من هذا الكود
        final String code = res;
        // The check runs only if this screen is still on top; otherwise scanning is re-enabled.
        a.handler.post(new Runnable() { public void run() {
            if (a.top() == CameraScanScreen.this) ScanScreen.runCheck(a, code);
            else active = true;//غادر المستخدم سريعاً
        }});
    }

    private void toggleTorch() {
        // The new state is computed here but applied on the worker; torch changes only if
        // setParameters succeeds, and the icon is refreshed either way.
        final boolean on = !torch;
        final Handler wh = workHandler;
        if (wh == null || !torchSupported) return;
        wh.post(new Runnable() { public void run() {
            if (camera == null) return;
            try {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                torch = on;
            } catch (Throwable ignore) {}
            a.handler.post(new Runnable() { public void run() { updateFlashIcon(); }});
        }});
    }

    private void updateFlashIcon() {
        // The icon is drawn in a highlight colour while the torch is on and white otherwise.
        if (flashIcon != null) flashIcon.setImageDrawable(Icons.get(a, "ic_flash",
                torch ? 0xffffc53d : 0xffffffff, 24));
    }
}
