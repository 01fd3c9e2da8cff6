/*
 * Shows the user's profile picture and a horizontal strip of gallery images read from the local
 * database, and lets the user pick, crop and upload a new image. A tap on the camera icon goes
 * through the storage permission check, then the read/camera check, then the CropImage picker and
 * cropper; onRequestPermissionsResult resumes whichever step waited on a permission. The cropped
 * result is saved as a file under external storage and sent by AsyncTaskUploadProfilePic. The
 * shared profilePic flag is sent with the upload and read again in the response to decide whether
 * the server path becomes the profile picture or a new gallery entry.
 */
package com.miderix.vmates;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.miderix.vmates.Adapter.ImageAdapter;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class MyGalleryActivity extends AppCompatActivity {

    private Button buttonSkip, buttonContinue;
    private ImageView imageViewProfilePic, imageViewCamera, imageViewEditProfile;
    private GridView gridViewGallery;

    /**
     * Backs the grid: a fixed first entry "Add" followed by the paths stored in dbHandler;
     * updateGallery refills this same list object.
     */
    private ArrayList<String> imageList;
    private ImageAdapter imageAdapter;
    private DBHandler dbHandler;
    /**
     * Holds the picked image only while read permission is being requested, so the last branch of
     * onRequestPermissionsResult can start cropping it afterwards.
     */
    private Uri cropImageUri;
    /**
     * Upload progress dialog, created in onPreExecute and closed through hideProgressDialog from
     * both network callbacks.
     */
    private Dialog dialog;

    //0: False, 1: True
    private int profilePic = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gallery);

        //Set toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Source of the gallery paths and store for new gallery entries and user updates after a
        // successful upload.
        dbHandler = new DBHandler(this);

        //Ini views
        imageViewProfilePic = (ImageView) findViewById(R.id.imageViewProfilePic);
        imageViewCamera = (ImageView) findViewById(R.id.imageViewCamera);
        imageViewEditProfile = (ImageView) findViewById(R.id.imageViewEditProfile);
        gridViewGallery = (GridView) findViewById(R.id.gridViewGallery);
        buttonSkip = (Button) findViewById(R.id.buttonSkip);
        buttonContinue = (Button) findViewById(R.id.buttonContinue);

        //Set adapter
        imageList = new ArrayList<>();
        // Starts with an empty list; loadData below fills it and installs a fresh adapter.
        imageAdapter = new ImageAdapter(MyGalleryActivity.this, imageList);
        gridViewGallery.setAdapter(imageAdapter);

        //Set listeners
        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before any permission check, so the flag is already 1 when the upload
                // finally runs. It goes back to 0 after an upload response, when permission is
                // refused, or when the pick or crop is cancelled.
                profilePic = 1;
                // A false return means a storage permission request has just been started, so
                // nothing more happens here; the flow continues in onRequestPermissionsResult
                // under WRITE_EXTERNAL_STORAGE_REQUEST_CODE.
                if (isStoragePermissionGranted()) {
                    Utility.makeAppDir();
                    //Show sourceDialog
                    if (ActivityCompat.checkSelfPermission(MyGalleryActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(MyGalleryActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // The chosen image comes back in onActivityResult with
                        // PICK_IMAGE_CHOOSER_REQUEST_CODE.
                        CropImage.startPickImageActivity(MyGalleryActivity.this);
                    } else {
                        // The answer arrives in the CAMERA_REQUEST_CODE branch of
                        // onRequestPermissionsResult, which opens the picker if granted.
                        ActivityCompat.requestPermissions(MyGalleryActivity.this, AppConfig.REQUESTED_UPLOAD_IMAGE_PERMISSIONS, AppConfig.CAMERA_REQUEST_CODE);
                    }
                }
            }
        });
        // Skip and Continue both open MainActivity and finish this screen, so back from
        // MainActivity does not return here.
        buttonSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), MainActivity.class));
                finish();
            }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), MainActivity.class));
                finish();
            }
        });

        // loadData runs here and again in onResume, so the first display is built twice. The
        // receiver registered next refreshes only the gallery on a MY_PROFILE_ACTIVITY_GALLERY
        // broadcast and is removed in onDestroy.
        loadData();

        //Register broadcastReceiver
        registerReceiver(broadcastReceiverGallery, new IntentFilter(AppConfig.MY_PROFILE_ACTIVITY_GALLERY));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK from either the picker or the cropper clears the flag, so
        // an abandoned pick leaves no pending profile choice.
        if (resultCode != RESULT_OK) {
            profilePic = 0;
        }
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            // For API >= 23 we need to check specifically that we have permissions to read external storage.
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                // request permissions and handle the result in onRequestPermissionsResult()
                cropImageUri = imageUri;
                // This request code is not one of the first two handled in
                // onRequestPermissionsResult, so its answer reaches the final branch, which crops
                // cropImageUri.
                requestPermissions(AppConfig.REQUESTED_UPLOAD_IMAGE_PERMISSIONS, AppConfig.IMAGE_REQUEST_CODE);
            } else {
                // no permissions required or already granted, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }

        // Second stage: the cropper's output is decoded, written into the app image folder and
        // uploaded.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    // Decodes the cropped image from its content URI. An IOException here is
                    // caught by the outer catch.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), result.getUri());
                    //Save bitmap to file
                    File dir = new File(Environment.getExternalStorageDirectory(), AppConfig.DIR_IMAGE);
                    // Only the last path segment of the URI string is kept as the file name; for
                    // example ".../cache/crop_12.jpg" yields "crop_12.jpg" inside the app image
                    // folder.
                    File file = new File(result.getUri().toString());
                    String name = file.getName();
                    File finalFile = new File(dir, name);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(finalFile)) {
                        // PNG is lossless, so Bitmap.compress ignores the quality value 90 here.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        //Upload the saved image
                        new AsyncTaskUploadProfilePic(MyGalleryActivity.this, finalFile).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The inner catch covers opening or writing the output file and starting
                        // the upload task.
                        Toast.makeText(MyGalleryActivity.this, getString(R.string.try_another_image) + result.getError(), Toast.LENGTH_SHORT).show();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(MyGalleryActivity.this, getString(R.string.try_another_image) + result.getError(), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // The cropper's own failure code; its error text is appended to the message.
                Toast.makeText(MyGalleryActivity.this, getString(R.string.cropping_failed) + result.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == AppConfig.WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // isStoragePermissionGranted asks for a single permission, so the first grant result
            // decides.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utility.makeAppDir();
                //Show sourceDialog
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(this);
                } else {
                    ActivityCompat.requestPermissions(this, AppConfig.REQUESTED_UPLOAD_IMAGE_PERMISSIONS, AppConfig.CAMERA_REQUEST_CODE);
                }
            } else {
                // The dialog's Retry asks again; its Cancel clears profilePic, which stays 1 while
                // the dialog is open.
                alertPermission(getString(R.string.alert_permission_external_storage));
            }
        } else if (requestCode == AppConfig.CAMERA_REQUEST_CODE) {
            // The picker opens when the first requested permission is granted; otherwise the
            // pending profile choice is dropped.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                CropImage.startPickImageActivity(this);
            else {
                Toast.makeText(this, getString(R.string.requested_permission_not_granted), Toast.LENGTH_SHORT).show();
                profilePic = 0;
            }
        } else {
            // Needs cropImageUri from onActivityResult; without it, or without a grant, a toast is
            // shown and the flag cleared.
            if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCropImageActivity(cropImageUri);
            } else {
                Toast.makeText(this, getString(R.string.requested_permission_not_granted), Toast.LENGTH_SHORT).show();
                profilePic = 0;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Home opens MainActivity, then onBackPressed finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getBaseContext(), MainActivity.class));
            onBackPressed();
        }
        // Every menu item is reported as handled.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads both the picture and the gallery so changes made while this screen was hidden
        // appear.
        loadData();
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; that exception is
            // swallowed so onDestroy still reaches super.
            unregisterReceiver(broadcastReceiverGallery);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * Returns true at once below API 23 or when write access is held. Otherwise it starts an
     * asynchronous request and returns false, and the caller must stop; the answer comes back in
     * onRequestPermissionsResult.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConfig.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Crops to a fixed 333:417 ratio and outputs JPEG at quality 90; the result returns through
     * onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).setMultiTouchEnabled(true).setAspectRatio(333, 417) //required ratio is 333 X 417
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG).setOutputCompressQuality(90).start(this);
    }

    private void loadData() {
        updateProfilePic();
        updateGallery();
    }

    /**
     * Both gender branches issue the same Glide request, so gender does not change the image. A
     * stored path loads with the circle drawable as placeholder and error image; without a path
     * the drawable itself is loaded.
     */
    private void updateProfilePic() {
        if (User.profilePic != null) {
            if (User.gender.equals("Female")) {
                Glide.with(this).load(User.profilePic).placeholder(R.drawable.ic_profile_circle).error(R.drawable.ic_profile_circle).apply(RequestOptions.circleCropTransform()).into(imageViewProfilePic);
            } else {
                Glide.with(this).load(User.profilePic).placeholder(R.drawable.ic_profile_circle).error(R.drawable.ic_profile_circle).apply(RequestOptions.circleCropTransform()).into(imageViewProfilePic);
            }
        } else {
            if (User.gender.equals("Female")) {
                Glide.with(this).load(R.drawable.ic_profile_circle).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_profile_circle).into(imageViewProfilePic);
            } else {
                Glide.with(this).load(R.drawable.ic_profile_circle).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_profile_circle).into(imageViewProfilePic);
            }
        }
    }

    private void updateGallery() {
        ArrayList<String> imageList = dbHandler.getImages();
        this.imageList.clear();
        // Position 0 is the fixed "Add" entry; stored images follow in database order.
        this.imageList.add("Add");
        for (int i = 0; i < imageList.size(); i++) {
            this.imageList.add(imageList.get(i));
        }
        // Each item gets 390 px of width and its own column, making a single horizontal row; for
        // example "Add" plus 3 images gives 4 columns and 1560 px.
        int length = this.imageList.size() * 130 * 3;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                length,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        gridViewGallery.setLayoutParams(params);
        gridViewGallery.setNumColumns(this.imageList.size());

        // A new adapter is built over the same list on each call rather than reusing the one from
        // onCreate.
        imageAdapter = new ImageAdapter(MyGalleryActivity.this, this.imageList);
        gridViewGallery.setAdapter(imageAdapter);
    }

    BroadcastReceiver broadcastReceiverGallery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the gallery is refreshed; the profile picture is left as it is.
            if (intent.getAction().equals(AppConfig.MY_PROFILE_ACTIVITY_GALLERY)) {
                updateGallery();
            }
        }
    };

    //Uploads an image as profile picture or as gallery image
    public class AsyncTaskUploadProfilePic extends AsyncTask<String, Void, String> {
        Context context;
        File file;
        LayoutInflater inflater;
        View progressLayout;
        ProgressBar progressBar;
        TextView textView;

        /**
         * When the current profile picture path is empty, the flag is forced to 1, so the first
         * uploaded image becomes the profile picture.
         */
        public AsyncTaskUploadProfilePic(Context context, File file) {
            this.context = context;
            this.file = file;
            if (User.profilePic.length() == 0){
                profilePic = 1;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            progressLayout = inflater.inflate(R.layout.layout_progressbar_with_progress, null, false);
            progressBar = (ProgressBar) progressLayout.findViewById(R.id.progressBar);
            textView = (TextView) progressLayout.findViewById(R.id.textView);
            progressBar.setProgress(0);
            textView.setText("0%");
            AlertDialog.Builder builder = new AlertDialog.Builder(MyGalleryActivity.this);
            builder.setTitle(getString(R.string.please_wait));
            builder.setView(progressLayout);
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            AndroidNetworking.upload(AppConfig.WEB_SERVICE_URL + "uploadImage.php").addMultipartParameter("userId", User.userId).addMultipartParameter("oldProfilePic", User.profilePic)
                    .addMultipartParameter("profilePic", String.valueOf(profilePic)).addMultipartFile("file", file).setPriority(Priority.IMMEDIATE).build().setUploadProgressListener(new UploadProgressListener() {
                @Override
                public void onProgress(long bytesUploaded, long totalBytes) {
                    // An unknown or zero total shows the uploading text instead, which also avoids
                    // a division by zero.
                    if (totalBytes > 0) {
                        // Integer division truncates before rounding; for example 999 of 1000
                        // bytes gives 99, and 250 of 1000 gives 25.
                        int perc = Math.round((bytesUploaded * 100L) / totalBytes);
                        progressBar.setProgress(perc);
                        textView.setText(perc + "%");
                    } else {
                        textView.setText(MyGalleryActivity.this.getString(R.string.uploading));
                    }
                }
            }).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    hideProgressDialog();
                    try {
                        // The flag is read at response time, not when the upload started, to
                        // choose between profile picture and gallery.
                        if (response.getString("status").equals("success")) {
                            if (profilePic == 1){
                                // The server's returned path becomes the new profile picture, is
                                // saved through dbHandler and shown at once.
                                User.profilePic = response.getString("path");
                                dbHandler.updateUser(MyGalleryActivity.this);
                                updateProfilePic();
                            } else {
                                // Otherwise the path is appended to the stored gallery and the
                                // strip is rebuilt.
                                dbHandler.addImage(response.getString("path"));
                                updateGallery();
                            }
                            Toast.makeText(getApplicationContext(), getString(R.string.image_uploaded_successfully), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.uploading_failed), Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        // Reached when the response lacks "status" or "path" or handling it
                        // throws.
                        Toast.makeText(getApplicationContext(), getString(R.string.uploading_failed), Toast.LENGTH_SHORT).show();
                    }

                    // Cleared after every response, including failed ones, and by onError.
                    profilePic = 0;
                }

                @Override
                public void onError(ANError anError) {
                    hideProgressDialog();
                    Toast.makeText(getApplicationContext(), getString(R.string.uploading_failed), Toast.LENGTH_SHORT).show();
                    // Network failures also clear the flag, matching the response path.
                    profilePic = 0;
                }
            });
            return "1";
        }

        @Override
        protected void onPostExecute(String s) {

        }
    }

    private void hideProgressDialog() {
        // Exceptions from dismiss are swallowed, for example when the dialog field was never set.
        try {
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Shown when storage permission is refused: Retry repeats the request, whose answer returns to
     * onRequestPermissionsResult, and Cancel drops the pending profile choice.
     */
    private void alertPermission(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                isStoragePermissionGranted();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                profilePic = 0;
            }
        });
        builder.show();
    }
}
