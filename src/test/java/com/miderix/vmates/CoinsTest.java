/*
 * Robolectric tests of the coin balance screen and the package purchase flow, with each outcome
 * checked in three places: the static User fields, the server through api, and the local
 * transaction history through DBHandler. logIn registers an account and sets User as a login
 * would. choose opens PackagesActivity for one package type, waits for its list and taps the first
 * entry, which starts checkout. The tests then call onPaymentSuccess or onPaymentError on the
 * activity directly to play out the payment result. resetUser runs after each test because User
 * state and the country preference outlive a single test.
 */
package com.miderix.vmates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.miderix.vmates.Class.Transaction;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Custom.GridViewExpantableHieghtWithoutScroll;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.Utility;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The coin balance and buying packages, with the payment itself left unanswered. */
public class CoinsTest extends AppTestBase {

    /**
     * Runs after every test because User fields are static and one test switches the country to
     * IN; without it the next test would start with this test's id, coins or featured flag.
     */
    @After
    public void resetUser() {
        User.logout();
        // The id is cleared here as well as by logout, so the next logIn always sets it afresh.
        User.userId = "";
        Utility.setCountryPreference("US");
    }

    /**
     * Builds a new handler on the application context for each call; every check of the
     * transaction history goes through one of these.
     */
    private DBHandler db() {
        return new DBHandler(RuntimeEnvironment.getApplication());
    }

    /** Signs me up on the server and sets the app's User as a login leaves it. */
    private void logIn() throws Exception {
        User.userId = signUp("Me", "me@example.com", "secret", "Male", MY_TOKEN);
        User.name = "Me";
        User.email = "me@example.com";
        User.country = "India";
        // Coins and featured start at zero so later assertions can expect exact values, such as
        // 200 coins after a video call package or featured 1 after VIP.
        User.coins = 0;
        User.featured = 0;
    }

    /** Opens the packages of a type and taps the first; returns the screen with checkout open. */
    private PackagesActivity choose(String type) {
        // The "type" extra picks which list of packages the screen loads; these tests use the
        // coins, video call and VIP types.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackagesActivity.class).putExtra("type", type);
        PackagesActivity activity = Robolectric.buildActivity(PackagesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The packages arrive asynchronously, so a click before the adapter has rows would hit an
        // empty list.
        waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        return activity;
    }

    @Test
    public void myCoinsShowsBalanceAndHistoryAndBuysCoins() {
        // The balance is set on User directly; the screen renders it as "42 Coins", and the grid
        // shows the one credit row seeded below.
        User.coins = 42;
        db().addToTransactionHistory(AppConfig.CREDIT, AppConfig.PACKAGE_COINS, "100", "Purchased 100 coins");
        MyCoinsActivity activity = Robolectric.buildActivity(MyCoinsActivity.class).setup().get();
        assertEquals("42 Coins", ((TextView) activity.findViewById(R.id.textViewCoins)).getText().toString());
        GridViewExpantableHieghtWithoutScroll grid = activity.findViewById(R.id.gridView);
        assertEquals(1, grid.getAdapter().getCount());

        activity.findViewById(R.id.fabAddCoins).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppConfig.PACKAGE_COINS, next.getStringExtra("type"));
    }

    @Test
    public void choosingAPackageOpensCheckoutInMyCurrencyAndStaysUnpaid() throws Exception {
        logIn();
        // Set before choose so the first row's price is formatted for India, which the assertion
        // below expects as 79 in the Indian currency.
        Utility.setCountryPreference("IN");
        PackagesActivity activity = choose(AppConfig.PACKAGE_COINS);
        ListView list = activity.findViewById(R.id.listView);
        assertEquals("Buy at \u20b979", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textViewPrice)).getText().toString());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("com.razorpay.CheckoutActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // While checkout is open the list stays disabled and nothing has been credited yet: User,
        // the server balance and the local history are all still empty.
        assertFalse(list.isEnabled());
        assertEquals(0, User.coins);
        assertEquals(0, api.myCoins(User.userId, "t").execute().body().getCoins());
        assertTrue(db().getTransactionHistory().isEmpty());
    }

    @Test
    public void paidCoinsFollowTheServerAndAreCredited() throws Exception {
        logIn();
        PackagesActivity activity = choose(AppConfig.PACKAGE_VIDEO_CALL);
        activity.onPaymentSuccess("pay_test");
        // Crediting goes through the server, so the test waits until User.coins reaches the 200
        // coins of the first video call package and then checks that the server agrees.
        waitFor(() -> User.coins == 200);
        assertEquals(200, api.myCoins(User.userId, "t").execute().body().getCoins());
        assertEquals(0, User.featured);
        Transaction row = db().getTransactionHistory().get(0);
        assertEquals(AppConfig.CREDIT, row.transactionType);
        assertEquals("Purchased 200 coins", row.description);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.order_success), shadowOf(dialog).getMessage().toString());
        // The success dialog's OK button finishes the screen; idling the main looper lets that
        // finish run before isFinishing is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidVipMakesMeFeatured() throws Exception {
        logIn();
        PackagesActivity activity = choose(AppConfig.PACKAGE_VIP);
        activity.onPaymentSuccess("pay_test");
        // A VIP package sets featured rather than coins, both on the server and in User, and its
        // history row reads as a 7-day VIP package.
        waitFor(() -> User.featured == 1);
        assertEquals(1, api.myPackage(User.userId, "t").execute().body().getFeatured());
        assertEquals(0, User.coins);
        assertEquals("VIP package for 7 days", db().getTransactionHistory().get(0).description);
    }

    @Test
    public void failedPaymentChangesNothingAndOffersRetry() throws Exception {
        logIn();
        PackagesActivity activity = choose(AppConfig.PACKAGE_COINS);
        // Error code 0 with a message: the screen shows it after a "Warning: " prefix and
        // re-enables the list so that another package can be tried.
        activity.onPaymentError(0, "Payment cancelled");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((ListView) activity.findViewById(R.id.listView)).isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning: Payment cancelled", shadowOf(dialog).getMessage().toString());
        assertEquals(0, User.coins);
        assertEquals(0, api.myCoins(User.userId, "t").execute().body().getCoins());
        assertTrue(db().getTransactionHistory().isEmpty());
    }
}
