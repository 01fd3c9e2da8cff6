/*
 * Receives Firebase data messages and routes each one by its "type" field to a DBHandler method.
 * It also hands new device tokens to MyFirebaseInstanceIDService. Message, forwarded message,
 * like, heart, user-detail reply and call-start types are stored through insertDataPacket using
 * the id, packetId, packet and position fields. Message-status, user-detail request, call reply,
 * call termination and call end types pass the "json" field to their own handlers. A message whose
 * type matches none of these is ignored.
 */
package com.miderix.vmates.Utilities;

import android.content.Intent;

import com.miderix.vmates.AppConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCMService";

    /** FCM hands a new token here; MyFirebaseInstanceIDService stores it and tells the server. */
    @Override
    public void onNewToken(String token) {
        // Only starts the other service and does not pass the token argument on, because that
        // service asks FirebaseInstanceId for the token itself.
        startService(new Intent(this, MyFirebaseInstanceIDService.class));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Logs.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logs.d(TAG, "Message data payload: " + remoteMessage.getData());
            DBHandler mDbHandler = new DBHandler(this);
            try {
                String id = remoteMessage.getData().get("id");
                String type = remoteMessage.getData().get("type");
                // A missing type field leaves type null, and the NullPointerException that follows
                // is caught below, so the message is dropped.
                if (type.equalsIgnoreCase(AppConfig.REQUEST_USER_DETAILS))
                    mDbHandler.sendUserDetails(this, remoteMessage.getData().get("json"));
                else if (type.equalsIgnoreCase(AppConfig.RESPONSE_USER_DETAILS)) {
                    // packetId and position must be decimal integers. For example, position "3"
                    // becomes 3, while a missing or non-numeric value throws
                    // NumberFormatException, which is caught below.
                    mDbHandler.insertDataPacket(this, id, Integer.valueOf(remoteMessage.getData().get("packetId")), remoteMessage.getData().get("packet"), type, Integer.valueOf(remoteMessage.getData().get("position")));
                } else if (type.equalsIgnoreCase(AppConfig.MESSAGE))
                    mDbHandler.insertDataPacket(this, id, Integer.valueOf(remoteMessage.getData().get("packetId")), remoteMessage.getData().get("packet"), type, Integer.valueOf(remoteMessage.getData().get("position")));
                else if (type.equalsIgnoreCase(AppConfig.FORWARED_MESSAGE))
                    mDbHandler.insertDataPacket(this, id, Integer.valueOf(remoteMessage.getData().get("packetId")), remoteMessage.getData().get("packet"), type, Integer.valueOf(remoteMessage.getData().get("position")));
                else if (type.equalsIgnoreCase(AppConfig.MESSAGE_STATUS))
                    mDbHandler.messageStatusChange(this, remoteMessage.getData().get("json"));
                else if (type.equalsIgnoreCase(AppConfig.LIKE))
                    mDbHandler.insertDataPacket(this, id, Integer.valueOf(remoteMessage.getData().get("packetId")), remoteMessage.getData().get("packet"), type, Integer.valueOf(remoteMessage.getData().get("position")));
                else if (type.equalsIgnoreCase(AppConfig.HEART))
                    mDbHandler.insertDataPacket(this, id, Integer.valueOf(remoteMessage.getData().get("packetId")), remoteMessage.getData().get("packet"), type, Integer.valueOf(remoteMessage.getData().get("position")));
                else if (type.equalsIgnoreCase(AppConfig.VIDEO_CALL_START_REQUEST))
                    mDbHandler.insertDataPacket(this, id, Integer.valueOf(remoteMessage.getData().get("packetId")), remoteMessage.getData().get("packet"), type, Integer.valueOf(remoteMessage.getData().get("position")));
                else if (type.equalsIgnoreCase(AppConfig.VIDEO_CALL_RESPONSE))
                    mDbHandler.videoCallResponseReceived(this, remoteMessage.getData().get("json"));
                else if (type.equalsIgnoreCase(AppConfig.VIDEO_CALL_TERMINATED_REQUEST)) {
                    // Terminated and end requests go to different handlers,
                    // videoCallTerminatedResponse here and videoCallFinishedResponse below.
                    mDbHandler.videoCallTerminatedResponse(this, remoteMessage.getData().get("json"));
                } else if (type.equalsIgnoreCase(AppConfig.VIDEO_CALL_END_REQUEST)) {
                    mDbHandler.videoCallFinishedResponse(this, remoteMessage.getData().get("json"));
                }
            } catch (Exception e) {
                // Errors are only logged, so a message that fails to parse or store is lost rather
                // than retried.
                Logs.d(TAG, e.toString());
                e.printStackTrace();
            }
        }
    }


}
