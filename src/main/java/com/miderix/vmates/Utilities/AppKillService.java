/*
 * Keeps a started service alive so that, when the app's task is removed, an alarm begins firing
 * MyAlarmReceiver, which records the user as offline.
 */
package com.miderix.vmates.Utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppKillService extends Service {
    public AppKillService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, MyAlarmReceiver.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        // The alarm starts now and repeats about every 1000 ms. RTC_WAKEUP wakes the device, and
        // inexact repeating lets the system batch or stretch the interval.
        alarmService.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }
}
