/*
 * Checks SoundService through RobolectricHost: each test sends requests with the static calls,
 * hands them over with deliver(), moves the main looper's clock to run the countdown, then waits
 * on the worker threads for players to start or for the service to stop. Players are recorded in
 * the order the service makes them, so host.players and host.elapsedAtStart show which files
 * played and at which second. setUp builds a fresh host for each test, and that test's first
 * deliver() creates the service.
 */
package com.lorsalix.soundlib2;

import static com.lorsalix.soundlib2.RobolectricHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.os.SystemClock;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundServiceTest {
  private RobolectricHost host;
  private ShadowVibrator vibrator;

  @Before
  public void setUp() throws Exception {
    host = new RobolectricHost();
    vibrator = shadowOf(host.app.getSystemService(Vibrator.class));
  }

  @Test
  public void showsForegroundNotification() {
    SoundService.start(host.app, null);
    // The first deliver() runs create and startCommand; the foreground notification must exist
    // even when the asset is null.
    Notification notification = shadowOf(host.deliver()).getLastForegroundNotification();

    assertEquals("my_channel_01", notification.getChannelId());
    assertEquals(R.drawable.run_shoe_small, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());
  }

  @Test
  public void instantPlayReplacesThePreviousSound() throws Exception {
    SoundService.start(host.app, "beep.wav");
    host.deliver();
    host.awaitStarted(1, "beep.wav");

    SoundService.start(host.app, "bell.wav");
    host.deliver();
    host.awaitStarted(2, "bell.wav");
    // The first player has been released rather than left playing beside the second.
    assertEquals(State.END, host.players.get(0).getState());
  }

  @Test
  public void scheduledPlayVibratesAtEachOffsetThenStops() throws Exception {
    // Taken before anything runs, so the total time at the end can be checked against it.
    long start = SystemClock.uptimeMillis();
    SoundService.startScheduled(host.app, "beep.wav", 1);
    SoundService service = host.deliver();
    SoundService.startScheduled(host.app, "bell.wav", 3);
    host.deliver();

    host.advanceSeconds(1);
    host.awaitStarted(1, "beep.wav");
    assertEquals(200, vibrator.getMilliseconds());
    ShadowVibrator.reset();

    host.advanceSeconds(2);
    host.awaitStarted(2, "bell.wav");
    assertEquals(200, vibrator.getMilliseconds());
    assertEquals(State.END, host.players.get(0).getState());
    // Offsets count from the start of the countdown, not from each request: bell, asked for at 3,
    // starts 2 s after beep.
    assertEquals(List.of(1, 3), host.elapsedAtStart);

    await(() -> shadowOf(service).isStoppedBySelf());
    assertEquals(State.END, host.players.get(1).getState());
    // 3 s after the last file starts, then the 500 ms of every stop.
    assertEquals(start + 3000 + 3000 + 500, SystemClock.uptimeMillis());
  }

  @Test
  public void fileAtOffsetZeroPlaysAtTheFirstTick() throws Exception {
    // Built without an intent, so no tick runs until onStartCommand is called below.
    SoundService service = Robolectric.buildService(SoundService.class).create().get();
    SoundService.startScheduled(host.app, "beep.wav", 0);
    // Called directly, as deliver() would run the first tick at once; on a device the looper
    // reaches it a few milliseconds after the timer starts.
    service.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
    ShadowSystemClock.advanceBy(Duration.ofMillis(5));
    // Idling for zero time runs only the tasks the 5 ms made due.
    host.advanceSeconds(0);

    host.awaitStarted(1, "beep.wav");
    assertEquals(List.of(0), host.elapsedAtStart);
  }

  @Test
  public void requestWhileTheLastFileStartsBeginsANewCountdown() throws Exception {
    // Holds beep's player as it is made, so bell is requested while the last file is still
    // starting.
    host.startSlowly("beep.wav", 2);
    SoundService.startScheduled(host.app, "bell.wav", 3);
    host.deliver();
    host.slowStart.countDown();

    // Had bell joined the old countdown, it would be due at second 3 and would start after this 1
    // s; the sleep gives a worker time to make it.
    host.advanceSeconds(1);
    Thread.sleep(100);
    assertEquals(1, host.players.size());
    // Three seconds into the new countdown, bell is due.
    host.advanceSeconds(2);
    host.awaitStarted(2, "bell.wav");
  }

  @Test
  public void elapsedTimeCountsSecondsSinceTheCountdownStarted() {
    SoundService.startScheduled(host.app, "beep.wav", 10);
    host.deliver();
    host.advanceSeconds(3);

    assertEquals(3, SoundService.getElapsedTime());
  }

  @Test
  public void stopReleasesThePlayerAndDropsTheQueue() throws Exception {
    SoundService.startScheduled(host.app, "beep.wav", 1);
    SoundService service = host.deliver();
    SoundService.startScheduled(host.app, "bell.wav", 3);
    host.deliver();
    host.advanceSeconds(1);
    host.awaitStarted(1, "beep.wav");

    // Stops at second 1, with bell still queued for second 3.
    SoundService.stop(host.app);
    host.deliver();
    await(() -> shadowOf(service).isStoppedBySelf());
    assertEquals(State.END, host.players.get(0).getState());
    // Stopping resets the elapsed time.
    assertEquals(0, SoundService.getElapsedTime());

    // Runs well past bell's offset to show that it was dropped.
    host.advanceSeconds(5);
    Thread.sleep(100);
    assertEquals(1, host.players.size());
  }

  @Test
  public void stopWhileAFileStartsReleasesIt() throws Exception {
    // beep's player is held as it is made while the stop and a new request arrive.
    host.startSlowly("beep.wav", 1);
    SoundService.stop(host.app);
    host.deliver();
    SoundService.startScheduled(host.app, "bell.wav", 5);
    host.deliver();
    host.slowStart.countDown();
    host.awaitStarted(1, "beep.wav");
    // Once it is released from the hold, beep reaches the player's end state: the stop applies to
    // a file that was still starting.
    assertEquals(State.END, host.players.get(0).getState());
  }

  @Test
  public void restartWithoutAnIntentStopsTheService() {
    SoundService service = Robolectric.buildService(SoundService.class).create().get();
    // A restart with no intent has nothing to play, so the service stops itself at once.
    service.onStartCommand(null, Service.START_FLAG_RETRY, 1);

    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  // The rules that scheduled and instant play rest on.

  @Test
  public void missingAssetPlaysNothingAndTheServiceGoesOn() throws Exception {
    SoundService.start(host.app, "missing.wav");
    host.deliver();
    SoundService.start(host.app, "beep.wav");
    host.deliver();

    host.awaitStarted(1, "beep.wav");
    // No player is made for the missing asset, and the next request is still served.
    assertEquals(1, host.players.size());
  }

  @Test
  public void secondFileAtTheSameOffsetReplacesTheFirst() throws Exception {
    SoundService.startScheduled(host.app, "beep.wav", 1);
    host.deliver();
    SoundService.startScheduled(host.app, "bell.wav", 1);
    host.deliver();

    host.advanceSeconds(1);
    host.awaitStarted(1, "bell.wav");
    // Only bell is made: a second file at an offset takes that offset's place instead of adding a
    // player.
    assertEquals(1, host.players.size());
  }

  @Test
  public void laterRequestJoinsTheRunningCountdown() throws Exception {
    // beep at second 10 is never reached in this test.
    SoundService.startScheduled(host.app, "beep.wav", 10);
    host.deliver();
    host.advanceSeconds(2);
    SoundService.startScheduled(host.app, "bell.wav", 3);
    host.deliver();

    host.advanceSeconds(1);
    host.awaitStarted(1, "bell.wav");
    // bell's 3 is counted from the countdown that was already 2 s in, so it starts 1 s after its
    // request.
    assertEquals(List.of(3), host.elapsedAtStart);
  }
}
