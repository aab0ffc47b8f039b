/*
 * Runs the app's start against the stub server and prints what the login screen shows. The welcome
 * screen runs for two simulated seconds. LoginActivity is then built from the intent the welcome
 * screen started, and its visible texts and field hints are printed, along with those of any
 * dialog still showing. The server is stopped in finally, even when building a screen throws.
 */
package example;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brarario.android_notarization.activity.LoginActivity;
import com.brarario.android_notarization.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as the host runs it: CrashApplication, then the launcher WelcomeActivity, whose
 * 2 s lead to LoginActivity. Prints what the login screen shows. README: how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        StubServer.start();
        try {
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent next = shadowOf(welcome).getNextStartedActivity();
            // Building login from the started intent passes along any extras the welcome screen
            // set.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            System.out.println("Screen: " + login.getClass().getSimpleName() + " (" + login.getTitle() + ")");
            print(login.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // There may be no dialog at all, or only one already dismissed, and then only the
            // screen is printed.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog on top:");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            StubServer.stop();
        }
    }

    /**
     * Walks the view tree depth-first. An invisible view returns at once, so none of its children
     * are printed either. EditText is checked before TextView because it is one; it is printed by
     * its hint, and other text views only when their text is non-empty.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            System.out.println("  field: " + ((EditText) view).getHint());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
