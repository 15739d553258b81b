package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * The side menu over the screens' host: a scrim and a panel at the start edge listing every
 * destination. Closed, it passes every touch on; a drag from the start edge opens it where the
 * screen allows.
 */
public class SideMenu extends FrameLayout {

    private final MainActivity a;
    private final View scrim;
    private final ScrollView panel;
    private boolean open, edgeEnabled, dragging;
    private float downX;

    public SideMenu(MainActivity a) {
        super(a);
        this.a = a;
        scrim = new View(a);
        scrim.setBackgroundColor(0x99000000);
        scrim.setVisibility(GONE);
        scrim.setOnClickListener(new OnClickListener() { public void onClick(View v) { close(); } });
        addView(scrim, new LayoutParams(-1, -1));
        panel = new ScrollView(a);
        panel.setVerticalScrollBarEnabled(false);
        panel.setVisibility(GONE);
        panel.setClickable(true);
        addView(panel, new LayoutParams(Ui.dp(a, 300), -1, Gravity.START));
    }

    public boolean isOpen() { return open; }

    public void setEdgeEnabled(boolean on) { edgeEnabled = on; }

    public void open() {
        fill();
        open = true;
        scrim.setVisibility(VISIBLE);
        panel.setVisibility(VISIBLE);
        scrim.setAlpha(0f);
        scrim.animate().alpha(1f).setDuration(200).start();
        panel.setTranslationX(hiddenX());
        panel.animate().translationX(0f).setDuration(200).start();
    }

    public void close() {
        if (!open) return;
        open = false;
        scrim.animate().alpha(0f).setDuration(200).start();
        panel.animate().translationX(hiddenX()).setDuration(200).withEndAction(new Runnable() {
            public void run() { if (!open) hide(); }
        }).start();
    }

    public void closeNow() {
        open = false;
        scrim.animate().cancel();
        panel.animate().cancel();
        hide();
    }

    private void hide() {
        scrim.setVisibility(GONE);
        panel.setVisibility(GONE);
    }

    /** Off screen past the start edge, which is the right one in right-to-left layouts. */
    private float hiddenX() {
        float w = Ui.dp(a, 300);
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? w : -w;
    }

    private void fill() {
        LinearLayout l = Ui.vbox(a);
        l.setBackgroundColor(Theme.SURFACE);
        l.setPadding(Ui.dp(a, 12), Ui.dp(a, 24), Ui.dp(a, 12), Ui.dp(a, 24));
        LinearLayout head = Ui.hbox(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        String gym = a.db.get("gym_name", a.getString(R.string.app_name));
        head.addView(Ui.avatar(a, a.db.get("gym_logo", ""), gym, 48));
        head.addView(Ui.text(a, gym, Ui.TS_TITLE, Theme.TEXT, true), Ui.lpm(a, -2, -2, 12, 0, 0, 0));
        l.addView(head);
        group(l, R.string.menu_group_daily,
                MainActivity.D_HOME, "ic_home", R.string.nav_home,
                MainActivity.D_SCAN, "ic_scan", R.string.nav_scan,
                MainActivity.D_MEMBERS, "ic_group", R.string.nav_members,
                MainActivity.D_GUESTS, "ic_person_add", R.string.guests,
                MainActivity.D_EXPIRING, "ic_event", R.string.menu_expiring,
                MainActivity.D_LOG, "ic_list", R.string.nav_log);
        group(l, R.string.menu_group_manage,
                MainActivity.D_PLANS, "ic_card", R.string.nav_plans,
                MainActivity.D_STATS, "ic_chart", R.string.stats);
        group(l, R.string.menu_group_settings,
                MainActivity.D_GYM, "ic_settings", R.string.menu_gym_settings,
                MainActivity.D_APP, "ic_palette", R.string.menu_app_settings);
        group(l, R.string.menu_group_help,
                MainActivity.D_HELP, "ic_help", R.string.help_title,
                MainActivity.D_SUPPORT, "ic_chat", R.string.help_support_title);
        panel.removeAllViews();
        panel.addView(l, new LayoutParams(-1, -2));
    }

    /** A header, then rows of (destination, icon, label) triples. */
    private void group(LinearLayout l, int title, Object... rows) {
        l.addView(Ui.section(a, a.getString(title)), Ui.lpt(a, -1, -2, 24));
        int cur = a.currentDest();
        for (int i = 0; i < rows.length; i += 3) {
            final int dest = (Integer) rows[i];
            LinearLayout row = Ui.settingRow(a, (String) rows[i + 1], a.getString((Integer) rows[i + 2]), null,
                    new OnClickListener() { public void onClick(View v) { a.menuGo(dest); } });
            if (dest == cur) row.setBackground(Theme.fill(Theme.alpha(Theme.ACCENT, 0x26), Ui.dp(a, 12)));
            l.addView(row, Ui.lpt(a, -1, -2, 4));
        }
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (open || !edgeEnabled) return false;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        float fromStart = rtl ? getWidth() - e.getX() : e.getX();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = fromStart;
                dragging = fromStart < Ui.dp(a, 20);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragging && fromStart - downX > Ui.dp(a, 24)) {
                    dragging = false;
                    a.openMenu();
                    return true;
                }
                return false;
            default:
                dragging = false;
                return false;
        }
    }
}
