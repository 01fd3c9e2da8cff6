/*
 * Lists the user's gallery images as tiles, each with a remove button, and shows an add button in
 * place of an image for an entry equal to "Add". Tapping add checks storage permission, then read
 * and camera permission, and only when all are granted opens the CropImage picker. Permission and
 * picker results go back to the activity, not to this adapter. Tapping remove asks for
 * confirmation, then posts the image URL to the removeImage API. On success it deletes the image
 * from the local database and broadcasts MY_PROFILE_ACTIVITY_GALLERY, leaving this adapter's list
 * untouched. The dialog field links showProgressDialog and hideProgressDialog around that call.
 */
package com.miderix.vmates.Adapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.R;
import com.miderix.vmates.Retrofit.ApiClient;
import com.miderix.vmates.Retrofit.ApiInterface;
import com.miderix.vmates.Retrofit.ResponseBodyStatus;
import com.miderix.vmates.Utilities.ConnectionDetector;
import com.miderix.vmates.Utilities.DBHandler;
import com.miderix.vmates.Utilities.Utility;
import com.bumptech.glide.Glide;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImageAdapter extends BaseAdapter {

    /**
     * An Activity rather than a Context, because permission requests and the picker deliver their
     * results to an activity.
     */
    private Activity activity;
    /**
     * The caller's list reference; its entries are image URLs, null, or the "Add" marker.
     */
    private ArrayList<String> itemList = new ArrayList<String>();
    /**
     * The progress dialog currently shown during a removal, set by showProgressDialog and
     * dismissed by hideProgressDialog.
     */
    private Dialog dialog;

    public ImageAdapter(Activity activity, ArrayList<String> itemList) {
        this.activity = activity;
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is offered. The null root means the layout root's
        // XML layout params are not resolved against the parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_image, null);
        }

        // There is no holder, so views are looked up on every call.
        RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        ImageView imageViewRemove = (ImageView) convertView.findViewById(R.id.imageViewRemove);
        ImageView imageViewAdd = (ImageView) convertView.findViewById(R.id.imageViewAdd);

        // The "Add" entry shows the add button instead of an image
        if ("Add".equalsIgnoreCase(itemList.get(position))) {
            relativeLayout.setVisibility(View.GONE);
            imageViewAdd.setVisibility(View.VISIBLE);
            imageViewAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If write permission is missing, the check requests it and returns false, so
                    // this tap does nothing more and the user must tap again after granting it.
                    if (isStoragePermissionGranted()) {
                        Utility.makeAppDir();
                        // Read and camera must both be granted. Otherwise the whole permission set
                        // is requested under CAMERA_REQUEST_CODE and the picker is not opened on
                        // this tap.
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            CropImage.startPickImageActivity(activity);
                        } else {
                            ActivityCompat.requestPermissions(activity, AppConfig.REQUESTED_UPLOAD_IMAGE_PERMISSIONS, AppConfig.CAMERA_REQUEST_CODE);
                        }
                    }
                }
            });
        } else {
            // A recycled view may have shown the add button before, so both visibilities are
            // reset.
            relativeLayout.setVisibility(View.VISIBLE);
            imageViewAdd.setVisibility(View.GONE);

            // A null URL shows the default drawable and skips any network load.
            if (itemList.get(position) == null) {
                if (User.gender.equals("Female")) {
                    Glide.with(activity).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).error(R.drawable.ic_profile).into(imageView);
                } else {
                    Glide.with(activity).load(R.drawable.ic_profile).placeholder(R.drawable.ic_profile).error(R.drawable.ic_profile).into(imageView);
                }
            } else {
                // ic_profile shows while loading and if loading fails; an exception while starting
                // the load is swallowed.
                try {
                    if (User.gender.equals("Female")) {
                        Glide.with(activity).load(itemList.get(position)).placeholder(R.drawable.ic_profile).error(R.drawable.ic_profile).into(imageView);
                    } else {
                        Glide.with(activity).load(itemList.get(position)).placeholder(R.drawable.ic_profile).error(R.drawable.ic_profile).into(imageView);
                    }
                } catch (Exception e) {

                }
            }

            // Captures the position at bind time but reads the list when tapped, so the URL sent
            // is whatever sits at that index then.
            imageViewRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    remove(itemList.get(position));
                }
            });
        }

        return convertView;
    }

    /**
     * Confirmation first, then a network removal of one image by URL. Every outcome closes the
     * progress dialog and ends in a single-button alert.
     */
    private void remove(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.do_you_want_to_remove_image))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Connectivity is checked before the progress dialog opens, so going
                        // offline only produces an alert.
                        if (ConnectionDetector.isOnline(activity)) {
                            showProgressDialog();
                            // Multipart form fields; profilePic is sent as "0" for a gallery
                            // image.
                            final HashMap<String, RequestBody> map = new HashMap<>();
                            map.put("userId", RequestBody.create(MultipartBody.FORM, User.userId));
                            map.put("url", RequestBody.create(MultipartBody.FORM, url));
                            map.put("profilePic", RequestBody.create(MultipartBody.FORM, String.valueOf(0)));

                            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
                            Call<ResponseBodyStatus> call = apiInterface.removeImage(map);
                            // enqueue runs the request off the main thread; on Android, Retrofit
                            // delivers the callbacks on the main thread, so they can touch dialogs
                            // directly.
                            call.enqueue(new Callback<ResponseBodyStatus>() {
                                @Override
                                public void onResponse(Call<ResponseBodyStatus> call, Response<ResponseBodyStatus> response) {
                                    // A 2xx response counts as success only if the body's status
                                    // equals "success", ignoring case.
                                    if (response.isSuccessful()) {
                                        hideProgressDialog();
                                        if (response.body().getStatus().equalsIgnoreCase("success")) {
                                            // The local row is removed and the gallery broadcast
                                            // is sent so its receiver can reload; itemList here is
                                            // not changed.
                                            new DBHandler(activity).removeImage(url);
                                            Intent intentGallery = new Intent(AppConfig.MY_PROFILE_ACTIVITY_GALLERY);
                                            activity.sendBroadcast(intentGallery);
                                            alertDialog(activity.getString(R.string.photo_removed_sccessfully));
                                        } else {
                                            alertDialog(activity.getString(R.string.alert_somthing_went_wrong));
                                        }
                                    } else {
                                        // A non-2xx HTTP response is reported as server
                                        // maintenance.
                                        hideProgressDialog();
                                        alertDialog(activity.getString(R.string.alert_server_maintenance));
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBodyStatus> call, Throwable t) {
                                    // A transport failure or unreadable response is reported as no
                                    // internet.
                                    hideProgressDialog();
                                    alertDialog(activity.getString(R.string.alert_internet_not_avialable));
                                }
                            });
                        } else {
                            alertDialog(activity.getString(R.string.alert_internet_not_avialable));
                        }
                    }
                }).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Below API 23, permissions are granted at install time, so this returns true. From API 23 a
     * missing permission starts a request under WRITE_EXTERNAL_STORAGE_REQUEST_CODE and returns
     * false at once.
     */
    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConfig.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds a "please wait" dialog that cannot be cancelled, with the removing text, and keeps it
     * in dialog for hideProgressDialog.
     */
    private void showProgressDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_progress, null, false);
        TextView textViewProgress = (TextView) view.findViewById(R.id.textView);
        textViewProgress.setText(activity.getString(R.string.removing));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.please_wait));
        builder.setView(view);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void hideProgressDialog() {
        dialog.dismiss();
    }

    /**
     * Single-button alert that cannot be cancelled; only OK closes it.
     */
    private void alertDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
}
