/*
 * Drives the app through its launch screens under Robolectric with native graphics, so each screen
 * can be drawn to a bitmap. openTheApp moves from activation to login to main. At each step it
 * waits on the main looper until the current screen has started the next activity, then builds
 * that activity from the intent that was captured. show prints every visible text of a screen and
 * writes one PNG per screen.
 */
package com.taltator.flitrack.vts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.main.Activation;
import com.taltator.flitrack.vts.main.LoginActivity;
import com.taltator.flitrack.vts.main.MainActivity;
import com.taltator.mytrack.vts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the stand-in server, opens the app from its launcher
 * as a user does, logs in as the stand-in's user, and prints and saves each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void openTheApp() throws Exception {
        String server = StandInServer.start();
        System.out.println("Tracking server stand-in at " + server);
        // Replaces the base url that start() saved with port 1 on the loopback address;
        // ServerConfig.serverUrls, also set by start(), still holds the server's url.
        AppPreferences.getInstance(ApplicationProvider.getApplicationContext()).setBaseUrl("http://127.0.0.1:1/");

        Activity screen = Robolectric.buildActivity(Activation.class).setup().get();
        show(screen, "activation");
        // A lambda can capture only effectively final variables, so a final copy of screen is what
        // the wait reads.
        Activity launcher = screen;
        // Waits up to idleUntil's ten seconds for a started activity; peeking leaves the intent in
        // place for getNextStartedActivity to take.
        StandInServer.idleUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        screen = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        show(screen, "login");

        ((EditText) screen.findViewById(R.id.edUserName)).setText("demo");
        ((EditText) screen.findViewById(R.id.edPassword)).setText("demo123");
        // The login runs against the server started above, whose replies arrive while idleUntil
        // runs the looper.
        screen.findViewById(R.id.btnLogin).performClick();
        Activity login = screen;
        StandInServer.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the work the main screen posted during setup before its texts are printed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        show(screen, "main");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root, "   ");
        // A view that has not been laid out has zero size, and createBitmap rejects a zero width
        // or height, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target");
        // A target dir two levels above the working directory is used if it exists; otherwise the
        // file goes to target under the working directory.
        File parent = new File(new File("").getAbsoluteFile(), "../../target");
        File out = new File(parent.exists() ? parent : dir, "start-" + name + ".png");
        // The result of mkdirs is not checked, so a failure to make the directory shows up when
        // the stream fails to open.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("   screenshot: " + out.getCanonicalPath());
    }

    private static void printTexts(View view, String indent) {
        // A view that is not visible is skipped with its whole subtree, even if its children are
        // marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still print their
            // prompt; a view with neither prints nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children print with the same indent, so the output is a flat list, not a tree.
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
