/*
 * Shows the current user's profile from the static User fields and the local image store, and lets
 * the user upload or remove a profile photo or add gallery images. loadData fills every view and
 * runs in onCreate and again in each onResume, so values changed while another screen was in front
 * show on return. A photo passes through permission requests, the library's picker and cropper,
 * onActivityResult and onRequestPermissionsResult, and ends in AsyncTaskUploadProfilePic, which
 * posts the file and then updates either User.profilePic or the gallery. The int field profilePic
 * carries the choice between those two targets across all these callbacks, and the field dialog
 * holds the progress dialog currently open.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.miderix.vmates.Adapter.ItemAdapter;
import com.miderix.vmates.Class.Item;
import com.miderix.vmates.Class.SpinnerItem;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Custom.GridViewExpantableHieghtWithoutScroll;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.Utility;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.tommykw.tagview.DataTransform;
import com.github.tommykw.tagview.TagView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no profile data of its own: each displayed value is read again from User or DBHandler
 * whenever loadData runs, so the fields are views, adapters and the state of the pick-and-upload
 * flow.
 */
public class MyProfileActivity extends AppCompatActivity
{

    private ImageView imageViewProfilePic,imageViewCamera,imageViewEditProfile;
    private TextView textViewName,textViewEmail,textViewMobile,textViewCountry,textViewCity,textViewGender,textViewDoB,textViewAboutMe;
    private LinearLayout linearLayoutLifeStyle,linearLayoutHobbies;
    private GridViewExpantableHieghtWithoutScroll gridViewLifeStyle;
    private GridView gridViewGallery;
    private ItemAdapter itemAdapter;
    /**
     * Replaced by a new adapter each time updateGallery runs, which first happens inside loadData
     * later in onCreate.
     */
    private ImageAdapter imageAdapter;
    /**
     * Backing list of ItemAdapter; loadData clears and refills it in place, so the adapter set in
     * onCreate keeps pointing at the same list.
     */
    private ArrayList<Item> itemList;
    private TagView<String> tagViewHobbies;
    /**
     * Hobby strings with a "#" prefix, rebuilt from User.hobbies on every load.
     */
    private List<String> tagList;
    /**
     * Picked image held while the read permission is requested; the last branch of
     * onRequestPermissionsResult crops it once that is granted. It is never cleared, so a later
     * grant under an unmatched request code reuses the last picked image.
     */
    private Uri cropImageUri;
    private DBHandler dbHandler;
    /**
     * Upload target flag: 1 sends the next upload to the profile photo, 0 adds it to the gallery.
     * It is set to 1 by the Upload Photo choice, or by the upload task when the user has no photo
     * yet, and reset to 0 when a pick, crop or permission step is cancelled or refused and after
     * every upload response or error.
     */
    private int profilePic=0;
    /**
     * Gallery entries handed to ImageAdapter: index 0 is always the literal "Add", followed by the
     * strings stored through DBHandler.
     */
    private ArrayList<String> imageList;
    /**
     * One slot shared by the upload progress dialog and the removal progress dialog;
     * hideProgressDialog dismisses whichever dialog was assigned last.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        // The up arrow's click arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        dbHandler=new DBHandler(this);

        imageViewProfilePic=(ImageView)findViewById(R.id.imageViewProfilePic);
        imageViewCamera=(ImageView)findViewById(R.id.imageViewCamera);
        imageViewEditProfile=(ImageView)findViewById(R.id.imageViewEditProfile);
        textViewName=(TextView)findViewById(R.id.textViewName);
        textViewEmail=(TextView)findViewById(R.id.textViewEmail);
        textViewMobile=(TextView)findViewById(R.id.textViewMobile);
        textViewGender=(TextView)findViewById(R.id.textViewGender);
        textViewDoB=(TextView)findViewById(R.id.textViewDoB);
        textViewAboutMe=(TextView)findViewById(R.id.textViewAboutMe);
        linearLayoutLifeStyle=(LinearLayout)findViewById(R.id.linearLayoutLifeStyle);
        linearLayoutHobbies=(LinearLayout)findViewById(R.id.linearLayoutHobbies);
        gridViewGallery=(GridView)findViewById(R.id.gridViewGallery);
        gridViewLifeStyle=(GridViewExpantableHieghtWithoutScroll)findViewById(R.id.gridViewLifeStyle);
        tagViewHobbies=(TagView<String>)findViewById(R.id.tagViewHobbies);
        textViewCity=(TextView)findViewById(R.id.textViewCity);
        textViewCountry=(TextView)findViewById(R.id.textViewCountry);

        imageList=new ArrayList<>();
        itemList=new ArrayList<>();
        tagList=new ArrayList<>();

        imageAdapter=new ImageAdapter(this,imageList);
        gridViewGallery.setAdapter(imageAdapter);


        itemAdapter=new ItemAdapter(this,itemList);
        gridViewLifeStyle.setAdapter(itemAdapter);
        gridViewLifeStyle.setExpanded(true);

        imageViewCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen by matching the item's text, so entries of photo_action
                // must read "Upload Photo" or "Remove Photo" (case ignored); any other text only
                // closes the dialog.
                final String[] items=getResources().getStringArray(R.array.photo_action);
                AlertDialog.Builder builder=new AlertDialog.Builder(MyProfileActivity.this);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(items[which].equalsIgnoreCase("Upload Photo"))
                        {
                            // Set before any permission step so the profile target survives the
                            // round trips through the permission and picker callbacks.
                            profilePic=1;
                            // A false return means the write-permission request has just been
                            // started; the flow resumes in onRequestPermissionsResult under
                            // WRITE_EXTERNAL_STORAGE_REQUEST_CODE instead of here.
                            if(isStoragePermissionGranted())
                            {
                                Utility.makeAppDir();
                                if (ActivityCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                    // Keep important to call CropImage pick function when permission granted by user.
                                    CropImage.startPickImageActivity(MyProfileActivity.this);
                                } else {
                                    // Keep important to save requested permissions to use later when granted
                                    ActivityCompat.requestPermissions(MyProfileActivity.this, AppConfig.REQUESTED_UPLOAD_IMAGE_PERMISSIONS, AppConfig.CAMERA_REQUEST_CODE);
                                }
                            }

                        }else if(items[which].equalsIgnoreCase("Remove Photo"))
                        {
                            // Only a non-empty path opens the confirmation; that path is then sent
                            // to the server as the image to delete.
                            if(User.profilePic.length()>0)
                            {
                                removeImage(User.profilePic);
                            }else
                                {
                                Toast.makeText(getApplicationContext(),getString(R.string.you_dont_have_profile_pic_to_remove),Toast.LENGTH_SHORT).show();
                            }
                        }
                        // This dialog is the list dialog passed to the callback, not the
                        // activity's progress-dialog field of the same name.
                        dialog.dismiss();
                    }
                }).show(); //show dialog
            }
        });


        imageViewEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), EditProfileActivity.class);
                // On return, onResume runs loadData again, so edits saved into User appear without
                // restarting this screen.
                startActivity(intent);
            }
        });

        // Also called from onResume, so on the first start the views are filled twice.
        loadData();

        // Paired with the unregister call in onDestroy, so the receiver stays live for the whole
        // life of the activity, not only while it is in front.
        registerReceiver(broadcastReceiverGallery, new IntentFilter(AppConfig.MY_PROFILE_ACTIVITY_GALLERY));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled or failed result, from the picker or the cropper, drops the profile-photo
        // target before the cases below are checked.
        if (resultCode != RESULT_OK) {
            profilePic = 0;
        }
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            // For API >= 23 reading the picked URI may need the external storage permission
            if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {

                // request permissions and handle the result in onRequestPermissionsResult()
                cropImageUri = imageUri;
                // The answer comes back with IMAGE_REQUEST_CODE, which is handled by the final
                // else branch of onRequestPermissionsResult using the URI saved just above.
                requestPermissions(AppConfig.REQUESTED_UPLOAD_IMAGE_PERMISSIONS, AppConfig.IMAGE_REQUEST_CODE);
            }else {
                // no permissions required or already grants, can start crop image activity
                startCropImageActivity(imageUri);
            }
        }
        // Crop results are handled for every result code so that the cropper's own error code can
        // be reported below.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    // The cropped image is read back as a bitmap and written again as PNG into the
                    // DIR_IMAGE folder on external storage; PNG is lossless, so the quality value
                    // 90 has no effect on it.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), result.getUri());
                    File dir = new File(Environment.getExternalStorageDirectory(), AppConfig.DIR_IMAGE);
                    // The new file takes the name of the cropper's output, the last segment of its
                    // URI string, so a second crop with the same name overwrites the earlier copy.
                    String fileName = new File(result.getUri().toString()).getName();
                    File file = new File(dir, fileName);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();

                        // The upload starts only after the file has been written and flushed; the
                        // task's constructor then decides whether it becomes the profile photo.
                        new AsyncTaskUploadProfilePic(MyProfileActivity.this, file).execute();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.try_another_image) + result.getError(), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.try_another_image) + result.getError(), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, getString(R.string.cropping_failed) + result.getError(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each branch resumes the step of the photo flow that asked for it, and in every branch
        // only the first entry of grantResults is checked.
        if (requestCode == AppConfig.WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //resume tasks needing this permission
                Utility.makeAppDir();
                // With write access granted, read and camera access are checked before opening the
                // picker, the same sequence the Upload Photo choice follows.
                if (ActivityCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(MyProfileActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    // Keep important to call CropImage pick function when permission granted by user.
                    CropImage.startPickImageActivity(MyProfileActivity.this);
                } else {
                    // Keep important to save requested permissions to use later when granted
                    ActivityCompat.requestPermissions(MyProfileActivity.this, AppConfig.REQUESTED_UPLOAD_IMAGE_PERMISSIONS, AppConfig.CAMERA_REQUEST_CODE);
                }
            } else {
                // A refusal offers Retry, which asks for write access again, and Cancel, which
                // clears the profile-photo target.
                alertPermission(getString(R.string.alert_permission_external_storage));
            }


        } else if (requestCode == AppConfig.CAMERA_REQUEST_CODE) {
            // Only the first requested permission decides; if REQUESTED_UPLOAD_IMAGE_PERMISSIONS
            // lists more than one, the rest are not checked before the picker opens.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //resume tasks needing this permission
                CropImage.startPickImageActivity(MyProfileActivity.this);
            } else {
                Toast.makeText(this, getString(R.string.requested_permission_not_granted), Toast.LENGTH_SHORT).show();
                profilePic=0;
            }
        }else
            {
                // Reached for IMAGE_REQUEST_CODE and for any other code; it crops the image saved
                // in cropImageUri when the first permission is granted.
                if (cropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCropImageActivity(cropImageUri);
                } else {
                    Toast.makeText(this, getString(R.string.requested_permission_not_granted), Toast.LENGTH_SHORT).show();
                    profilePic=0;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // True is returned for every item, so the event counts as handled even for items other
        // than home.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadData();
    }

    @Override
    protected void onDestroy() {
        try{
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // ignored so that super.onDestroy still runs.
            unregisterReceiver(broadcastReceiverGallery);
        }catch (Exception e){

        }

        super.onDestroy();
    }

    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /**
     * Returns true when write access is already held or the device runs below API 23. Otherwise it
     * starts the request and returns false; callers must stop there, as the result arrives later
     * in onRequestPermissionsResult.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConfig.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Opens the cropper with a fixed 333:417 frame, slightly taller than wide, and JPEG output at
     * quality 90; the result comes back to onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .setAspectRatio(333, 417)
                .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                .setOutputCompressQuality(90)
                .start(this);
    }

    /**
     * Copies the static User fields into the views and rebuilds the lifestyle grid, hobby tags,
     * photo and gallery. Empty mobile, date or about values show the empty_line string instead,
     * decoded the same two-step way as the stored text.
     */
    private void loadData()
    {
        updateProfilePic();
        updateGallery();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
        {
            // The name is decoded twice: first to plain text, then parsed again as HTML. Text
            // stored with escaped entities, such as "&amp;amp;", ends up as "&". From API 24 the
            // two-argument form is used with legacy mode; older releases only have the
            // one-argument form.
            textViewName.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(User.name).toString(),Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            textViewName.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(User.name).toString()));
        }
        // Email and gender, like the mobile number below, are shown exactly as stored, without
        // HTML decoding.
        textViewEmail.setText(User.email);
        textViewGender.setText(User.gender);


        if(User.mobile.length()>0)
        {
            textViewMobile.setText(User.mobile);
        }
        else
            {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
                {
                    textViewMobile.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(getString(R.string.empty_line)).toString(),Html.FROM_HTML_MODE_LEGACY));
                }
                else {
                    textViewMobile.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(getString(R.string.empty_line)).toString()));
                }
        }

        // "00/00/0000" counts as no date and shows the empty-line placeholder, as an empty string
        // does.
        if(User.dob.length()>0&&!User.dob.equals("00/00/0000"))
        {
            textViewDoB.setText(User.dob);
        }
        else
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            {
                textViewDoB.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(getString(R.string.empty_line)).toString(),Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                textViewDoB.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(getString(R.string.empty_line)).toString()));
            }
        }

        if(User.about.length()>0)
        {
            // The about is stored escaped, as the name is, and shown decoded the same way.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            {
                textViewAboutMe.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(User.about).toString(),Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                textViewAboutMe.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(User.about).toString()));
            }
        }else
        {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            {
                textViewAboutMe.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(getString(R.string.empty_line)).toString(),Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                textViewAboutMe.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(getString(R.string.empty_line)).toString()));
            }
        }

        // City and country are decoded with no empty check, so an empty value leaves the view
        // blank rather than showing the placeholder.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
        {
            textViewCity.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(User.city).toString(),Html.FROM_HTML_MODE_LEGACY));
            textViewCountry.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(User.country).toString(),Html.FROM_HTML_MODE_LEGACY));
        }
        else {
            textViewCity.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(User.city).toString()));
            textViewCountry.setText(android.text.Html.fromHtml(android.text.Html.fromHtml(User.country).toString()));
        }


        // lifeStyle and hobbies hold JSON arrays that Gson turns into lists; text that is not
        // valid JSON makes fromJson throw and stops the load.
        Gson gson=new Gson();

        //Life Style Item
        Type type=new TypeToken<List<SpinnerItem>>(){}.getType();
        List<SpinnerItem> lifeStyleList=new ArrayList<>();


        itemList.clear();

        // Each SpinnerItem becomes an Item whose name is its title and whose value is its selected
        // field; for example an array with one entry titled Smoking gives one grid row named
        // Smoking.
        if(User.lifeStyle.length()>0)
        {
            lifeStyleList=gson.fromJson(User.lifeStyle,type);

            for(int i=0;i<lifeStyleList.size();i++)
            {
                Item item=new Item();
                item.name=lifeStyleList.get(i).title;
                item.value=lifeStyleList.get(i).selected;

                itemList.add(item);
            }

            itemAdapter.notifyDataSetChanged();

            linearLayoutLifeStyle.setVisibility(View.VISIBLE);
        }else
            {
                // An empty string hides the whole section; itemList has already been cleared
                // above.
                linearLayoutLifeStyle.setVisibility(View.GONE);
            }


        //Hobbies
        tagList.clear();
        // Both the backing list and the view are cleared first, so repeated loads never duplicate
        // tags.
        tagViewHobbies.clear();
        Type type2=new TypeToken<List<String>>(){}.getType();
        List<String> hobbyList=new ArrayList<>();

        if(User.hobbies.length()>0)
        {
            hobbyList=gson.fromJson(User.hobbies,type2);


            for(int i=0;i<hobbyList.size();i++)
            {
                // For example ["Music","Chess"] becomes "#Music" and "#Chess".
                tagList.add("#"+hobbyList.get(i));
            }

            // The transform returns each string unchanged, so the tag text is exactly the prefixed
            // string.
            tagViewHobbies.setTags(tagList, new DataTransform<String>() {
                @Override
                public String transfer(String tag) {
                    return tag;
                }
            });

            linearLayoutHobbies.setVisibility(View.VISIBLE);
        }else
            {
                linearLayoutHobbies.setVisibility(View.GONE);
            }
    }

    /**
     * Loads the photo through Glide with a circular crop, using the same drawable while loading
     * and on failure. Both gender branches build identical requests, so gender has no visible
     * effect on the result.
     */
    private void updateProfilePic()
    {
        // An empty string, as left by a successful removal, is not null and takes this branch, so
        // Glide is asked to load it and shows the error drawable if that load fails.
        if(User.profilePic!=null)
        {
            if(User.gender.equals("Female"))
            {
                Glide.with(this)
                        .load(User.profilePic)
                        .placeholder(R.drawable.ic_profile_circle)
                        .error(R.drawable.ic_profile_circle)
                        .apply(RequestOptions.circleCropTransform())
                        .into(imageViewProfilePic);
            }else
                {
                    Glide.with(this)
                            .load(User.profilePic)
                            .placeholder(R.drawable.ic_profile_circle)
                            .error(R.drawable.ic_profile_circle)
                            .apply(RequestOptions.circleCropTransform())
                            .into(imageViewProfilePic);
                }
        }
        else {

            // With no path at all, the placeholder drawable itself is loaded and circle-cropped.
            if(User.gender.equals("Female"))
            {
                Glide.with(this).load(R.drawable.ic_profile_circle).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_profile_circle).into(imageViewProfilePic);
            }else
                {
                    Glide.with(this).load(R.drawable.ic_profile_circle).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic_profile_circle).into(imageViewProfilePic);
                }
        }
    }

    /**
     * Rebuilds the gallery from the images stored through DBHandler. The grid gets one column per
     * entry and a width of 390 pixels per entry, so all entries sit in a single row; for example 3
     * stored images give 4 entries, 4 columns and a width of 1560 pixels.
     */
    private void updateGallery()
    {
        ArrayList<String> tImageList=dbHandler.getImages();

        imageList.clear();
        // Fixed first entry passed to ImageAdapter ahead of the stored images, so the list is
        // never empty.
        imageList.add("Add");

        for(int i=0;i<tImageList.size();i++)
        {
            imageList.add(tImageList.get(i));
        }

        //updating gridview width
        int width=(imageList.size())*(130*3);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);

        gridViewGallery.setLayoutParams(p);
        gridViewGallery.setNumColumns(imageList.size());

        // A fresh adapter replaces the previous one so the grid picks up the new list and column
        // count together.
        imageAdapter=new ImageAdapter(this,imageList);
        gridViewGallery.setAdapter(imageAdapter);
    }

    /**
     * Wraps one profile or gallery upload in a non-cancellable progress dialog. doInBackground
     * only hands the request to the networking library and returns at once, so onPostExecute runs
     * before the upload ends; the dialog is closed from the response or error listener.
     */
    public class AsyncTaskUploadProfilePic extends AsyncTask<String,Void,String>
    {
        ProgressBar progressBar;
        TextView textView;
        LayoutInflater inflater;
        View progressLayout;
        Context context;
        File file;


        /**
         * Runs on the calling thread before execute. With no current photo (an empty path) the
         * upload is forced to the profile photo even if it began as a gallery image; otherwise the
         * flag set earlier decides.
         */
        public AsyncTaskUploadProfilePic(Context context,File file)
        {
            this.context=context;
            this.file=file;

            if(User.profilePic.length()==0)
            {
                profilePic=1;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress view is built here, before the request starts, and its dialog is stored
            // in the shared dialog field that the listeners later dismiss.
            inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
            progressLayout=inflater.inflate(R.layout.layout_progressbar_with_progress,null,false);
            progressBar=(ProgressBar)progressLayout.findViewById(R.id.progressBar);
            textView=(TextView)progressLayout.findViewById(R.id.textView);
            progressBar.setProgress(0);
            textView.setText("0%");

            AlertDialog.Builder builder=new AlertDialog.Builder(MyProfileActivity.this);
            builder.setTitle(getString(R.string.please_wait));
            builder.setView(progressLayout);
            dialog=builder.create();
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // The server receives the user id, the current photo path as oldProfilePic, the flag
            // as "1" or "0", and the file; the flag's text is taken when the request is built.
            AndroidNetworking.upload(AppConfig.WEB_SERVICE_URL+"uploadImage.php")
                    .addMultipartParameter("userId",User.userId)
                    .addMultipartParameter("oldProfilePic",User.profilePic)
                    .addMultipartParameter("profilePic",String.valueOf(profilePic))
                    .addMultipartFile("file",file)
                    .setPriority(Priority.IMMEDIATE)
                    .build()
                    .setUploadProgressListener(new UploadProgressListener() {
                        @Override
                        public void onProgress(long bytesUploaded, long totalBytes) {
                            // A zero total skips the percentage to avoid dividing by zero. Long
                            // division truncates before Math.round sees the value, so 1000 of 3000
                            // bytes gives 100000/3000 = 33 percent.
                            if(totalBytes>0)
                            {
                                int pro=Math.round((bytesUploaded*100)/totalBytes);

                                progressBar.setProgress(pro);
                                textView.setText(pro+"%");
                            }else
                                {
                                    textView.setText(getString(R.string.uploading));
                                }
                        }
                    })
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Dismissed first so the dialog closes whatever follows, including a
                            // missing field that throws below.
                            hideProgressDialog();
                            try
                            {
                                if(response.getString("status").equals("success"))
                                {
                                    // The flag is read again when the response arrives: with 1,
                                    // the returned path replaces User.profilePic and the user is
                                    // saved; otherwise the path is added to the stored gallery
                                    // images and the grid is rebuilt.
                                    if(profilePic==1)
                                    {
                                        User.profilePic=response.getString("path");

                                        dbHandler.updateUser(MyProfileActivity.this);

                                        updateProfilePic();
                                    }else
                                        {
                                            dbHandler.addImage(response.getString("path"));
                                            updateGallery();
                                        }
                                    Toast.makeText(getApplicationContext(),getString(R.string.image_uploaded_successfully),Toast.LENGTH_SHORT).show();
                                }else
                                    {
                                        Toast.makeText(getApplicationContext(),getString(R.string.uploading_failed),Toast.LENGTH_SHORT).show();
                                    }
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(getApplicationContext(),getString(R.string.uploading_failed),Toast.LENGTH_SHORT).show();
                            }
                            // The flag goes back to 0 after every response, success or failure, and
                            // after an error, so the next upload counts as a gallery image unless
                            // something sets it again.
                            profilePic = 0;
                        }

                        @Override
                        public void onError(ANError anError)
                        {
                            // A failed request never reaches onResponse, so the dialog and the
                            // flag are handled here as well.
                            hideProgressDialog();
                            Toast.makeText(getApplicationContext(),getString(R.string.uploading_failed),Toast.LENGTH_SHORT).show();
                            profilePic = 0;
                        }

                    });
            return "1";
        }

        @Override
        protected void onPostExecute(String s)
        {

        }

    }

    /**
     * Asks for confirmation, then posts userId, the image url and profilePic "1" through
     * ApiInterface. Only a 2xx reply whose status is "success" (case ignored) clears
     * User.profilePic to an empty string, saves the user and refreshes the picture; other 2xx
     * replies, non-2xx replies and transport failures each show their own alert.
     */
    private void removeImage(final String path)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.do_you_want_to_remove_image)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();

                // Offline, no progress dialog is opened, so the alert is shown with nothing to
                // dismiss.
                if(ConnectionDetector.isOnline(MyProfileActivity.this))
                {
                    showProgressDialog();

                    HashMap<String, RequestBody> map=new HashMap<>();

                    // Each form field is sent as a plain text part typed with MultipartBody.FORM.
                    map.put("userId",RequestBody.create(MultipartBody.FORM, User.userId));
                    map.put("url",RequestBody.create(MultipartBody.FORM, path));
                    map.put("profilePic",RequestBody.create(MultipartBody.FORM, String.valueOf(1)));

                    Call<ResponseBodyStatus> call = ApiClient.getClient().create(ApiInterface.class).removeImage(map);
                    call.enqueue(new Callback<ResponseBodyStatus>()
                    {
                        @Override
                        public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response)
                        {
                            // isSuccessful covers HTTP codes 200 to 299; both branches dismiss the
                            // progress dialog before alerting.
                            if(response.isSuccessful())
                            {
                                hideProgressDialog();

                                if(response.body().getStatus().equalsIgnoreCase("success"))
                                {
                                    User.profilePic="";

                                    dbHandler.updateUser(MyProfileActivity.this);

                                    updateProfilePic();

                                    alertDialog(getString(R.string.photo_removed_sccessfully));
                                }
                                else
                                {
                                    alertDialog(getString(R.string.alert_somthing_went_wrong));
                                }
                            }
                            else
                            {
                                hideProgressDialog();
                                alertDialog(getString(R.string.alert_server_maintenance));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBodyStatus> call, Throwable t)
                        {
                            hideProgressDialog();
                            alertDialog(getString(R.string.alert_internet_not_avialable));
                        }
                    });
                }
                else
                {
                    alertDialog(getString(R.string.alert_internet_not_avialable));
                }
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Shows a non-cancellable dialog with the removing text and stores it in the shared dialog
     * field, replacing any earlier reference.
     */
    private void showProgressDialog()
    {
        LayoutInflater inflater;
        View layout;
        final TextView textViewTitle;

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        layout=inflater.inflate(R.layout.layout_progress, null, false);
        textViewTitle=(TextView)layout.findViewById(R.id.textView);

        textViewTitle.setText(getString(R.string.removing));

        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.please_wait));
        builder.setView(layout);
        dialog=builder.create();
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Dismisses only the dialog currently held in the field, so a show call must have set it
     * first.
     */
    private void hideProgressDialog()
    {
        dialog.dismiss();
    }

    private void alertDialog(String message)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Retry calls isStoragePermissionGranted, which requests write access again while it is still
     * missing; Cancel abandons the photo and clears the profile-photo target.
     */
    private void alertPermission(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                isStoragePermissionGranted();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                profilePic=0;
            }
        });
        builder.show();
    }

    /**
     * Rebuilds the gallery when an intent with the MY_PROFILE_ACTIVITY_GALLERY action arrives,
     * including while the activity is in the background; the action is checked again even though
     * the filter lists only that one.
     */
    BroadcastReceiver broadcastReceiverGallery=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(AppConfig.MY_PROFILE_ACTIVITY_GALLERY))
            {
                updateGallery();
            }
        }
    };
}
