/*
 * Starts FullscreenActivity under Robolectric and checks the screen it opens: LoginActivity with
 * no stored user, otherwise MainActivity, which is then built from that same intent and must show
 * the other signed-up profile.
 */
package com.miderix.vmates;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app's start from its launcher activity. */
public class StartTest extends AppTestBase {

    @Test
    public void noStoredUserOpensLogin() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // The intent is read right after setup, without waitFor, and getNextStartedActivity
        // removes it from the shadow's queue.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedUserLogsInAndShowsHomeWithProfiles() throws Exception {
        signUp("Me", "me@example.com", "secret", "Male", MY_TOKEN);
        signUp("Asha", "asha@example.com", "secret", "Female", "token-asha");
        storeUser("me@example.com", "secret");
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // Peek leaves the intent queued, so the get on the next line still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Cards arrive after setup, so this waits until the swipe view holds at least one child.
        waitFor(() -> home.findViewById(R.id.swipeView) != null
                && ((android.view.ViewGroup) home.findViewById(R.id.swipeView)).getChildCount() > 0);
        // The title must show Asha, the account whose credentials were not stored, and not Me.
        assertEquals("Asha", ((android.widget.TextView) home.findViewById(R.id.textViewTitle)).getText().toString());
    }
}
