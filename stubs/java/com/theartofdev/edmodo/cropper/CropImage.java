// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper): picks an image, starts
// CropImageActivity with the crop options and reads its result.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.InputStream;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String SOURCE = "cropSource", GUIDELINES = "cropGuidelines", MULTI_TOUCH = "cropMultiTouch",
            ASPECT_X = "cropAspectX", ASPECT_Y = "cropAspectY", FORMAT = "cropFormat", QUALITY = "cropQuality",
            RESULT_URI = "cropResultUri", RESULT_ERROR = "cropResultError";

    private CropImage() {
    }

    public static void startPickImageActivity(Activity activity) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // Only a content picker is offered, with no title and no camera choice, unlike the
        // library's chooser, which adds camera intents.
        activity.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        // A null intent gives null here, where the library treats it, or an intent without data,
        // as a camera capture and returns its capture file's URI.
        return data != null ? data.getData() : null;
    }

    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null
                : new ActivityResult(data.getParcelableExtra(RESULT_URI), (Exception) data.getSerializableExtra(RESULT_ERROR));
    }

    public static final class ActivityBuilder {

        private final Bundle options = new Bundle();

        private ActivityBuilder(Uri uri) {
            options.putParcelable(SOURCE, uri);
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putSerializable(GUIDELINES, guidelines);
            return this;
        }

        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            options.putBoolean(MULTI_TOUCH, multiTouchEnabled);
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putInt(ASPECT_X, aspectRatioX);
            options.putInt(ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            options.putString(FORMAT, format.name());
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            options.putInt(QUALITY, quality);
            return this;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(new Intent(activity, CropImageActivity.class).putExtras(options), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {

        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
