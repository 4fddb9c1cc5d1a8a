/*
 * Turns the saved weekday times into exact alarm-clock alarms and handles them when they fire. A
 * fired alarm starts the ringing service and reschedules, which moves that weekday a week ahead. A
 * follow-up broadcast only posts a reminder, and any broadcast carrying an action only rebuilds
 * the schedule.
 */
package jp.caltatec.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;

/** 曜日ごとの設定に合わせてOSへアラームを預け、再起動後も同じ予定へ巻き戻す。 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) {
    if (i.getAction() != null) { schedule(c); return; }
    // Set by the bridge's follow call five minutes earlier; notification id 99 replaces an earlier
    // reminder rather than stacking.
    if (i.getBooleanExtra("follow", false)) {
      NotificationManager nm = c.getSystemService(NotificationManager.class);
      nm.createNotificationChannel(new NotificationChannel("follow", "5分後の呼びかけ", NotificationManager.IMPORTANCE_HIGH));
      nm.notify(99, new Notification.Builder(c, "follow")
        .setSmallIcon(R.drawable.chick).setContentTitle("ひよこが呼んでいるよ！")
        .setContentText("起きてる？ アサモクを開いて餌を受け取ろう").setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(c, 99, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)).build());
      return;
    }
    c.startForegroundService(new Intent(c, AlarmService.class));
    schedule(c);
  }
  /**
   * Reads "alarms" as a JSON array indexed Sunday=0 holding "H:mm" strings or null. For example,
   * slot 1 "6:30" becomes Monday 06:30 this week, or next week if that moment has passed. Without
   * exact-alarm permission on Android 12+, it returns before cancelling anything.
   */
  static void schedule(Context c) {
    try {
      AlarmManager m = c.getSystemService(AlarmManager.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !m.canScheduleExactAlarms()) return;
      JSONArray alarms = new JSONArray(c.getSharedPreferences("app", Context.MODE_PRIVATE).getString("alarms", "[]"));
      for (int d = 0; d < 7; d++) {
        // Request code d gives each weekday one slot, so cancel-then-set replaces it, and a day
        // cleared in the array loses its alarm.
        PendingIntent pi = PendingIntent.getBroadcast(c, d, new Intent(c, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        m.cancel(pi);
        if (d >= alarms.length() || alarms.isNull(d)) continue;
        // A time without a colon or digits throws; the catch logs it, and later days keep whatever
        // was set before.
        String[] t = alarms.getString(d).split(":");
        Calendar when = Calendar.getInstance();
        when.set(Calendar.DAY_OF_WEEK, d + 1);
        when.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
        when.set(Calendar.MINUTE, Integer.parseInt(t[1]));
        when.set(Calendar.SECOND, 0); when.set(Calendar.MILLISECOND, 0);
        if (when.getTimeInMillis() <= System.currentTimeMillis()) when.add(Calendar.WEEK_OF_YEAR, 1);
        m.setAlarmClock(new AlarmManager.AlarmClockInfo(when.getTimeInMillis(),
          PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE)), pi);
      }
    } catch (Exception e) { Log.e("Caltatec", "schedule", e); }
  }
}
