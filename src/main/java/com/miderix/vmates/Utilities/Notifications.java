/*
 * Posts system notifications for incoming chat messages and for like, heart and video call request
 * events. notification picks the picture URL for the event type and, when there is one, loads it
 * as a full-size bitmap with Glide. The Glide callbacks, or the no-picture path, then call task.
 * task crops any bitmap to a circle with getCircularBitmap and calls either the message sender or
 * the like/heart/call sender. Each sender decodes HTML-escaped names, builds a tap intent to
 * FullscreenActivity, creates its channel on Android O and later, and posts. A type that matches
 * none of these reaches task and posts nothing.
 */
package com.miderix.vmates.Utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.miderix.vmates.AppConfig;
import com.miderix.vmates.Class.ChatList;
import com.miderix.vmates.Class.Profile;
import com.miderix.vmates.FullscreenActivity;
import com.miderix.vmates.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Notifications 
{
    /**
     * MESSAGE takes its picture from chat.profilePic; LIKE, HEART and VIDEO_CALL_START_REQUEST
     * take it from mate.image. An empty URL skips the load and posts with the default icon.
     * Otherwise posting happens later, from onResourceReady, or from onLoadFailed with the
     * default icon.
     */
    public static void notification(final Context context, final ChatList chat, final Profile mate, final String type)
    {
        if (type.equals(AppConfig.MESSAGE))
        {
            // The catch covers only starting the load, such as a null chat or profilePic. The
            // callbacks below run later, outside this try, so an exception thrown while they post
            // is not caught here.
            try
            {
                if (chat.profilePic.length() > 0)
                {
                    // The no-argument CustomTarget asks Glide for the original image size, and
                    // asBitmap makes the callback receive a Bitmap that task can crop.
                    Glide.with(context).asBitmap()
                            .load(chat.profilePic)
                            .into(new CustomTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                        {
                            task(context, chat, mate, type, resource);
                        }
                        // The target keeps no reference of its own to the bitmap, so there is
                        // nothing to drop when Glide clears the load.
                        @Override
                        public void onLoadCleared(Drawable placeholder) {}
                        // A failed download still posts, using the bundled profile icon.
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable)
                        {
                            task(context, chat, mate, type, null);
                        }
                    });
                }
                else
                {
                    task(context, chat, mate, type, null);
                }
            }
            catch (Exception ignore) {}
        }
        else if (type.equals(AppConfig.LIKE) || type.equals(AppConfig.HEART) || type.equals(AppConfig.VIDEO_CALL_START_REQUEST))
        {
            // As in the message branch, this catch covers a null mate or image when the load
            // starts, not the later callbacks.
            try
            {
                if (mate.image.length() > 0)
                {
                    Glide.with(context).asBitmap()
                            .load(mate.image)
                            .into(new CustomTarget<Bitmap>()
                            {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
                                {
                                    task(context, chat, mate, type, resource);
                                }
                                @Override
                                public void onLoadCleared(Drawable placeholder) {}
                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable)
                                {
                                    task(context, chat, mate, type, null);
                                }
                            });
                }
                else
                {
                    task(context, chat, mate, type, null);
                }
            }
            catch (Exception ignore) {}
        }
        else
        {
            // task has no branch for any other type, so nothing is posted.
            task(context, chat, mate, type, null);
        }
    }
    /**
     * Dispatches on the same type values as notification. A non-null bitmap is cropped to a circle
     * first, while null tells the sender to fall back to the bundled profile icon. It can be
     * called directly with a bitmap that is already loaded.
     */
    public static void task(Context context, ChatList chat, Profile mate, String type, Bitmap bitmap)
    {
        if (type.equals(AppConfig.MESSAGE))
        {
            if (bitmap != null)
            {
                sendMessageNotification(context, chat, getCircularBitmap(bitmap));
            }
            else
            {
                sendMessageNotification(context, chat, null);
            }
        }
        else if (type.equals(AppConfig.LIKE) || type.equals(AppConfig.HEART) || type.equals(AppConfig.VIDEO_CALL_START_REQUEST))
        {
            if (bitmap != null)
            {
                sendLikeHeartCallNotification(context, type, mate, getCircularBitmap(bitmap));
            }
            else
            {
                sendLikeHeartCallNotification(context, type, mate, null);
            }
        }
    }

    /**
     * Returns a new square ARGB_8888 bitmap whose side is the smaller source dimension, holding
     * the source's top-left square masked to a circle. A 200x100 source gives a 100x100 result
     * with a circle of radius 50 centred at (50, 50), keeping the leftmost 100 columns. If
     * anything throws, the source bitmap is returned as it is.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap)
    {
        Bitmap circleBitmap;
        try
        {
            if (bitmap.getWidth() > bitmap.getHeight())
            {
                circleBitmap = Bitmap.createBitmap(bitmap.getHeight(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            else
            {
                circleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(circleBitmap);
            Paint paint = new Paint();
            // Source and destination use the same full-size rect, so the source is drawn unscaled
            // from the top-left corner, and the canvas cuts off whatever lies beyond the square.
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            float rx;
            if (bitmap.getWidth() > bitmap.getHeight())
            {
                rx = bitmap.getHeight() / 2;
            }
            else
            {
                rx = bitmap.getWidth() / 2;
            }
            paint.setAntiAlias(true);
            // Starts from a fully transparent canvas so pixels outside the circle stay
            // see-through.
            canvas.drawARGB(0, 0, 0, 0);
            // Only the paint's opacity matters. The circle acts as a mask, and SRC_IN later
            // replaces its colour with the source pixels.
            paint.setColor(0xff424242);
            canvas.drawCircle(rx, rx, rx, paint);
            // Keep only the part of the source image that lies inside the circle
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        catch (Exception ignore)
        {
            circleBitmap = bitmap;
        }
        return circleBitmap;
    }
    /**
     * Texts default to the like strings and are overwritten for the heart and call types, and each
     * of the three types posts to its own channel id. Tapping opens FullscreenActivity with the
     * mate's profile fields as extras.
     */
    private static void sendLikeHeartCallNotification(Context context, String type, Profile mate, Bitmap bitmap)
    {
        Spanned title;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // Decoding twice turns doubly escaped names into plain text: "&amp;amp;" becomes
            // "&amp;" and then "&".
            title = Html.fromHtml(Html.fromHtml(mate.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            title = Html.fromHtml(Html.fromHtml(mate.name).toString());
        }
        String text = context.getString(R.string.new_like);
        // String.format turns the Spanned title into plain text through toString, so only its
        // characters reach the body.
        String body = String.format(context.getString(R.string.new_like_message), title);
        // The current time serves as a unique notification id
        String timeStamp = new SimpleDateFormat(AppConfig.NOTIFICATION_TIMESTAMP_FORMAT).format(Calendar.getInstance().getTime());
        // The formatted stamp must parse as an int. This line is outside any try, so a
        // NumberFormatException would reach the caller.
        int notificationId = Integer.valueOf(timeStamp);
        if (type.equalsIgnoreCase(AppConfig.HEART))
        {
            text = context.getString(R.string.new_heart);
            body = String.format(context.getString(R.string.new_heart_message), title);
        }
        else if (type.equalsIgnoreCase(AppConfig.VIDEO_CALL_START_REQUEST))
        {
            text = context.getString(R.string.new_call);
            body = String.format(context.getString(R.string.new_call_request_message), title);
        }
        Intent resultIntent = new Intent(context, FullscreenActivity.class);
        resultIntent.putExtra("Type", type);
        resultIntent.putExtra("profileId", mate.profileId);
        resultIntent.putExtra("name", mate.name);
        resultIntent.putExtra("age", mate.age);
        resultIntent.putExtra("gender", mate.gender);
        resultIntent.putExtra("location", mate.location);
        resultIntent.putExtra("image", mate.image);
        resultIntent.putExtra("fcmToken", mate.fcmToken);
        resultIntent.putExtra("onlineStatus", mate.onlineStatus);
        // If a FullscreenActivity already runs in the task, CLEAR_TOP finishes the activities
        // above it so the tap lands on that instance.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is the request code, so each notification keeps its own tap
        // target; FLAG_CANCEL_CURRENT only replaces the one of a notification it replaces.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder mBuilder;
        String CHANNEL_ID = "CHANNEL_ID_LIKE";
        if (type.equalsIgnoreCase(AppConfig.HEART))
        {
            CHANNEL_ID = "CHANNEL_ID_HEART";
        }
        else if (type.equalsIgnoreCase(AppConfig.VIDEO_CALL_START_REQUEST))
        {
            CHANNEL_ID = "CHANNEL_ID_VIDEO_CALL";
        }
        if (bitmap == null)
        {
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_profile_circle))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle(text)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent);
        }
        else
        {
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setLargeIcon(bitmap)
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle(text)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Creating a channel whose id already exists does not change its importance, so the
        // importance here only counts the first time each id is created. On O and later, the
        // channel's settings rather than setSound decide the sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // If notify fails, the exception is dropped and no notification appears.
        try
        {
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
        catch (Exception ignore) {}
    }
    /**
     * The title is the app name and the text reads sender, colon, message. Text messages show the
     * decoded body, and any other message type shows the unknown_message_update_app prompt filled
     * with the app name. The tap intent carries only the MESSAGE type.
     */
    private static void sendMessageNotification(Context context, ChatList chat, Bitmap resourceImage)
    {
        String tag = context.getString(R.string.app_name);
        Spanned name;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            name = Html.fromHtml(Html.fromHtml(chat.name, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            name = Html.fromHtml(Html.fromHtml(chat.name).toString());
        }
        String text;
        if (chat.messageType.equalsIgnoreCase(AppConfig.MESSAGE_TYPE_TEXT))
        {
            Spanned message;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                message = Html.fromHtml(Html.fromHtml(chat.message, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
            }
            else
            {
                message = Html.fromHtml(Html.fromHtml(chat.message).toString());
            }
            // Concatenation calls toString on both Spanned values, so a sender decoded to A and a
            // message decoded to Hi give the plain text "A: Hi".
            text = name + ": " + message;
        }
        else
        {
            String msg = String.format(context.getString(R.string.unknown_message_update_app),
                    context.getString(R.string.app_name));
            text = name + ": " + msg;
        }
        Intent resultIntent = new Intent(context, FullscreenActivity.class);
        resultIntent.putExtra("Type", AppConfig.MESSAGE);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every message notification opens the same intent, so a new one updates the shared tap
        // target and leaves those of earlier senders' notifications live.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder;
        String CHANNEL_ID = "CHANNEL_ID_MESSAGE";
        if (resourceImage == null)
        {
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_profile_circle))
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle(tag)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent);
        }
        else
        {
            mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setLargeIcon(resourceImage)
                    .setSmallIcon(R.drawable.ic_stat_ic_notification)
                    .setContentTitle(tag)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // All message notifications share this single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // chat.userId must be numeric. Otherwise the NumberFormatException is caught here and
        // nothing is posted.
        try
        {
            // One notification per sender, keyed by the sender's user id
            mNotificationManager.notify(Integer.valueOf(chat.userId), mBuilder.build());
        }
        catch (Exception ignore) {}
    }
}
