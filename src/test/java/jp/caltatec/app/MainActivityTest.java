/*
 * Drives MainActivity and its JavaScript bridge "Native" under Robolectric: page load, saved game,
 * weekly alarms, the exact-alarm permission path, ringing and follow-up, icon switching, pet
 * motion and back handling. The static helpers build the launcher intent, start the activity and
 * fetch its shadow WebView and bridge; Launcher reuses launcher and loaded. Bridge methods are
 * called directly rather than from JavaScript, so their returned strings are what the page would
 * receive.
 */
package jp.caltatec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * The shadow records every alarm set or cancelled; the scheduling tests read it.
   */
  final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

  @Before public void grantExactAlarms() { ShadowAlarmManager.setCanScheduleExactAlarms(true); }

  static Intent launcher() {
    // The launcher activity is resolved through the package manager rather than named, so the
    // result follows whichever entry is enabled: Egg at first, Chick after hatch.
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("jp.caltatec.app");
    return i.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0).activityInfo.getComponentName());
  }
  /**
   * setup runs create, start, postCreate, resume and visible, so the page request and the bridge
   * are in place on return.
   */
  static ActivityController<MainActivity> start(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup(); }
  /** Starts the activity and finishes loading its page, as the WebView does. */
  static ActivityController<MainActivity> loaded(Intent i) {
    ActivityController<MainActivity> c = start(i);
    // Robolectric's WebView never finishes loading by itself, so the client's callback is called
    // by hand with the last loaded URL.
    web(c).getWebViewClient().onPageFinished(c.get().web, web(c).getLastLoadedUrl());
    return c;
  }
  static ShadowWebView web(ActivityController<MainActivity> c) { return shadowOf(c.get().web); }
  static MainActivity.Bridge bridge(ActivityController<MainActivity> c) { return (MainActivity.Bridge) web(c).getJavascriptInterface("Native"); }
  /**
   * Started activities are queued; each call takes the next one off the queue.
   */
  String settingsOpened() { return shadowOf(app).getNextStartedActivity().getAction(); }

  /** Keeps what the activity asks of WebView's remote inspection, which Robolectric drops. */
  @Implements(WebView.class) public static class InspectionShadow extends ShadowWebView {
    /**
     * Boxed so that null means the activity made no call at all.
     */
    static Boolean inspectable;
    @Implementation public static void setWebContentsDebuggingEnabled(boolean on) { inspectable = on; }
  }

  @Config(shadows = InspectionShadow.class)
  @Test public void opensThePageFromTheEggIcon() throws Exception {
    assertEquals("jp.caltatec.app.Egg", launcher().getComponent().getClassName());
    ActivityController<MainActivity> c = start(launcher());
    assertEquals("file:///android_asset/index.html", web(c).getLastLoadedUrl());
    // read() returns -1 at end of stream, so a positive first byte shows the packaged page exists
    // and is not empty.
    assertTrue(c.get().getAssets().open("index.html").read() > 0);
    assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);
    // A release build is not open to remote inspection; a debuggable one is.
    assertEquals(Boolean.FALSE, InspectionShadow.inspectable);
    // Setting the flag on the shared application info makes the next start see a debuggable build.
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    start(launcher());
    assertEquals(Boolean.TRUE, InspectionShadow.inspectable);
  }

  @Test public void keepsTheGameAcrossStarts() {
    // load gives an empty string when nothing is saved; each start builds a new activity, so the
    // game survives only through storage.
    assertEquals("", bridge(start(launcher())).load());
    assertTrue(bridge(start(launcher())).save("{\"food\":2}"));
    assertEquals("{\"food\":2}", bridge(start(launcher())).load());
  }

  @Test public void schedulesEachSetDayAndCancelsClearedOnes() {
    MainActivity.Bridge b = bridge(start(launcher()));
    // Indexes run from Sunday at 0, so "7:05" at index 1 lands on Monday and "22:30" at index 5 on
    // Friday; the nulls schedule nothing.
    assertEquals("曜日ごとのアラームを予約しました", b.alarms("[null,\"7:05\",null,null,null,\"22:30\",null]"));
    List<ScheduledAlarm> set = alarms.getScheduledAlarms();
    assertEquals(2, set.size());
    long now = System.currentTimeMillis();
    for (ScheduledAlarm a : set) {
      Calendar when = Calendar.getInstance();
      when.setTimeInMillis(a.getAlarmClockInfo().getTriggerTime());
      boolean monday = when.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
      assertEquals(monday ? Calendar.MONDAY : Calendar.FRIDAY, when.get(Calendar.DAY_OF_WEEK));
      assertEquals(monday ? "7:05" : "22:30", when.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", when.get(Calendar.MINUTE)));
      // Each trigger is the next occurrence: after now and at most seven days ahead.
      assertTrue(when.getTimeInMillis() > now && when.getTimeInMillis() <= now + 7 * 86400000L);
    }
    // Entries past the end of a shorter array count as cleared, so Friday's alarm is cancelled and
    // only Monday's remains.
    b.alarms("[null,\"7:05\"]");
    assertEquals(1, alarms.getScheduledAlarms().size());

    b.alarms("[\"x\"]");
    // "x" is not a time; the bridge logs the NumberFormatException under tag Caltatec rather than
    // throwing it to the page.
    assertTrue(ShadowLog.getLogsForTag("Caltatec").get(0).throwable instanceof NumberFormatException);
  }

  @Test public void withoutExactAlarmsOpensTheSetting() {
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    MainActivity.Bridge b = bridge(start(launcher()));
    // Drops activities started during setup so settingsOpened sees only what the bridge opens.
    shadowOf(app).clearNextStartedActivities();
    assertEquals("正確なアラームを許可して、戻ったらもう一度保存してください", b.alarms("[\"7:00\"]"));
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settingsOpened());
    assertEquals("正確なアラームを許可してから、もう一度お試しください", b.testAlarm());
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settingsOpened());
    // The follow-up also schedules nothing while exact alarms are refused.
    b.follow();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test public void ringingNotificationStartsTheWakeGame() {
    ActivityController<MainActivity> c = loaded(new Intent(launcher()).putExtra("alarm", true));
    // The alarm extra at launch makes the finished page start the game; a plain launch resumes the
    // pet motion instead.
    assertEquals("startGame(true)", web(c).getLastEvaluatedJavascript());

    c = loaded(launcher());
    assertEquals("if(window.PetMotion)PetMotion.resume()", web(c).getLastEvaluatedJavascript());
    // newIntent covers an activity that is already open when the ringing notification is tapped.
    c.newIntent(new Intent(app, MainActivity.class).putExtra("alarm", true));
    assertEquals("startGame(true)", web(c).getLastEvaluatedJavascript());
  }

  @Test public void finishingTheGameStopsRingingAndCallsBackInFiveMinutes() {
    MainActivity.Bridge b = bridge(start(launcher()));
    b.stop();
    assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    long now = System.currentTimeMillis();
    b.follow();
    ScheduledAlarm a = alarms.getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
    // 300000 ms is five minutes; the 1000 ms delta allows for time passing between now and the
    // call. The follow extra is what AlarmReceiverTest shows turns the broadcast into notification
    // 99.
    assertEquals(now + 300000, a.getTriggerAtMs(), 1000);
    assertTrue(shadowOf(a.operation).getSavedIntent().getBooleanExtra("follow", false));
  }

  @Test public void testAlarmRingsInTenSeconds() {
    long now = System.currentTimeMillis();
    assertEquals("10秒後に鳴ります。アプリを閉じても試せます", bridge(start(launcher())).testAlarm());
    ScheduledAlarm a = alarms.getNextScheduledAlarm();
    // 10000 ms is ten seconds; it is set as an alarm clock like the weekly ones and is delivered
    // to AlarmReceiver.
    assertEquals(now + 10000, a.getAlarmClockInfo().getTriggerTime(), 1000);
    assertEquals(AlarmReceiver.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
  }

  @Test public void hatchSwitchesTheIconAndResetStartsOver() {
    MainActivity.Bridge b = bridge(start(launcher()));
    b.hatch();
    assertEquals("jp.caltatec.app.Chick", launcher().getComponent().getClassName());
    b.egg();
    assertEquals("jp.caltatec.app.Egg", launcher().getComponent().getClassName());

    // Four alarms follow: two from the array, the test alarm and the follow-up. Saving and
    // hatching give reset more state to undo.
    b.save("{}"); b.alarms("[\"7:00\",\"7:00\"]"); b.testAlarm(); b.follow(); b.hatch();
    assertEquals(4, alarms.getScheduledAlarms().size());
    // reset must clear the saved game and stored alarms, cancel every scheduled alarm, stop the
    // ringing service and bring the Egg icon back.
    b.reset();
    assertEquals("", b.load());
    assertFalse(app.getSharedPreferences("app", Context.MODE_PRIVATE).contains("alarms"));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals("jp.caltatec.app.Egg", launcher().getComponent().getClassName());
  }

  @Test public void petMotionFollowsTheSystemAndTheActivity() {
    ActivityController<MainActivity> c = start(launcher());
    assertFalse(bridge(c).motionReduced());
    // An animator duration scale of 0 means animations are turned off; the same activity now
    // reports true, so motionReduced reads the setting at each call.
    Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
    assertTrue(bridge(c).motionReduced());
    c.pause();
    assertEquals("if(window.PetMotion)PetMotion.suspend()", web(c).getLastEvaluatedJavascript());
    c.resume();
    assertEquals("if(window.PetMotion)PetMotion.resume()", web(c).getLastEvaluatedJavascript());
  }

  @Test public void backAsksThePageFirst() {
    MainActivity a = start(launcher()).get();
    // Back is first offered to the page through systemBack(); the activity finishes only when that
    // callback gets "true".
    a.onBackPressed();
    assertEquals("systemBack()", shadowOf(a.web).getLastEvaluatedJavascript());
    // The callback receives the script's result as a JSON string, here "false", so the page keeps
    // the back press.
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertFalse(a.isFinishing());
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertTrue(a.isFinishing());
  }
}
