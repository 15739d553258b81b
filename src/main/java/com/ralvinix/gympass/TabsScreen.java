/*
 * Hosts three tab screens in one content frame above a five-item bottom bar, where three items
 * select tabs, the center one navigates to scanning and the last opens the menu. The arrays KIND,
 * TAB_OF, ICONS and NAMES are indexed by nav position 0..4 and must stay aligned. build creates
 * the nav views that select restyles, so select needs build to have run first. cur is the state
 * everything shares: select writes it, and refresh, onAppResume, onBack and destId read it to act
 * on the active tab.
 */
package com.ralvinix.gympass;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The tab shell: content on top, a fixed bottom nav (Home · Members · [Scan] · Log · More). The center
 *  scan button is a primary FAB circle (its own button). Tabs are Screens whose views are embedded in
 *  the content area. */
public class TabsScreen extends Screen {
    private static final int K_TAB = 0, K_SCAN = 1, K_MORE = 2;
    private static final int[] KIND   = {K_TAB, K_TAB, K_SCAN, K_TAB, K_MORE};
    /**
     * Maps a nav position to an index in tabs, for example Log at position 3 gives tab 2; -1 marks
     * the scan and More items, which never reach select.
     */
    private static final int[] TAB_OF = {0, 1, -1, 2, -1};          // tab index a nav item maps to
    private static final String[] ICONS = {"ic_home", "ic_group", "ic_scan", "ic_list", "ic_menu"};

    private final Screen[] tabs = { new HomeTab(), new MembersTab(), new LogTab() };
    private static final int[] NAMES = { R.string.nav_home, R.string.nav_members, R.string.nav_scan,
                                         R.string.nav_log, R.string.nav_more };
    private int cur = 0;
    private FrameLayout content;
    /**
     * Filled only at the four non-scan positions, so index 2 stays null and every loop over these
     * arrays skips K_SCAN.
     */
    private final FrameLayout[] pill = new FrameLayout[5];
    private final ImageView[] icon = new ImageView[5];
    private final TextView[] label = new TextView[5];

    public Screen tab(int i) { return tabs[i]; }
    public int current() { return cur; }
    /** Mark which tab is current without selecting or animating it. **/
    public void setCurrent(int i) { cur = i; }

    @Override protected View build() {
        // Each tab gets the activity reference before any of them is built or shown.
        for (Screen t : tabs) t.a = a;
        LinearLayout root = Ui.vbox(a);
        content = new FrameLayout(a);
        root.addView(content, Ui.lph(-1));
        root.addView(buildNav(), Ui.lp(-1, -2));
        a.tabs = this;
        // Forced so the current tab is attached even though cur already equals i.
        select(cur, true);
        return root;
    }

