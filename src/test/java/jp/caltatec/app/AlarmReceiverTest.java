/*
 * Checks, under Robolectric, what the alarm receiver does for three kinds of broadcast: a ring, a
 * boot and a follow-up. Every test goes through receive, which stores a saved alarm list, delivers
 * the broadcast, runs the main looper and returns how many alarms the shadow AlarmManager then
 * holds.
 */
package jp.caltatec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
  final Application app = RuntimeEnvironment.getApplication();

  /**
   * Exact alarms are granted before each test so scheduling is not refused; MainActivityTest
   * covers the path taken when they are not.
   */
  @Before public void grantExactAlarms() { ShadowAlarmManager.setCanScheduleExactAlarms(true); }

  int receive(Intent i) {
    // Written with commit so the list is in storage before the broadcast is handled. The null
    // entry is a day with no alarm, so two of the three entries are set, which is why the ring and
    // boot tests expect 2.
    app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("alarms", "[\"6:00\",null,\"6:30\"]").commit();
    app.sendBroadcast(i);
    // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
    // alarms are counted.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size();
  }

  @Test public void ringingStartsTheServiceAndRegistersTheWeekAgain() {
    assertEquals(2, receive(new Intent(app, AlarmReceiver.class)));
    assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test public void bootRegistersTheWeekAndRingsNothing() {
    assertEquals(2, receive(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void followUpPostsNotification99ThatOpensTheApp() {
    // A follow-up schedules nothing even with a saved list, so the count stays 0; it posts
    // notification 99 on channel "follow" instead.
    assertEquals(0, receive(new Intent(app, AlarmReceiver.class).putExtra("follow", true)));
    assertNull(shadowOf(app).getNextStartedService());
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(99);
    assertEquals("follow", n.getChannelId());
    assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }
}
