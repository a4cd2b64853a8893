/*
 * Stand-in for the Android system that hosts the app (the host program is not rebuilt): run by
 * stubs/start.sh, it starts the app under Robolectric as Android would (the Application, then the
 * launcher MainActivity), starts each activity that the app asks for, and prints every screen it
 * shows, with the visible texts of the resumed activity and of its open dialogs, as they change.
 */
package cn.quametia.u3dbedwars.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.quametia.u3dbedwars.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class StartHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartHost.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs until nothing has changed for 5 s (at most 2 minutes). */
    @Test
    public void run() throws Exception {
        ActivityController<? extends Activity> top = Robolectric.buildActivity(MainActivity.class).setup();
        String last = "";
        long changed = System.currentTimeMillis(), end = changed + 120_000;
        // Android keeps an app running with no time limit, but this host stops once the printed
        // screen has not changed for 5 s, or after 2 minutes.
        while (System.currentTimeMillis() - changed < 5_000 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String screen = describe(top.get());
            if (!screen.equals(last)) {
                System.out.println(screen);
                last = screen;
                changed = System.currentTimeMillis();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // Android keeps a back stack, honours intent flags and launch modes, and resumes
                // the previous activity when the top one finishes. This host only pauses and stops
                // the old activity, never destroys it or returns to it, and opens each started
                // intent that names a component as the new top.
                top.pause().stop();
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                top = Robolectric.buildActivity(type, next).setup();
            }
            Thread.sleep(100);
        }
    }

    private static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        StringBuilder out = new StringBuilder("[screen] " + activity.getClass().getSimpleName() + ": " + texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (owner != activity || !dialog.isShowing() || dialog.getWindow() == null) continue;
            List<String> dialogTexts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), dialogTexts);
            out.append("\n  [dialog] ").append(dialogTexts);
        }
        return out.toString();
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) texts.add(text.toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