    private View buildNav() {
        LinearLayout nav = new LinearLayout(a);
        nav.setBackgroundColor(Theme.SURFACE);
        nav.setPadding(Ui.dp(a,8), Ui.dp(a,8), Ui.dp(a,8), Ui.dp(a,8));
        nav.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < 5; i++) {
            if (KIND[i] == K_SCAN) {                           // center scan button = primary FAB circle
                nav.addView(scanButton(), new LinearLayout.LayoutParams(0, Ui.dp(a,56), 1));
                continue;
            }
            LinearLayout item = Ui.vbox(a);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setClickable(true);
            item.setMinimumHeight(Ui.dp(a,56));
            item.setBackground(Theme.ripple(Theme.TEXT, Ui.dp(a,16)));
            pill[i] = new FrameLayout(a);                      // selection pill behind the icon
            icon[i] = new ImageView(a);
            pill[i].addView(icon[i], new FrameLayout.LayoutParams(Ui.dp(a,24), Ui.dp(a,24), Gravity.CENTER));
            item.addView(pill[i], Ui.lp(Ui.dp(a,64), Ui.dp(a,32)));
            label[i] = Ui.text(a, s(NAMES[i]), 12, Theme.TEXT_DIM, false);
            label[i].setGravity(Gravity.CENTER);
            item.addView(label[i], Ui.lpt(a, -2, -2, 4));
            final int idx = i;
            item.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                if (KIND[idx] == K_MORE) a.openMenu();             // open the main menu from the tab bar
                else select(TAB_OF[idx], false);
            }});
            nav.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        return nav;
    }

    private View scanButton() {
        FrameLayout wrap = new FrameLayout(a);
        FrameLayout fab = new FrameLayout(a);
        int r = Ui.dp(a, 28);
        fab.setBackground(Theme.rippleOver(Theme.oval(Theme.ACCENT), Theme.ON_ACCENT, r));
        fab.setElevation(Ui.dp(a, 4));
        fab.setClickable(true);
        fab.setContentDescription(s(R.string.nav_scan));
        fab.addView(Icons.image(a, "ic_scan", Theme.ON_ACCENT, 24),
                new FrameLayout.LayoutParams(Ui.dp(a,24), Ui.dp(a,24), Gravity.CENTER));
        fab.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            a.navigate(MainActivity.D_SCAN);
        }});
        Theme.pressable(fab);
        wrap.addView(fab, new FrameLayout.LayoutParams(Ui.dp(a,56), Ui.dp(a,56), Gravity.CENTER));
        return wrap;
    }

    public void select(int i, boolean force) {
        // Returns early only when the tab is already current and shown; a forced call or an empty
        // content frame always rebuilds.
        if (i == cur && !force && content.getChildCount() > 0) return;
        cur = i;
        for (int k = 0; k < 5; k++) {
            if (KIND[k] == K_SCAN) continue;
            // More's -1 never equals a valid tab index, so only a tab item can be highlighted.
            boolean on = TAB_OF[k] == i;
            // The pill tint is 64/255 accent alpha in dark mode and 38/255 in light mode;
            // unselected pills lose their background.
            pill[k].setBackground(on ? Theme.fill(Theme.alpha(Theme.ACCENT, Theme.dark ? 64 : 38), Ui.dp(a,16)) : null);
            icon[k].setImageDrawable(Icons.get(a, ICONS[k], on ? Theme.ACCENT_TEXT : Theme.TEXT_DIM, 24));
            label[k].setTextColor(on ? Theme.ACCENT_TEXT : Theme.TEXT_DIM);
            label[k].setTypeface(on ? Fonts.bold() : Fonts.regular());
            // Only the selected pill animates, growing horizontally from 80% to full width over
            // 200 ms.
            if (on) { pill[k].setScaleX(0.8f); pill[k].animate().scaleX(1).setDuration(200).start(); }
        }
        content.removeAllViews();
        View v = a.viewOf(tabs[i]);
        // The tab's view may still belong to another parent, and Android's addView throws if a
        // child already has one, so it is detached first.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        // Starts transparent so the animation below fades it in over 200 ms.
        v.setAlpha(0f);
        content.addView(v, new FrameLayout.LayoutParams(-1, -1));
        v.animate().alpha(1f).setDuration(200).start();
        // Called after the view is attached, so the tab refreshes while it is visible.
        tabs[i].onShow();
    }

    @Override public void refresh() { select(cur, true); }      // re-show + refresh the active tab
    @Override public void onAppResume() { tabs[cur].onAppResume(); }  // route to the selected tab
    @Override public boolean onBack() {                          // back from a non-home tab returns to Home
        // Any non-Home tab consumes back by switching to Home; on Home it returns false, leaving
        // the press unhandled here.
        if (cur != 0) { select(0, false); return true; }
        return false;
    }
    @Override public boolean menuAllowed() { return true; }
    /**
     * Tab 0 maps to D_HOME, 1 to D_MEMBERS, and any other index to D_LOG.
     */
    @Override public int destId() { return cur==0 ? MainActivity.D_HOME : (cur==1 ? MainActivity.D_MEMBERS : MainActivity.D_LOG); }
    @Override public int navColor() { return Theme.SURFACE; }
}
