/*
 * Each broadcast re-arms a wakeup alarm that delivers back to this same receiver, then starts
 * MainService, so the receiver keeps triggering itself and restarting the service.
 */
package com.welrevan.eduease;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("devuser1log", "Receive BroadCast" + intent);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, MainReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(
                Context.ALARM_SERVICE);
        // The alarm is due at once, and because the same PendingIntent is reused each time, a new
        // set replaces the pending alarm rather than adding a second one.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
        Log.d("devuser1log", "Receiver Set Alarm");
        context.startService(new Intent(context, MainService.class));
    }
}
