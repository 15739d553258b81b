/*
 * Serves as the base for every screen the activity hosts. It holds the activity reference a and
 * the built view, and subclasses supply build plus any lifecycle, back, key, result, colour or
 * menu hooks they need; the defaults do nothing. The helper methods read strings and the database
 * through a, so a must be set before they are used.
 */
package com.ralvinix.gympass;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

public abstract class Screen {

    public MainActivity a;
    public View view;
    public int builtVer = -1;
    public boolean fullBleed = false;

    protected abstract View build();

    public void refresh() { }

    public void onShow() { }

    public void onHide() { }

    public void onAppResume() { }

    /** hardware back; return true if consumed */
    public boolean onBack() { return false; }

    /**
     * Returning true means the screen consumed the key; the default leaves every key unconsumed.
     */
    public boolean onKey(KeyEvent event) { return false; }

    public void onResult(int requestCode, int result, Intent data) { }

    public int barColor() { return Theme.BG; }

    public int navColor() { return Theme.BG; }

    public boolean menuAllowed() { return false; }

    public int destId() { return -1; }

    /* convenience */
    protected Context c() { return a; }
    protected String s(int id) { return a.getString(id); }
    protected String s(int id, Object... args) { return a.getString(id, args); }
    protected Db db() { return a.db; }
}
