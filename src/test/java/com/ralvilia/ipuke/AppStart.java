/*
 * Drives the app screen by screen from a script in the steps system property. Each step is split
 * into a verb and an argument, run against the activity on top of a stack of Robolectric
 * controllers, and followed by a settle and a call to follow. follow pushes the activities the app
 * started and pops the ones that finished, so the stack tracks the app's back stack. Views are
 * found by visible text or resource id, in the showing dialog if there is one, else in the top
 * activity's window.
 */
package com.ralvilia.ipuke;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvilia.ipuke.deckSetup.DeckSetupActivity2;
import com.ralvilia.ipuke.structure.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: IPukeApplication, then the launcher activity, under Robolectric (its host),
 * with the store and the decks server stand-ins up. Run it with
 * mvn -q test -Dtest=AppStart -Dsteps="shot start; tap Next; ..." (README lists the steps).
 * Each step's screen texts are printed; "shot NAME" writes target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
    /**
     * The top is the screen now shown; the launcher activity at the bottom is never popped by
     * follow.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Host.up();
        // The word offline anywhere in the script takes the decks server down before the launcher
        // starts, and the loop below skips it as a step.
        if (System.getProperty("steps", "").contains("offline")) {
            Host.down();
        }
        stack.push(Robolectric.buildActivity(DeckSetupActivity2.class).setup());
        Host.settle(1500);
        for (String step : System.getProperty("steps", "shot start").split(";")) {
            step = step.trim();
            if (step.isEmpty() || step.equals("offline")) {
                continue;
            }
            System.out.println("> " + step);
            // The first space splits the verb from the argument: 'drag list 0 -300 400' gives the
            // verb drag and the argument 'list 0 -300 400', and a bare 'back' gets an empty
            // argument.
            run(step.split(" ", 2)[0], step.contains(" ") ? step.split(" ", 2)[1].trim() : "");
            Host.settle(800);
            follow();
        }
        Host.down();
    }

    private void run(String verb, String arg) throws Exception {
        Activity a = stack.peek().get();
        switch (verb) {
            case "shot": shot(arg); break;
            case "tap": tap(arg); break;
            // An empty name matches every view of the type, so this fills the first visible
            // EditText in the top window.
            case "type": ((EditText) find(top(), "", EditText.class, 1)).setText(arg); break;
            case "back": if (dialog() != null) dialog().onBackPressed(); else a.onBackPressed(); break;
            case "close": if (dialog() != null) dialog().dismiss(); break;
            case "pay": Host.store.pay(arg); break;
            // Delivers the purchase the store holds for the given SKU to the top activity as an OK
            // result, as if the store screen had returned it.
            case "store": shadowOf(a).callOnActivityResult(889, Activity.RESULT_OK, Host.store.purchaseResult(arg)); break;
            case "drag": drag(arg.split(" ")); break;
            case "wait": Host.settle(Long.parseLong(arg)); break;
            case "restart": restart(); break;
            default: throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /** Starts the activities the current one started, and drops the ones that finished. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(stack.peek().get()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue; // the store's purchase screen: the "store" step answers it
            }
            try {
                Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The current screen is paused and stopped before the new one is set up, in the
                // order the system uses.
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(c, next).setup());
                Host.settle(800);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Each finished activity is torn down and the one below it is restarted and resumed. The
        // size check keeps the bottom controller, whose activity is left as it is even if it is
        // finishing.
        while (stack.size() > 1 && stack.peek().get().isFinishing()) {
            stack.pop().pause().stop().destroy();
            stack.peek().restart().resume();
        }
    }

    /** The app is stopped and its process ends; it starts again on the same screen. */
    private void restart() {
        ActivityController<? extends Activity> c = stack.pop();
        Bundle state = new Bundle();
        // State is saved before destroy, as the system does before it ends the process.
        c.pause().saveInstanceState(state).stop().destroy();
        while (!stack.isEmpty()) {
            stack.pop().destroy();
        }
        GameManager.testShallowClear();
        // Only the top screen comes back, from the same class, intent and saved state; the
        // activities that were below it are destroyed and not rebuilt.
        stack.push(Robolectric.buildActivity(c.get().getClass(), c.get().getIntent()).setup(state));
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so a dialog only counts while it is
        // showing.
        return d != null && d.isShowing() ? d : null;
    }

    private View top() {
        return dialog() != null ? dialog().getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
    }

    /** "text" or "id" or "text#2" (the second match) in the top window. */
    private void tap(String what) {
        int n = 1;
        // 'Next#2' gives n = 2 and what = 'Next'; a name without a trailing #number keeps n = 1.
        if (what.matches(".*#\\d+")) {
            n = Integer.parseInt(what.substring(what.lastIndexOf('#') + 1));
            what = what.substring(0, what.lastIndexOf('#'));
        }
        View v = find(top(), what, View.class, n);
        // A matched label may sit inside a clickable row, so the click goes to the nearest
        // clickable ancestor. If there is none, the root view gets the click.
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private View find(View root, String what, Class<?> type, int n) {
        List<View> found = new ArrayList<>();
        collect(root, what, type, found);
        if (found.size() < n) {
            throw new IllegalArgumentException("no view '" + what + "' #" + n);
        }
        // n counts from 1 in depth-first order, with parents before their children.
        return found.get(n - 1);
    }

    private void collect(View v, String what, Class<?> type, List<View> found) {
        // Invisible and gone views are never matched, and neither are any of their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        // Text matching ignores case and surrounding spaces, so 'next' finds a button showing '
        // NEXT '.
        boolean text = v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(what);
        if (type.isInstance(v) && (what.isEmpty() || text || id.equals(what))) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), what, type, found);
            }
        }
    }

    /** "id dx dy millis": a finger put on the view's centre, moved by dx, dy and lifted. */
    private void drag(String[] a) {
        View v = find(top(), a[0], View.class, 1);
        float dx = Float.parseFloat(a[1]), dy = Float.parseFloat(a[2]);
        long ms = Long.parseLong(a[3]), t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves split the path and the time evenly. For 'list 0 -300 500' the finger is
            // at y offsets -60, -120 … -300 at 100, 200 … 500 ms.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 5, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private void shot(String name) throws Exception {
        View root = top();
        System.out.println("[" + (dialog() != null ? "dialog over " : "") + stack.peek().get().getClass().getSimpleName() + "]");
        print(root, "  ");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // The activity window is always drawn; a showing dialog goes into its own file rather than
        // over it.
        write(stack.peek().get().getWindow().getDecorView(), new File(dir, name + ".png"));
        if (dialog() != null) {
            write(root, new File(dir, name + "-dialog.png"));
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
            System.out.println(indent + id + ((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }

    private void write(View v, File file) throws Exception {
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // still gives a 1 by 1 image.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + file);
    }
}
