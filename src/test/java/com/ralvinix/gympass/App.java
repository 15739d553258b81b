package com.ralvinix.gympass;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the app as a user would: the windows on screen, their texts, clicks and typing. */
final class App {
    private App() {}

    static String s(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Starts the app past first-run setup. */
    static MainActivity start(Db db) {
        db.putBool("setup_done", true);
        return StartTest.start();
    }

    /** Runs the main looper until work done on a worker thread shows. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { idle(); Thread.sleep(50); }
        if (!done.getAsBoolean()) throw new AssertionError("not done in time");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Window roots, the topmost (latest dialog or popup) first. */
    static List<View> roots() {
        List<View> out = new ArrayList<>();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews())
            if (v.isShown()) out.add(0, v);
        return out;
    }

    private static void collect(View v, Class<?> type, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    static List<View> all(Class<?> type) {
        List<View> out = new ArrayList<>();
        collect(roots().get(0), type, out);
        return out;
    }

    /** The text view showing exactly s in the topmost window that has one, or null. */
    static TextView find(String s) {
        for (View root : roots()) {
            List<View> tvs = new ArrayList<>();
            collect(root, TextView.class, tvs);
            for (View v : tvs) if (s.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        return null;
    }

    static boolean shows(String s) { return find(s) != null; }

    /** Whether any text on screen contains s. */
    static boolean showsPart(String s) {
        for (View root : roots()) {
            List<View> tvs = new ArrayList<>();
            collect(root, TextView.class, tvs);
            for (View v : tvs) if (((TextView) v).getText().toString().contains(s)) return true;
        }
        return false;
    }

    /** Clicks the nearest clickable view holding the text s. */
    static void click(String s) {
        View v = find(s);
        if (v == null) throw new AssertionError("not on screen: " + s);
        click(v);
    }

    static void click(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Types a PIN on the lock screen's keypad, the last view over the screens. */
    static void unlock(String pin) {
        for (char k : pin.toCharArray()) {
            TextView key = null;
            for (View v : all(TextView.class))
                if (String.valueOf(k).equals(((TextView) v).getText().toString())) key = (TextView) v;
            click(key);
        }
    }

    /** Clicks the button showing the drawable of that name (buttons with no text). */
    static void clickIcon(String name) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "drawable", RuntimeEnvironment.getApplication().getPackageName());
        for (View v : all(ImageView.class)) {
            Drawable d = ((ImageView) v).getDrawable();
            if (d != null && shadowOf(d).getCreatedFromResId() == id) { click(v); return; }
        }
        throw new AssertionError("no icon on screen: " + name);
    }

    /** Answers the date picker on top with the given day and confirms it. */
    static void pickDate(String iso) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1,
                Integer.parseInt(iso.substring(8, 10)));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the i-th text field of the topmost window. */
    static void type(int i, String text) {
        ((EditText) all(EditText.class).get(i)).setText(text);
        idle();
    }

    static Intent started(MainActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }
}
