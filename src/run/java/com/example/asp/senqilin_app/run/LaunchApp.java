package com.example.asp.senqilin_app.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Not a test: the app's start under Robolectric, run by {@link RunApp}. It opens the launcher activity, prints its
 * screen, then runs the steps (system property run.steps) one by one:
 * {@code id=text} types into the view with that id (a Spinner selects the item with that text), {@code id} clicks it,
 * {@code id#N} clicks the N-th view with that id (1 = first), {@code pick=yyyy-MM-dd} sets the open date picker and
 * presses its OK button, {@code photo=PATH} hands a picture file back to a screen that asked for one, {@code -} reads
 * more steps from standard input, one a line (e.g. the SMS code that the backend stand-in prints).
 * After each step it waits for the app's requests, follows the activities that were started (and hands results back
 * to the one that asked for them), then prints the screen on top.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUrlOverride.class)
public class LaunchApp {
    /** An activity on the back stack, with the request code it was started for (-1: none). */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    /** A request without a component (picking a picture), waiting for a photo= step. */
    private ShadowActivity.IntentForResult pendingPick;
    private Activity pendingPicker;
    private int toastsShown;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, -1);
        settle();
        print("start");
        for (String step : System.getProperty("run.steps", "").split("\u0000")) {
            if (step.equals("-")) {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line = in.readLine(); line != null; line = in.readLine()) perform(line.trim());
            } else {
                perform(step);
            }
        }
    }

    private void perform(String step) throws Exception {
        if (step.isEmpty()) return;
        System.out.println(">>> " + step);
        doStep(step);
        settle();
        print(step);
    }

    private Activity top() {
        return stack.peek().controller.get();
    }

    private void open(Intent intent, int requestCode) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().controller.pause();
        stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
    }

    /** Waits for the app's work, follows started and finished activities, until nothing changes. */
    private void settle() throws Exception {
        boolean changed = true;
        while (changed) {
            waitQuiet(Long.getLong("run.quietMs", 1000));
            changed = false;
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() == null) {
                    pendingPick = next;
                    pendingPicker = top();
                    System.out.println("(" + top().getClass().getSimpleName() + " asks for " + next.intent.getAction()
                            + " " + next.intent.getType() + ": answer with photo=PATH)");
                } else {
                    open(next.intent, next.requestCode);
                }
                changed = true;
            }
            if (top().isFinishing() && stack.size() > 1) {
                Screen done = stack.pop();
                Activity finished = done.controller.get();
                done.controller.pause().stop().destroy();
                stack.peek().controller.resume();
                if (done.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(finished);
                    shadowOf(top()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                changed = true;
            }
        }
    }

    /** Runs the main looper until nothing has been posted to it for QUIET ms (at most run.waitMs, 20 s). */
    public static void waitQuiet(long quiet) {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + Long.getLong("run.waitMs", 20000);
        do {
            main.idle();
            main.poll(quiet);
        } while (!main.isIdle() && System.currentTimeMillis() < deadline);
        main.idle();
    }

    private void doStep(String step) {
        int eq = step.indexOf('=');
        String name = eq < 0 ? step : step.substring(0, eq);
        String value = eq < 0 ? null : step.substring(eq + 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (name.equals("pick")) {
            String[] ymd = value.split("-");
            DatePickerDialog picker = (DatePickerDialog) dialog;
            picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return;
        }
        if (name.equals("photo")) {
            Intent data = new Intent().setData(Uri.fromFile(new File(value)));
            shadowOf(pendingPicker).receiveResult(pendingPick.intent, Activity.RESULT_OK, data);
            return;
        }
        int n = 1;
        int hash = name.indexOf('#');
        if (hash >= 0) {
            n = Integer.parseInt(name.substring(hash + 1));
            name = name.substring(0, hash);
        }
        List<View> found = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) find(dialog.getWindow().getDecorView(), name, found);
        find(layout(top()), name, found);
        if (found.size() < n) {
            System.out.println("no view " + name + (hash >= 0 ? " #" + n : ""));
            return;
        }
        View v = found.get(n - 1);
        if (value == null) {
            v.performClick();
        } else if (v instanceof Spinner) {
            Spinner spinner = (Spinner) v;
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                if (String.valueOf(spinner.getAdapter().getItem(i)).equals(value)) spinner.setSelection(i);
            }
            layout(top());
        } else {
            ((TextView) v).setText(value);
        }
    }

    private static void find(View v, String name, List<View> found) {
        if (v.getId() != View.NO_ID && v.getVisibility() == View.VISIBLE && name.equals(idName(v))) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), name, found);
        }
    }

    private static String idName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Lays the screen out on a tall window, so that lists make their rows. */
    public static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 6000);
        return root;
    }

    private void print(String when) {
        Activity activity = top();
        System.out.println("==== " + activity.getClass().getSimpleName() + " (after " + when + ") ====");
        dump(layout(activity), 1);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("  [dialog " + d.getClass().getSimpleName() + "]");
            dump(d.getWindow().getDecorView(), 2);
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String indent = "  ".repeat(depth);
        String id = v.getId() == View.NO_ID ? null : idName(v);
        String label = indent + v.getClass().getSimpleName() + (id == null ? "" : " " + id);
        if (v instanceof Spinner) {
            System.out.println(label + ": " + ((Spinner) v).getSelectedItem());
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (id != null || t.length() > 0) {
                System.out.println(label + ": " + t + (v.isSelected() ? "  [selected]" : ""));
            }
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            System.out.println(label + ": picture " + b.getWidth() + "x" + b.getHeight());
        } else if (id != null && v.isClickable()) {
            System.out.println(label + " [clickable]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
