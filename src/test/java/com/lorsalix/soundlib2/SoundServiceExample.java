/*
 * Drives the library the way an app would, with one instant play and then two files scheduled 2
 * and 4 s into a countdown. It prints when each player starts and how long the vibrator ran, then
 * waits for the service to stop itself.
 */
package com.lorsalix.soundlib2;

import static com.lorsalix.soundlib2.RobolectricHost.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

/**
 * A short run of the library as an app would call it, with Robolectric as Android:
 * mvn -q -B test -Dtest=SoundServiceExample 2>/dev/null
 */
@RunWith(RobolectricTestRunner.class)
public class SoundServiceExample {
  @Test
  public void playAndSchedule() throws Exception {
    RobolectricHost host = new RobolectricHost();
    ShadowVibrator vibrator = shadowOf(host.app.getSystemService(Vibrator.class));

    SoundService.start(host.app, "chime.wav");
    // This first deliver() creates the service, so later deliveries go to this same instance.
    SoundService service = host.deliver();
    host.awaitStarted(1, "chime.wav");
    System.out.println("at once: chime.wav started");

    SoundService.startScheduled(host.app, "beep.wav", 2);
    host.deliver();
    SoundService.startScheduled(host.app, "bell.wav", 4);
    host.deliver();

    String[] scheduled = {"beep.wav", "bell.wav"};
    for (int i = 0; i < scheduled.length; i++) {
      // Clears the vibration total, so that getMilliseconds() reports only the start in this step.
      ShadowVibrator.reset();
      host.advanceSeconds(2);
      // Player 1 is chime.wav, so the scheduled files are players 2 and 3.
      host.awaitStarted(i + 2, scheduled[i]);
      System.out.println("after " + host.elapsedAtStart.get(i + 1) + " s: " + scheduled[i]
          + " started, vibrated " + vibrator.getMilliseconds() + " ms");
    }

    // No stop is sent; the service ends on its own after the last scheduled file.
    await(() -> shadowOf(service).isStoppedBySelf());
    System.out.println("the service stopped itself");
  }
}
