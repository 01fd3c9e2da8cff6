/*
 * Lists the purchasable packages of one type and sells a chosen one through the Razorpay checkout,
 * then records the order on the server and in the local transaction history. onCreate reads the
 * type extra, loads an interstitial ad and fetches the list with getPackages. That method fills
 * packageList in place for the adapter or shows an error panel with a retry button. Tapping a row
 * copies that package into the purchase fields and calls startPayment, and the checkout reports
 * back through the PaymentResultListener methods, where a success leads to addOrder. The progress
 * dialog opened in startPayment stays up until the payment fails or addOrder gets its reply.
 */
package com.miderix.vmates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.miderix.vmates.Adapter.PackageAdapter;
import com.miderix.vmates.Class.Package;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.Packages;
import com.miderix.vmates.Retrofit.ResponseBodyOrder;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PackagesActivity extends AppCompatActivity implements PaymentResultListener {

    private ListView listView;
    private LinearLayout linearLayoutError;
    private ImageView imageViewError;
    private TextView textViewError;
    private Button buttonRetry;

    private ArrayList<Package> packageList;
    private PackageAdapter packageAdapter;

    private Dialog dialog;
    private ApiInterface apiService;
    private DBHandler dbHandler;

    /**
     * Set only once the ad has loaded and null on failure or before loading; onBackPressed shows
     * it only when set.
     */
    private InterstitialAd interstitialAd;

    /**
     * Package type from the launching intent, passed to the adapter, the package request and the
     * order; null when the extra is missing.
     */
    private String type;

    /**
     * Purchase state for the row last tapped, filled in onItemClick and read later by
     * startPayment, a retry and addOrder, which all run after the checkout returns.
     */
    private String REFERENCE_ID = "";
    private String PACKAGE_ID = "";
    private String PACKAGE_TITLE = "";
    private String PACKAGE_COINS = "";
    private String PACKAGE_DAYS = "";
    /**
     * Starts as the app default but is replaced by the tapped package's own currency.
     */
    private String CURRENCY_CODE = AppConfig.CURRENCY_CODE;
    /**
     * Package price in major units; startPayment multiplies it by 100 for the checkout, while
     * addOrder sends it unscaled.
     */
    private float TOTAL = 0;

    /**
     * Formats the purchase time inside REFERENCE_ID, using the pattern from AppConfig.
     */
    private SimpleDateFormat timeStampDateFormat = new SimpleDateFormat(AppConfig.TIMESTAMP_FORMAT);

    //--------------------------------------------------onCreate----------------------------------------------------------------------------------------//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packages);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Missing extras throw here; the exception is swallowed, so type stays null.
        try {
            type = getIntent().getExtras().getString("type");
        } catch (Exception e) {
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads asynchronously and the callbacks only set or clear interstitialAd, so an ad
        // appears on leaving only if loading has finished by then.
        InterstitialAd.load(this, getString(R.string.admob_interstitial_ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });

        apiService = ApiClient.getClient().create(ApiInterface.class);
        dbHandler = new DBHandler(this);

        listView = findViewById(R.id.listView);
        linearLayoutError = findViewById(R.id.linearLayoutError);
        imageViewError = findViewById(R.id.imageViewError);
        textViewError = findViewById(R.id.textViewError);
        buttonRetry = findViewById(R.id.buttonRetry);

        packageList = new ArrayList<>();
        packageAdapter = new PackageAdapter(this, packageList, type);
        listView.setAdapter(packageAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabling the list blocks a second purchase while the checkout is open; only
                // onPaymentError enables it again.
                listView.setEnabled(false);
                Package item = packageList.get(position);

                CURRENCY_CODE = item.currencyCode;
                PACKAGE_ID = item.packageId;
                PACKAGE_TITLE = item.title;
                PACKAGE_COINS = item.coins;
                PACKAGE_DAYS = item.days;
                // Float.valueOf throws NumberFormatException if the price text is not numeric.
                TOTAL = Float.valueOf(item.price);
                // Reference joined by '#': userId 42 and package 7 give "42#7#" followed by the
                // formatted time; it labels the checkout and is later sent as refId.
                REFERENCE_ID = User.userId + "#" + PACKAGE_ID + "#" + timeStampDateFormat.format(Calendar.getInstance().getTime());

                startPayment();
            }
        });

        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPackages();
            }
        });

        getPackages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only the up arrow acts, and it goes through
        // onBackPressed so the ad logic still runs.
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The interstitial is shown as this screen finishes.
        if (interstitialAd != null)
            interstitialAd.show(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void getPackages() {
        if (ConnectionDetector.isOnline(this)) {
            showProgressDialog();

            // Requested in the app's default currency for the current type, with a fresh
            // timestamp.
            Call<Packages> call = apiService.getPackages(AppConfig.CURRENCY_CODE, type, AppConfig.timeStamp());
            call.enqueue(new Callback<Packages>() {
                @Override
                public void onResponse(Call<Packages> call, Response<Packages> response) {
                    if (response.isSuccessful()) {
                        hideProgressDialog();
                        // Rows are appended to the same packageList the adapter holds, so
                        // notifyDataSetChanged redraws them without a new adapter.
                        ArrayList<Packages.Items> datas = response.body().getItems();

                        for (int i = 0; i < datas.size(); i++) {
                            Package item = new Package();

                            item.packageId = datas.get(i).getPackageId();
                            item.title = datas.get(i).getTitle();
                            item.description = datas.get(i).getDescription();
                            item.currencyCode = datas.get(i).getCurrencyCode();
                            item.price = datas.get(i).getPrice();
                            item.days = datas.get(i).getDays();
                            item.coins = datas.get(i).getCoins();

                            packageList.add(item);
                        }

                        packageAdapter.notifyDataSetChanged();

                        // An empty list from a successful call shows the generic error panel,
                        // whose retry button calls getPackages again.
                        if (packageList.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            linearLayoutError.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.GONE);
                            linearLayoutError.setVisibility(View.VISIBLE);
                            imageViewError.setImageResource(R.drawable.ic_error);
                            textViewError.setText(getString(R.string.alert_somthing_went_wrong));
                        }
                    } else {
                        // Non-2xx replies and network failures each get their own icon and message
                        // in the error panel, and the list is hidden in both cases.
                        hideProgressDialog();
                        listView.setVisibility(View.GONE);
                        linearLayoutError.setVisibility(View.VISIBLE);
                        imageViewError.setImageResource(R.drawable.ic_server_error);
                        textViewError.setText(getString(R.string.alert_server_maintenance));
                    }
                }

                @Override
                public void onFailure(Call<Packages> call, Throwable t) {
                    hideProgressDialog();
                    listView.setVisibility(View.GONE);
                    linearLayoutError.setVisibility(View.VISIBLE);
                    imageViewError.setImageResource(R.drawable.ic_network_error);
                    textViewError.setText(getString(R.string.alert_internet_not_avialable));
                }
            });
        } else {
            // Being offline is detected before any request, so no progress dialog is shown on this
            // path.
            listView.setVisibility(View.GONE);
            linearLayoutError.setVisibility(View.VISIBLE);
            imageViewError.setImageResource(R.drawable.ic_network_error);
            textViewError.setText(getString(R.string.alert_internet_not_avialable));
        }
    }

    /**
     * Creates a new blocking dialog on each call and keeps it in dialog; hideProgressDialog closes
     * only the most recent one.
     */
    private void showProgressDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.layout_progress, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(layout);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        dialog.dismiss();
    }

    //--------------------------------------------------Razorpay----------------------------------------------------------------------------------------//
    private void startPayment() {
        // This dialog stays up while the checkout is open and until the payment fails or addOrder
        // gets its reply.
        showProgressDialog();
        final Activity activity = this;

        // A new Checkout is made on each attempt; alertRetry calls startPayment again with the
        // same stored purchase fields.
        final Checkout co = new Checkout();
        co.setImage(R.mipmap.ic_launcher_round);

        try {
            JSONObject options = new JSONObject();
            options.put("name", getString(R.string.app_name));
            options.put("description", "REFERENCE_ID #" + REFERENCE_ID);
            options.put("currency", CURRENCY_CODE);
            // The amount is given in the smallest currency unit, so a price of 10 becomes 1000.0.
            options.put("amount", (TOTAL * 100));
            options.put("phone", User.mobile);
            options.put("email", User.email);
            co.open(activity, options);
        } catch (Exception e) {
            // Building the options or opening the checkout failed; the user can retry the same
            // purchase or cancel.
            alertRetry(getString(R.string.alert_razorpay_error));
        }
    }

    @Override
    public void onPaymentSuccess(String s) {
        // The payment id passed in is not used; the order is recorded from the stored purchase
        // fields.
        addOrder();
    }

    @Override
    public void onPaymentError(int i, String s) {
        listView.setEnabled(true);
        hideProgressDialog();
        // The checkout's message is shown after the warning label, and retry reopens the checkout
        // for the same package.
        alertRetry(getString(R.string.warning) + ": " + s);
    }

    /**
     * Retry starts a new checkout for the package last tapped; cancel only closes the alert.
     */
    private void alertRetry(String alert) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(alert);
        builder1.setCancelable(false);

        builder1.setPositiveButton(
                getString(R.string.retry),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        startPayment();
                    }
                });

        builder1.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder1.create();
        alertDialog.show();
    }

    //--------------------------------------------------Add Order----------------------------------------------------------------------------------------//
    private void addOrder() {
        if (ConnectionDetector.isOnline(this)) {
            // Location is "city, country" when a city is known, for example "Lyon, France", and
            // otherwise the country alone.
            String location = "";
            if (User.city.length() > 0)
                location = User.city + ", " + User.country;
            else
                location = User.country;

            Map<String, RequestBody> param = new HashMap<>();
            param.put("refId", RequestBody.create(MultipartBody.FORM, REFERENCE_ID));
            param.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
            param.put("name", RequestBody.create(MultipartBody.FORM, User.name));
            param.put("email", RequestBody.create(MultipartBody.FORM, User.email));
            param.put("mobile", RequestBody.create(MultipartBody.FORM, User.mobile));
            param.put("location", RequestBody.create(MultipartBody.FORM, location));
            param.put("currencyCode", RequestBody.create(MultipartBody.FORM, CURRENCY_CODE));
            param.put("currencySymbol", RequestBody.create(MultipartBody.FORM, ""));
            // The unscaled price, for example "10.0" for a price of 10, since String.valueOf of a
            // float keeps the decimal.
            param.put("amount", RequestBody.create(MultipartBody.FORM, String.valueOf(TOTAL)));
            param.put("packageId", RequestBody.create(MultipartBody.FORM, PACKAGE_ID));
            param.put("packageTitle", RequestBody.create(MultipartBody.FORM, PACKAGE_TITLE));
            param.put("packageType", RequestBody.create(MultipartBody.FORM, type));
            param.put("coins", RequestBody.create(MultipartBody.FORM, PACKAGE_COINS));
            param.put("packageDays", RequestBody.create(MultipartBody.FORM, PACKAGE_DAYS));
            // The status is fixed to Accepted because this runs only after the checkout reported
            // success.
            param.put("status", RequestBody.create(MultipartBody.FORM, "Accepted"));

            Call<ResponseBodyOrder> call = apiService.addOrder(param);
            call.enqueue(new Callback<ResponseBodyOrder>() {
                @Override
                public void onResponse(Call<ResponseBodyOrder> call, Response<ResponseBodyOrder> response) {
                    if (response.isSuccessful()) {
                        hideProgressDialog();
                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                            // The server's updated totals replace the cached User coins and
                            // featured values.
                            User.coins = response.body().getCoins();
                            User.featured = response.body().getFeatured();

                            String desc = "";
                            // The history text depends on type: VIP records the days, such as "VIP
                            // package for 30 days", while video-call and coin packages record
                            // "Purchased 100 coins" for 100 coins; any other type leaves it empty.
                            if (type.equalsIgnoreCase(AppConfig.PACKAGE_VIP))
                                desc = "VIP package for " + PACKAGE_DAYS + " days";
                            else if (type.equalsIgnoreCase(AppConfig.PACKAGE_VIDEO_CALL))
                                desc = "Purchased " + PACKAGE_COINS + " coins";
                            else if (type.equalsIgnoreCase(AppConfig.PACKAGE_COINS))
                                desc = "Purchased " + PACKAGE_COINS + " coins";
                            // Logged locally as a credit of PACKAGE_COINS for this type, and only
                            // after the server confirms the order.
                            dbHandler.addToTransactionHistory(AppConfig.CREDIT, type, PACKAGE_COINS, desc);

                            // Passing true finishes the screen once the user taps OK.
                            alertDialog(getString(R.string.order_success), true);

                        } else
                            alertDialog(getString(R.string.alert_somthing_went_wrong), false);
                    } else {
                        hideProgressDialog();
                        alertDialog(getString(R.string.alert_server_maintenance), false);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBodyOrder> call, Throwable t) {
                    hideProgressDialog();
                    alertDialog(getString(R.string.alert_internet_not_avialable), false);
                }
            });
        } else
            alertDialog(getString(R.string.alert_internet_not_avialable), false);
    }

    /**
     * close true finishes the activity after OK; false leaves the user on the package list.
     */
    private void alertDialog(String alert, boolean close) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(alert);
        builder1.setCancelable(false);

        builder1.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (close)
                            finish();
                    }
                });

        AlertDialog alertDialog = builder1.create();
        alertDialog.show();
    }
}
