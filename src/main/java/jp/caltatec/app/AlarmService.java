/*
 * Foreground service that loops the default alarm sound under a partial wake lock and shows an
 * ongoing alarm notification whose tap or full-screen launch opens MainActivity in game mode. It
 * runs until the bridge calls stopService, which triggers onDestroy to release the player and
 * lock.
 */
package jp.caltatec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/** OSのアラームで起動し、アプリが一時停止しても鳴り続けるフォアグラウンドサービス。 */
public class AlarmService extends Service {
  /**
   * Kept across repeated start commands, so a second start while ringing does not open a second
   * player.
   */
  MediaPlayer player; PowerManager.WakeLock lock;
  @Override public IBinder onBind(Intent i) { return null; }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    NotificationChannel ch = new NotificationChannel("wake", "起床アラーム", NotificationManager.IMPORTANCE_HIGH);
    // The channel is silent because the looping MediaPlayer supplies the sound.
    ch.setSound(null, null); nm.createNotificationChannel(ch);
    PendingIntent pi = PendingIntent.getActivity(this, 42,
      new Intent(this, MainActivity.class).putExtra("alarm", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Must come promptly after AlarmReceiver's startForegroundService call.
    startForeground(1, new Notification.Builder(this, "wake").setSmallIcon(R.drawable.chick)
      .setContentTitle("アサモク • 起きる時間だよ").setContentText("タップして起床ゲームを開始")
      .setContentIntent(pi).setFullScreenIntent(pi, true).setOngoing(true).setCategory(Notification.CATEGORY_ALARM).build());
    if (player == null) try {
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
      player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
      player.setLooping(true); player.prepare(); player.start();
      lock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "caltatec:alarm");
      // Times out after 600000 ms, or 10 minutes, even if the service is never stopped.
      lock.acquire(10 * 60 * 1000L);
    } catch (Exception e) { Log.e("Caltatec", "sound", e); }
    return START_NOT_STICKY;
  }
  @Override public void onDestroy() {
    if (player != null) { player.release(); player = null; }
    // isHeld guards against releasing a lock that has already timed out, which would throw.
    if (lock != null && lock.isHeld()) lock.release(); super.onDestroy();
  }
}
