/*
 * Starts the app's launcher activity under Robolectric against the test server and reports the
 * screen it ends on. Given -Dstart.user=email:password, it first registers that user and two other
 * accounts and stores the user as logged in. It then follows started activities for 50 rounds,
 * calling deliver with AppConfig.token each round. At the end it prints the visible texts of the
 * final screen and saves a PNG of it to target/screen.png.
 */
package com.miderix.vmates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the stand-in server on loopback, then the launcher activity in
 * Robolectric. -Dstart.user=email:password stores that user first (creating it on the server), as a
 * returning user. Prints the screen that shows and saves a picture of it under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        // Splits at the first colon, so the password may itself contain colons: "u:p:q" gives
        // email "u" and password "p:q". A value without a colon skips sign-up entirely.
        if (user.contains(":")) {
            String email = user.substring(0, user.indexOf(':'));
            String password = user.substring(user.indexOf(':') + 1);
            signUp("Me", email, password, "Male", MY_TOKEN);
            signUp("Asha", "asha@example.com", "secret", "Female", "token-asha");
            signUp("Ravi", "ravi@example.com", "secret", "Male", "token-ravi");
            storeUser(email, password);
        }
        Activity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // Each round replaces activity with whatever the current one started; fifty rounds with
        // 100 ms sleeps give the flow at least five seconds to settle.
        for (int i = 0; i < 50; i++) {
            waitFor(() -> true);
            deliver(AppConfig.token);
            Thread.sleep(100);
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                // Builds the started class by name from the intent; the unchecked cast expects it
                // to be an Activity.
                activity = Robolectric.buildActivity(
                        (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
                        .setup().get();
            }
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        // Width and height are floored at 1 because createBitmap rejects a zero size, which a view
        // that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath());
    }

    /**
     * Depth-first walk that appends non-empty texts in child order into out; a view that is not
     * VISIBLE is skipped along with its whole subtree.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
