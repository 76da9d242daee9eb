/*
 * What a person does with the app under Robolectric, its host here: start MainActivity with
 * Bluetooth on and its permissions given, read what a screen or dialog shows, tap what carries a
 * label, type into a field and let the main looper run. The start and the tests both use it.
 */
package lu.md.keybridge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

final class Screen {
    private Screen() {}

    /** Bluetooth on and its permissions given, as on a phone that was set up. */
    static void phone() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void wait(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    static View of(Activity activity) { return activity.getWindow().getDecorView(); }

    /** The dialog shown last, or null when none is showing. */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** Every shown text and label, one a line, in screen order. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value.length() > 0) out.append(value).append('\n');
        } else if (!(view instanceof ViewGroup) && view.getContentDescription() != null) {
            out.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The first shown view whose text or label is the given one, else the first that starts with it. */
    static View find(View view, String label) {
        View exact = find(view, label, true);
        return exact != null ? exact : find(view, label, false);
    }

    private static View find(View view, String label, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && (exact ? shown.toString().equals(label) : shown.toString().startsWith(label))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps what shows the label (or the card that holds it), then lets the app run. */
    static void tap(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("« " + label + " » is not shown:\n" + text(root));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Types into the first field shown in root. */
    static EditText type(View root, String value) {
        EditText field = field(root);
        field.setText(value);
        field.setSelection(value.length());
        return field;
    }

    static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
