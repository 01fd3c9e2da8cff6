/*
 * Robolectric tests of the profile screens: viewing and editing details, setting or removing the
 * profile picture, and adding or removing gallery photos. launch stores credentials and runs the
 * launcher so that User, the images and the contacts are filled before any screen is built.
 * pickAndCrop plays the image picker result, the cropper and the crop result back into the host
 * activity. addPhoto wraps that with the gallery's Add tile and waits for the local image count to
 * grow by one. answerPermissions answers the host's latest permission request, and onServer logs
 * in again to read what the server now holds.
 */
package com.miderix.vmates;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.miderix.vmates.Class.User;
import com.miderix.vmates.Retrofit.ResponseBodyAccountInfo;
import com.miderix.vmates.Utilities.DBHandler;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** My profile: viewing it, editing it, its picture and gallery photos. */
public class MyProfileTest extends AppTestBase {

    /** Stores me on the device and logs in from the launcher, which fills User, the images and contacts. */
    private static void launch() {
        // The launcher logs in from these stored credentials, so they must be stored before it is
        // built.
        storeUser("me@example.com", "secret");
        FullscreenActivity start = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // The launcher starting its next activity marks the end of the login that fills User, the
        // images and the contacts.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
    }

    private String signUpMe() throws Exception {
        return signUp("Me", "me@example.com", "secret", "Male", MY_TOKEN);
    }

    private ResponseBodyAccountInfo onServer() throws Exception {
        // Logging in again returns the server's current account, which the tests compare with what
        // the screens saved.
        return api.login(form("email", "me@example.com", "password", "secret", "fcmToken", MY_TOKEN)).execute().body();
    }

