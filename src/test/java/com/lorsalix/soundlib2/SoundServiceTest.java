package com.lorsalix.soundlib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void showsForegroundNotification() {
    SoundService.start(app, null);
    Intent intent = shadowOf(app).getNextStartedService();
    SoundService service = Robolectric.buildService(SoundService.class, intent).create().startCommand(0, 1).get();

    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("my_channel_01", notification.getChannelId());
    assertEquals(R.drawable.run_shoe_small, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());
  }
}
