/*
 * Checks the whole life of the ringing service. Once started it must be in the foreground with a
 * full-screen notification, play the default alarm sound on a loop and hold a wake lock.
 * Destroying it must release both the player and the lock.
 */
package jp.caltatec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
  @Test public void ringsWithAFullScreenNotificationUntilDestroyed() {
    // Robolectric's media player needs known media info for a data source before it can be
    // prepared; this gives the default alarm tone a 30000 ms length and no preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
      RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(30000, 0));
    // Flags 0 and start id 1, as a single plain start would pass.
    ServiceController<AlarmService> c = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
    AlarmService s = c.get();
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals("wake", n.getChannelId());
    // The full-screen intent carries alarm=true, the extra MainActivity reads to begin the wake
    // game.
    assertTrue(shadowOf(n.fullScreenIntent).getSavedIntent().getBooleanExtra("alarm", false));
    MediaPlayer player = s.player;
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    assertTrue(player.isLooping());
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    c.destroy();
    // END is the state after release(), so destroying the service must release the player, not
    // only stop it.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertFalse(lock.isHeld());
  }
}