    private static void grantPhotoPermissions() {
        // Granting all three lets the picture and photo flows pass their permission checks without
        // stopping to ask.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // Returns null while no alert exists, so the equals checks inside waitFor can be written
        // as "literal".equals(message(...)).
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Camera icon; on MyProfileActivity also "Upload Photo" in its dialog. */
    private static void startProfilePicture(Activity host) {
        host.findViewById(R.id.imageViewCamera).performClick();
        // On the gallery the camera icon starts the picker straight away, so there is no option
        // dialog to answer there.
        if (host instanceof MyProfileActivity) {
            shadowOf(latestAlert()).clickOnItem(0);
        }
    }

    private static View galleryTile(Activity host, int position) {
        GridView grid = host.findViewById(R.id.gridViewGallery);
        // Inflates one tile from the grid's adapter; position 0 is the Add tile and later
        // positions hold the photos.
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Answers the picker with a small image file, crops it with the cropper's OK and hands the crop back. */
    private static void pickAndCrop(Activity host) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40 by 50 PNG is written so that the cropper has an image it can decode.
            Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first activity started for a result is the picker; it is answered with RESULT_OK and
        // the file's URI.
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Once the pick is received the host starts the cropper for a result, and that intent is
        // used to build the cropper.
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        // The cropper's own result code and intent are handed back to the host as the reply to its
        // crop request.
        shadowOf(host).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** The "Add" tile, then pick and crop; waits until the upload is stored. */
    private static void addPhoto(Activity host, DBHandler db) throws Exception {
        // The count is taken first so that the wait below expects exactly one more stored image.
        int before = db.getImages().size();
        galleryTile(host, 0).findViewById(R.id.imageViewAdd).performClick();
        pickAndCrop(host);
        waitFor(() -> db.getImages().size() == before + 1);
    }

    private static void answerPermissions(Activity host, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        // One result for each requested permission, all carrying the same value.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // Calls the host's callback directly with the request code it used, as if the system had
        // answered.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void homeOpensMyProfileShowingStoredDetails() throws Exception {
        String id = signUpMe();
        // A date of birth of all zeros stands for one not set; the lifestyle and hobbies go to the
        // server as JSON text.
        api.updateUser(form("userId", id, "name", "Me", "gender", "Male", "dob", "0000-00-00", "city", "Pune",
                "country", "India", "lifeStyle", "[{\"title\":\"Drinking\",\"selected\":\"Socially\"}]",
                "hobbies", "[\"Travel\",\"Music\"]")).execute();
        launch();
        // The home screen's menu item starts the profile screen, which is then built from that
        // exact intent.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_my_profile);
        Intent next = shadowOf(home).getNextStartedActivity();
        MyProfileActivity my = Robolectric.buildActivity(MyProfileActivity.class, next).setup().get();

        assertEquals("Me", text(my, R.id.textViewName));
        assertEquals("Pune", text(my, R.id.textViewCity));
        // An unset date of birth shows the same placeholder as the unset mobile.
        assertEquals("\u2014", text(my, R.id.textViewDoB));
        assertEquals("\u2014", text(my, R.id.textViewMobile));
        GridView lifeStyle = my.findViewById(R.id.gridViewLifeStyle);
        // The first lifestyle entry shows its selected value rather than its title.
        assertEquals("Socially", ((TextView) lifeStyle.getAdapter().getView(0, null, lifeStyle)
                .findViewById(R.id.textViewValue)).getText().toString());
        ViewGroup tags = my.findViewById(R.id.tagViewHobbies);
        // Hobbies are shown as tags with a "#" prefix in stored order, so the second tag is the
        // second hobby.
        assertEquals("#Music", ((TextView) tags.getChildAt(1)).getText().toString());
    }

    @Test
    public void editProfileSavesAndSendsNewDetailsToContacts() throws Exception {
        String asha = signUp("Asha", "asha@example.com", "secret", "Female", "token-asha");
        // Making the second account an interested contact gives the saved details somewhere to be
        // sent, which is checked through her token.
        api.addToContact(form("userId", signUpMe(), "friendId", asha, "interested", "1")).execute();
        launch();

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.editTextName)).setText("Me O'Neil");
        // One click on the gender switch turns the stored Male into Female.
        edit.findViewById(R.id.stickySwitchGender).performClick();
        edit.findViewById(R.id.textViewDoB).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months here count from zero, so 11 is December and the saved date becomes 25/12/1990.
        date.updateDate(1990, 11, 25);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        edit.findViewById(R.id.textViewCountry).performClick();
        // The country picker is shown as a fragment under this tag, and it may appear only after
        // the click has been handled.
        waitFor(() -> edit.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER") != null);
        ListView countries = (ListView) ((DialogFragment) edit.getSupportFragmentManager()
                .findFragmentByTag("COUNTRY_PICKER")).getView();
        countries.performItemClick(null, indexOf(countries, "France"), 0);
        edit.findViewById(R.id.countryCodePicker).performClick();
        ListView codes = latestAlert().getListView();
        // The country code list is a separate alert, and its entries carry the dialling code, as
        // in "France (+33)".
        shadowOf(latestAlert()).clickOnItem(indexOf(codes, "France (+33)"));
        ((EditText) edit.findViewById(R.id.editTextMobile)).setText("0612345678");
        ((EditText) edit.findViewById(R.id.editTextAboutMe)).setText("I'm here");
        GridView lifeStyle = edit.findViewById(R.id.gridViewLifeStyle);
        ((Spinner) lifeStyle.getChildAt(6).findViewById(R.id.spinner)).setSelection(2);
        GridView hobbies = edit.findViewById(R.id.gridViewHobbies);
        // Ticking the fourth hobby box leaves the saved hobbies as just "Travel", as the server
        // check below shows.
        hobbies.getChildAt(3).findViewById(R.id.checkBox).performClick();
        shadowOf(edit).clickMenuItem(R.id.save);
        // Saving goes through the server; the "Profile updated." alert appears only after it
        // answers.
        waitFor(() -> "Profile updated.".equals(message(latestAlert())));

        ResponseBodyAccountInfo me = onServer();
        // Fields are joined with "|" so that one assertion covers all of them, with apostrophes
        // escaped and the date in day/month/year form.
        assertEquals("Me O&apos;Neil|Female|25/12/1990|France|+33|0612345678|I&apos;m here|[\"Travel\"]",
                String.join("|", me.getName(), me.getGender(), me.getDob(), me.getCountry(), me.getCountryCode(),
                        me.getMobile(), me.getAbout(), me.getHobbies()));
        assertTrue(me.getLifeStyle().contains("{\"title\":\"Drinking\",\"selected\":\"Socially\"}"));
        // The local copy of the user gets the same date as the server.
        assertEquals("25/12/1990", new DBHandler(edit).getUserData().dob);
        List<Map<String, String>> sent = new ArrayList<>();
        // addAll returns true only once it has added something, so the wait ends when at least one
        // message for that token has arrived.
        waitFor(() -> sent.addAll(server.takeMessages("token-asha")));
        assertEquals(AppConfig.RESPONSE_USER_DETAILS, sent.get(0).get("type"));
        // The first message sent to the contact carries the user details packet with the escaped
        // new name.
        assertTrue(sent.get(0).get("packet").contains("\"name\":\"Me O&apos;Neil\""));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the success alert finishes the edit screen.
        waitFor(edit::isFinishing);

        // A fresh profile screen reads the saved values back, showing the name with a plain
        // apostrophe.
        MyProfileActivity my = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("Me O'Neil|Female|25/12/1990|France|I'm here", String.join("|", text(my, R.id.textViewName),
                text(my, R.id.textViewGender), text(my, R.id.textViewDoB), text(my, R.id.textViewCountry),
                text(my, R.id.textViewAboutMe)));
    }

    /**
     * Linear search that compares each item's toString with the given label and returns the first
     * match.
     */
    private static int indexOf(ListView list, String item) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(item)) {
                return i;
            }
        }
        // A missing label fails the test and names the item, rather than clicking position -1.
        throw new AssertionError(item + " not listed");
    }

    @Test
    public void myProfileUploadsAndRemovesProfilePicture() throws Exception {
        signUpMe();
        launch();
        grantPhotoPermissions();
        MyProfileActivity my = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        startProfilePicture(my);
        pickAndCrop(my);
        // profilePic stays empty until the upload completes; the progress dialog is then left at
        // "100%".
        waitFor(() -> User.profilePic.length() > 0);
        assertEquals("100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView)).getText().toString());
        // Server and local database hold the same picture URL as User.
        assertEquals(User.profilePic, onServer().getProfilePic());
        assertEquals(User.profilePic, new DBHandler(my).getUserData().profilePic);

        my.findViewById(R.id.imageViewCamera).performClick();
        // Item 1 of the camera dialog removes the picture; the confirmation is accepted next.
        shadowOf(latestAlert()).clickOnItem(1);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Photo removed.".equals(message(latestAlert())));
        // Removal empties the picture in User and on the server.
        assertEquals("", User.profilePic);
        assertEquals("", onServer().getProfilePic());
    }

    @Test
    public void galleryUploadsPictureThenAddsAndRemovesPhotos() throws Exception {
        signUpMe();
        launch();
        grantPhotoPermissions();
        MyGalleryActivity gallery = Robolectric.buildActivity(MyGalleryActivity.class).setup().get();
        DBHandler db = new DBHandler(gallery);
        // The gallery screen can also set the profile picture through its camera icon.
        startProfilePicture(gallery);
        pickAndCrop(gallery);
        waitFor(() -> User.profilePic.length() > 0);
        assertEquals(User.profilePic, onServer().getProfilePic());

        addPhoto(gallery, db);
        assertEquals(db.getImages().get(0), onServer().getImages().get(0).getUrl());
        // The grid counts the Add tile plus the one new photo, giving 2.
        assertEquals(2, ((GridView) gallery.findViewById(R.id.gridViewGallery)).getAdapter().getCount());

        // Tile 1 is the uploaded photo; its remove icon asks for confirmation before deleting.
        galleryTile(gallery, 1).findViewById(R.id.imageViewRemove).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Photo removed.".equals(message(latestAlert())));
        assertTrue(db.getImages().isEmpty() && onServer().getImages().isEmpty());
        // With the photo gone, only the Add tile remains.
        assertEquals(1, ((GridView) gallery.findViewById(R.id.gridViewGallery)).getAdapter().getCount());
    }

    @Test
    public void photoPermissionsAreAskedInTurnUpToTheCrop() throws Exception {
        signUpMe();
        launch();
        // A picked image that cannot be opened without the read permission.
        Uri unreadable = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "locked.png"));
        // The same permission sequence is run on the gallery screen and on the profile screen.
        for (Activity host : new Activity[]{Robolectric.buildActivity(MyGalleryActivity.class).setup().get(),
                Robolectric.buildActivity(MyProfileActivity.class).setup().get()}) {
            // With write permission denied, starting a picture makes the host ask for it.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
            startProfilePicture(host);
            answerPermissions(host, PackageManager.PERMISSION_DENIED);
            // A refusal brings an explanation alert, and its OK asks for the write permission
            // again.
            assertEquals(host.getString(R.string.alert_permission_external_storage), message(latestAlert()));
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
            // Granting write leads to a request for read next, so the permissions are asked one at
            // a time.
            answerPermissions(host, PackageManager.PERMISSION_GRANTED);
            assertEquals(READ_EXTERNAL_STORAGE, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
            answerPermissions(host, PackageManager.PERMISSION_GRANTED);
            // With read granted, the picker starts.
            ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
            shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(unreadable));
            // Answering the latest permission request as granted once more after the unreadable
            // pick lets the host go on to the cropper.
            answerPermissions(host, PackageManager.PERMISSION_GRANTED);
            Intent crop = shadowOf(host).getNextStartedActivityForResult().intent;
            assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        }
    }

    @Test
    public void refusedCancelledOrFailedPictureLeavesNextPhotoInGallery() throws Exception {
        // A picture set beforehand, so that an upload not meant as the picture goes to the gallery.
        new OkHttpClient().newCall(new Request.Builder().url(AppConfig.WEB_SERVICE_URL + "uploadImage.php")
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("userId", signUpMe())
                        .addFormDataPart("profilePic", "1").addFormDataPart("file", "me.png",
                                RequestBody.create(MediaType.parse("image/png"), new byte[]{1})).build())
                .build()).execute().close();
        launch();
        // The picture set by the raw upload above, after launch has loaded it into User; every
        // later step must leave it unchanged.
        String picture = User.profilePic;
        // Write stays granted for the whole loop, so only read and camera are refused below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        for (Activity host : new Activity[]{Robolectric.buildActivity(MyGalleryActivity.class).setup().get(),
                Robolectric.buildActivity(MyProfileActivity.class).setup().get()}) {
            DBHandler db = new DBHandler(host);
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE, CAMERA);
            startProfilePicture(host);
            answerPermissions(host, PackageManager.PERMISSION_DENIED);
            // Refusing read and camera makes the host show a toast rather than an alert.
            assertEquals(host.getString(R.string.requested_permission_not_granted), ShadowToast.getTextOfLatestToast());
            grantPhotoPermissions();
            // The next upload goes to the gallery, not the picture, after the refused attempt.
            addPhoto(host, db);

            startProfilePicture(host);
            ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
            // Cancelling the picker must not leave the next upload marked as a picture either.
            shadowOf(host).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
            addPhoto(host, db);

            // A picture whose upload fails, as with no network.
            String url = AppConfig.WEB_SERVICE_URL;
            // Port 1 on the loopback address accepts no connection, so this upload fails with the
            // uploading_failed toast.
            AppConfig.WEB_SERVICE_URL = "http://127.0.0.1:1/";
            startProfilePicture(host);
            pickAndCrop(host);
            waitFor(() -> host.getString(R.string.uploading_failed).equals(ShadowToast.getTextOfLatestToast()));
            // The URL is restored before addPhoto, otherwise that upload would fail too.
            AppConfig.WEB_SERVICE_URL = url;
            addPhoto(host, db);
        }
        assertEquals(picture, User.profilePic);
        assertEquals(picture, onServer().getProfilePic());
        // Each host adds three photos, one after each of the three cases, so the two hosts leave 6
        // images on the server.
        assertEquals(6, onServer().getImages().size());
    }
}
