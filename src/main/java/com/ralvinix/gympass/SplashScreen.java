package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The first screen: splash art, the gym's logo and name, then setup on a fresh install or the tabs. */
public class SplashScreen extends Screen {

    private boolean posted;

    public SplashScreen() { fullBleed = true; }

    @Override protected View build() {
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(Theme.BG);
        LinearLayout col = Ui.vbox(a);
        col.setGravity(Gravity.CENTER);
        String logo = db().get("gym_logo", "");
        if (logo.length() > 0) col.addView(Ui.photoBox(a, logo, 96, 96, 24, Theme.SURFACE_ALT));
        TextView name = Ui.text(a, db().get("gym_name", s(R.string.app_name)), Ui.TS_PAGE, 0xFFFFFFFF, true);
        name.setGravity(Gravity.CENTER);
        col.addView(name, Ui.lpt(a, -2, -2, 16));
        TextView tag = Ui.text(a, s(R.string.splash_tag), Ui.TS_BODY, 0xCCFFFFFF, false);
        tag.setGravity(Gravity.CENTER);
        col.addView(tag, Ui.lpt(a, -2, -2, 8));
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        Art.backdrop(root, "art_splash_bg", 0x80000000);
        return root;
    }

    @Override public void onShow() {
        // onShow runs again after a theme change; the move on is posted once.
        if (posted) return;
        posted = true;
        a.handler.postDelayed(new Runnable() {
            public void run() {
                if (a.top() != SplashScreen.this) return;
                a.replaceAll(db().getBool("setup_done", false) ? new TabsScreen() : new SetupScreen(true));
            }
        }, 1000);
    }
}
