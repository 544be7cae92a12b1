package com.lorsalix.soundlib2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs SoundService as Android would, from the intents that its static calls send. */
class RobolectricHost {
  final Application app = RuntimeEnvironment.getApplication();
  /** Every player the service makes, in order; its data source is the asset's name. */
  final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
  /** SoundService.getElapsedTime() as each player was made. */
  final List<Integer> elapsedAtStart = new CopyOnWriteArrayList<>();
  /** startSlowly sets it to hold each new player up to 1 s, as a file that is slow to start. */
  volatile CountDownLatch slowStart = new CountDownLatch(0);
  private ServiceController<SoundService> controller;
  private int startId;

  RobolectricHost() throws IOException {
    Map<Long, String> names = new HashMap<>();
    for (String name : app.getAssets().list("")) {
      if (name.endsWith(".wav")) {
        try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
          names.put(afd.getStartOffset(), name);
        }
      }
    }
    DataSource.setFileDescriptorTransform((fd, offset) -> names.get(offset));
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> {
      elapsedAtStart.add(SoundService.getElapsedTime());
      players.add(shadow);
      try {
        slowStart.await(1, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    });
  }

  /** Hands the intent that the last static call sent to the service, creating it the first time. */
  SoundService deliver() {
    Intent intent = shadowOf(app).getNextStartedService();
    if (controller == null) {
      controller = Robolectric.buildService(SoundService.class, intent).create();
    }
    return controller.withIntent(intent).startCommand(0, ++startId).get();
  }

  /** Schedules the first file and runs the countdown to it, holding its player as it is made. */
  void startSlowly(String asset, int seconds) throws InterruptedException {
    slowStart = new CountDownLatch(1);
    SoundService.startScheduled(app, asset, seconds);
    deliver();
    advanceSeconds(seconds);
    await(() -> players.size() == 1);
  }

  void advanceSeconds(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** Waits for the service's worker threads. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
    Thread.sleep(20); // lets the worker finish the task that got there
  }

  /**
   * Waits until the player made n-th (from 1) has started the asset. END counts too: the service
   * releases only players that started, and after the last scheduled file it does so at once.
   */
  void awaitStarted(int n, String asset) throws InterruptedException {
    await(() -> players.size() >= n
        && EnumSet.of(State.STARTED, State.END).contains(players.get(n - 1).getState()));
    assertEquals(DataSource.toDataSource(asset), players.get(n - 1).getDataSource());
  }
}
