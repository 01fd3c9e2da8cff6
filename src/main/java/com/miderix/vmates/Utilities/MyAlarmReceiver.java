/*
 * On each alarm broadcast, when AppConfig.session is empty, loads the stored user and records that
 * user's last-seen state as AppConfig.STATUS_OFFLINE through DBHandler.
 */
package com.miderix.vmates.Utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miderix.vmates.AppConfig;

public class MyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppConfig.session.length() == 0) {
            DBHandler mDbHandler = new DBHandler(context);
            mDbHandler.updateLastSeen(context, mDbHandler.getUserData().userId, AppConfig.STATUS_OFFLINE);
        }
    }
}
