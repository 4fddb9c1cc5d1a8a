/*
 * A runnable entry rather than a check: it opens the main activity through the launcher intent,
 * finishes the page load and prints what the WebView was given, so start-up can be inspected from
 * a console.
 */
package jp.caltatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does: mvn -q test -Dtest=Launcher [-Dalarm=true] */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test public void start() {
    Intent i = MainActivityTest.launcher();
    // The ringing notification opens the app with this extra.
    if (Boolean.getBoolean("alarm")) i.putExtra("alarm", true);
    // loaded fires onPageFinished, so the printed script is the one the activity runs once the
    // page is up.
    MainActivity a = MainActivityTest.loaded(i).get();
    ShadowWebView web = shadowOf(a.web);
    System.out.println("started:   " + i.getComponent().getClassName() + " -> " + a.getClass().getName());
    System.out.println("page:      " + web.getLastLoadedUrl());
    System.out.println("Native:    " + web.getJavascriptInterface("Native"));
    System.out.println("evaluated: " + web.getLastEvaluatedJavascript());
  }
}
