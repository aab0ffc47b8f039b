package com.brarario.android_notarization;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarario.android_notarization.util.CrashApplication;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the server stand-in, waiting for answers, reading what screens and dialogs show. */
public final class TestSupport {

    public static final String CLERK = "13800138000";
    public static final String CLERK_PASSWORD = "abc12345";

    private TestSupport() {
    }

    /** Starts the notary server stand-in (once per run) with its seed state. */
    public static void freshServer() {
        StubServer.start();
        StubServer.reset();
    }

    /** Runs the main looper (where loopj and handlers deliver) until the condition holds, 20 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** All visible texts under a view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of the latest dialog if it is showing, else "". */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** Waits for a showing dialog whose texts contain the given text. */
    public static void waitForDialog(String text) {
        waitFor(() -> dialogText().contains(text));
    }

    /** Clicks the button of the latest dialog that shows the given text. */
    public static void clickDialogButton(String text) {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the shown view under root that shows the given text. */
    public static void clickText(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            fail("nothing shows " + text);
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the action with System.exit caught (it would end the test run) and expects exit(0). */
    public static void expectExit(Runnable action) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            fail("no exit");
        } catch (RuntimeException e) {
            assertEquals("exit 0", ExceptionUtils.getRootCause(e).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Waits for the screen to start another and returns that Intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The bundle LoginActivity hands on after the seed clerk's password login on this device, as
     * the screens after it receive it (the session is issued by the server stand-in).
     */
    public static Bundle clerkBundle() {
        String[] session = StubServer.signIn(CLERK, CrashApplication.transactionNo);
        Bundle bundle = new Bundle();
        bundle.putString("loginid", CLERK);
        bundle.putString("guid", session[0]);
        bundle.putString("token", session[1]);
        for (String fun : new String[]{"fun_rp", "fun_lllegal", "fun_img", "fun_black", "fun_addblack", "fun_bankno", "fun_mobile"}) {
            bundle.putString(fun, "1");
        }
        bundle.putString("app_func_authority", "1|2|3|4|6|8");
        return bundle;
    }

    public static Intent intent(Class<?> screen, Bundle extras) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
