/*
 * Hosts the game page from app assets in a WebView and exposes a Native bridge for saving data,
 * setting weekday alarms, testing and stopping the ringing, a five-minute follow-up, and swapping
 * the launcher icon. An alarm launch carries the alarm extra. At creation it is handled once the
 * page finishes loading, and later through onNewIntent; both call startGame(true). Lifecycle and
 * back presses go to page functions first.
 */
package jp.caltatec.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 端末の中に置かれた本編を表示し、起床の瞬間と保存だけを担当する。 */
public class MainActivity extends Activity {
  WebView web;
  @Override public void onCreate(Bundle s) {
    super.onCreate(s);
    getWindow().setStatusBarColor(0xFFFFFAF0);
    getWindow().setNavigationBarColor(0xFFFFFAF0);
    // Remote inspection only for debuggable builds, so a release build's data and bridge stay closed.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    web = new WebView(this);
    android.widget.FrameLayout root = new android.widget.FrameLayout(this);
    root.addView(web, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // OSバーの領域をパディングとして確保する
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    // 明るい背景向けにステータスバーとナビゲーションバーのアイコンを暗くする
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // The page needs JavaScript and DOM storage; with file access off, android_asset URLs still
    // load.
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setAllowFileAccess(false);
    // Exposed to page scripts as window.Native; its methods run on a WebView thread, not the UI
    // thread.
    web.addJavascriptInterface(new Bridge(), "Native");
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() { @Override public void onPageFinished(WebView v, String u) {
      // Waits for page load because startGame is defined by the page's scripts. getIntent reflects
      // the newest launch because onNewIntent calls setIntent.
      if (getIntent().getBooleanExtra("alarm", false)) v.evaluateJavascript("startGame(true)", null);
    }});
    // ゲーム本編はアプリ内のアセットから読み込む
    web.loadUrl("file:///android_asset/index.html");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
  }
  @Override protected void onNewIntent(Intent i) {
    // setIntent keeps a later page reload consistent with the newest launch, while an already
    // loaded page gets startGame at once.
    super.onNewIntent(i); setIntent(i);
    if (i.getBooleanExtra("alarm", false)) web.evaluateJavascript("startGame(true)", null);
  }
  @Override protected void onPause() {
    // The page's motion is suspended before the WebView itself pauses, and resumed only after it
    // is running again.
    if (web != null) { web.evaluateJavascript("if(window.PetMotion)PetMotion.suspend()", null); web.onPause(); } super.onPause(); }
  @Override protected void onResume() { super.onResume(); if (web != null) { web.onResume(); web.evaluateJavascript("if(window.PetMotion)PetMotion.resume()", null); } }
  @Override public void onBackPressed() {
    // The result arrives as JSON text, so only a literal true from systemBack lets the default
    // back action close the activity; anything else leaves the press to the page.
    web.evaluateJavascript("systemBack()", v -> { if ("true".equals(v)) super.onBackPressed(); });
  }
  /** JSから呼ばれるネイティブ機能。保存結果はcommitの成否をそのまま返す */
  class Bridge {
    @JavascriptInterface public boolean motionReduced() {
      // Reports reduced motion when the animator duration scale is 0; an unset value counts as 1.
      return android.provider.Settings.Global.getFloat(getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }
    /**
     * Returns an empty string when nothing has been saved yet.
     */
    @JavascriptInterface public String load() { return getSharedPreferences("app", MODE_PRIVATE).getString("data", ""); }
    /**
     * commit writes synchronously, so the page learns whether the save reached disk.
     */
    @JavascriptInterface public boolean save(String json) { return getSharedPreferences("app", MODE_PRIVATE).edit().putString("data", json).commit(); }
    /**
     * Enabling first avoids a
     * moment with neither component enabled.
     */
    @JavascriptInterface public void hatch()  { runOnUiThread(() -> { PackageManager p = getPackageManager(); p.setComponentEnabledSetting(new android.content.ComponentName(MainActivity.this, "jp.caltatec.app.Chick"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP); p.setComponentEnabledSetting(new android.content.ComponentName(MainActivity.this, "jp.caltatec.app.Egg"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP); }); }
    /**
     * Reverse of hatch with the same enable-before-disable order; DONT_KILL_APP keeps this process
     * running while the launcher alias changes.
     */
    @JavascriptInterface public void egg()    { runOnUiThread(() -> { PackageManager p = getPackageManager(); p.setComponentEnabledSetting(new android.content.ComponentName(MainActivity.this, "jp.caltatec.app.Egg"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP); p.setComponentEnabledSetting(new android.content.ComponentName(MainActivity.this, "jp.caltatec.app.Chick"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP); }); }
    // 保存データとアラームを消し、アイコンを卵に戻す
    @JavascriptInterface public void reset() {
      stopService(new Intent(MainActivity.this, AlarmService.class));
      // Clearing the whole file also drops the saved weekday times.
      getSharedPreferences("app", MODE_PRIVATE).edit().clear().commit();
      AlarmManager am = getSystemService(AlarmManager.class);
      // Codes 0–99 cover weekday slots 0–6, the test alarm 90 and the follow-up 99; PendingIntent
      // matching ignores extras, so the follow-up is cancelled too.
      for (int d = 0; d < 100; d++) am.cancel(PendingIntent.getBroadcast(MainActivity.this, d, new Intent(MainActivity.this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      runOnUiThread(() -> { PackageManager p = getPackageManager(); p.setComponentEnabledSetting(new android.content.ComponentName(MainActivity.this, "jp.caltatec.app.Egg"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP); p.setComponentEnabledSetting(new android.content.ComponentName(MainActivity.this, "jp.caltatec.app.Chick"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP); });
    }
    // 本番と同じAlarmReceiverの経路を、10秒後に鳴らして検証する
    @JavascriptInterface public String testAlarm() {
      AlarmManager am = getSystemService(AlarmManager.class);
      // Without exact-alarm permission on Android 12+, opens that settings screen and returns a
      // message for the page to show instead of scheduling.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) { runOnUiThread(() -> startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, android.net.Uri.parse("package:" + getPackageName())))); return "正確なアラームを許可してから、もう一度お試しください"; }
      // Code 90 lies outside the weekday slots, so the test never replaces a weekly alarm. With no
      // action and no follow extra, AlarmReceiver treats it as a real alarm.
      am.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 10000, null), PendingIntent.getBroadcast(MainActivity.this, 90, new Intent(MainActivity.this, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
      return "10秒後に鳴ります。アプリを閉じても試せます";
    }
    /**
     * Stopping the service runs its onDestroy, which ends the sound and the wake lock.
     */
    @JavascriptInterface public void stop() { stopService(new Intent(MainActivity.this, AlarmService.class)); }
    @JavascriptInterface public String alarms(String json) {
      // apply updates the in-memory preferences at once, so schedule below reads the new array,
      // and the times stay saved even when permission is missing.
      getSharedPreferences("app", MODE_PRIVATE).edit().putString("alarms", json).apply();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms()) { runOnUiThread(() -> startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, android.net.Uri.parse("package:" + getPackageName())))); return "正確なアラームを許可して、戻ったらもう一度保存してください"; }
      AlarmReceiver.schedule(MainActivity.this); return "曜日ごとのアラームを予約しました";
    }
    /**
     * 300000 ms is five minutes. setExactAndAllowWhileIdle fires even in Doze. Without exact-alarm
     * permission, the call does nothing and reports nothing.
     */
    @JavascriptInterface public void follow() { AlarmManager m = (AlarmManager) getSystemService(ALARM_SERVICE); if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || m.canScheduleExactAlarms()) m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000, PendingIntent.getBroadcast(MainActivity.this, 99, new Intent(MainActivity.this, AlarmReceiver.class).putExtra("follow", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)); }
  }
}
