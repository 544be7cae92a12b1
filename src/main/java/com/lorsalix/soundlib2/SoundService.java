/*
 * A started, unbound Android service that plays audio assets either at once or at scheduled second
 * offsets, driven by intents built by its static helpers. Instant requests go to a two-thread
 * executor that replaces instantPlayer. Scheduled requests are stored in queue by offset, and the
 * first one into an empty queue starts a 45-minute countdown. On each one-second tick the
 * countdown looks up the elapsed second, then vibrates and plays that file into player on the
 * executor. When the queue drains after a play, or a STOP intent arrives, stopPlayer cancels the
 * timer, clears the queue, releases player and stops the service.
 */
package com.lorsalix.soundlib2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SoundService extends Service {
  private static final String TAG = "SFX_";



  private MediaPlayer player;
  private MediaPlayer instantPlayer;
  private CountDownTimer timer;
  /**
   * Maps offset in seconds to asset name, so a second request for the same offset replaces the
   * first. It is synchronized because executor threads check and clear it while the main thread
   * adds to it.
   */
  private Map<Integer, String> queue = Collections.synchronizedMap(new LinkedHashMap<>());

  private Executor executor;
  /**
   * Static so getElapsedTime can read it without a service instance; startTimer and stopPlayer
   * reset it to 0.
   */
  private static int elapsedTime;


  @Override
  public void onCreate() {
    super.onCreate();

    // From Android 8, a service launched with startForegroundService must call startForeground
    // soon after, and its notification needs a registered channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String NOTIFICATION_CHANNEL_ID = "my_channel_01";
      NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      manager.createNotificationChannel(channel);

      Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(R.drawable.run_shoe_small)
        .setLargeIcon(getNotificationLargeBitmap())
        .setContentTitle("")
        .setContentText("")
        .build();

      startForeground(1, notification);
    }

    if (executor == null) {
      // The two threads are shared by instant plays, scheduled plays and the delayed stopSelf.
      executor = Executors.newFixedThreadPool(2);
    }
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A restarted sticky service is handed a null intent, and here that just stops it.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }

    boolean shouldStop = intent.getBooleanExtra("STOP", false);

    // There is no early return: the STOP intent carries neither FN nor D, so it falls into the
    // instant branch, where play(null, instantPlayer) hands back instantPlayer unchanged.
    if (shouldStop) {
      stopPlayer();
    }

    String FILE_NAME = intent.getStringExtra("FN");

    if (intent.hasExtra("D")) {
      int offset = intent.getIntExtra("D", 0);

      // Read before the put, so only a request arriving at an empty queue starts the timer. For
      // offsets 0, 30 and 60 sent in order, the timer starts once and the later two join that
      // countdown.
      boolean isEmpty = queue.isEmpty();

      queue.put(offset, FILE_NAME);

      Log.d(TAG, "onHandleIntent: received scheduled sound-file.. " + "FILE_NAME:" + FILE_NAME + " duration:" + offset);

      if (isEmpty) {
        startTimer();
      }
    } else {
      Log.d(TAG, "onHandleIntent: received instant sound-file.. " + "FILE_NAME:" + FILE_NAME);

      executor.execute(() -> {
        Log.d(TAG, "onHandleIntent: received instant sound-file.. " + "FILE_NAME:" + FILE_NAME);

        synchronized (SoundService.this) {
          instantPlayer = play(FILE_NAME, instantPlayer);
        }
      });
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Takes the same lock as the player swaps, so a release cannot interleave with play replacing
   * player.
   */
  private synchronized void stopPlayer() {
    Log.d(TAG, "onHandleIntent: received STOP");

    if (timer != null) {
      timer.cancel();
    }
    timer = null;

    queue.clear();

    releasePlayer(player);
    player = null;

    elapsedTime = 0;

    // stopSelf runs on the executor after 500 ms, so the calling thread is not blocked by the
    // wait.
    executor.execute(() -> {
      SystemClock.sleep(500);
      stopSelf();
    });
  }

  /**
   * The caller still holds its reference and must null it, since a released MediaPlayer cannot be
   * reused.
   */
  private void releasePlayer(MediaPlayer player) {
    if (player != null) {
      if (player.isPlaying()) {
        player.stop();
      }
      player.reset();
      player.release();
    }
  }

  /**
   * Returns the given player for a null name, and null for an unreadable asset. The asset is opened
   * before the old player is released.
   */
  private MediaPlayer play(String FILE_NAME, @Nullable MediaPlayer player) {
    if (FILE_NAME == null) return player;

    try {
      AssetFileDescriptor afd = getAssets().openFd(FILE_NAME);
      releasePlayer(player);

      player = new MediaPlayer();
      player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      // prepare() is synchronous here, so start() begins only once the data source is ready.
      afd.close();
      player.prepare();
      player.start();
    } catch (IOException e) {
      Log.e(TAG, "play: failed to play " + FILE_NAME, e);
      return null;
    }

    return player;
  }

  private void startTimer() {
    elapsedTime = 0;

    if (timer != null) {
      timer.cancel();
    }

    // Ticks run each second for 45 minutes, so only offsets from 0 to 2699 can ever match a tick.
    timer = new CountDownTimer(45 * 60 * 1000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        // Whole seconds since the timer started, e.g. 2,695,400 ms left gives 4,600 ms / 1000 = 4,
        // which is the key matched against queue.
        int elapsedInSeconds = (int) ((45 * 60 * 1000 - millisUntilFinished) / 1000);

        elapsedTime = elapsedInSeconds;

        String FILE_NAME = queue.get(elapsedInSeconds);

        if (FILE_NAME != null) {
          Log.d(TAG, "onTick... " + "playing " + FILE_NAME);

          // Removed before the play is handed off, so the same entry cannot be started by a second
          // lookup.
          queue.remove(elapsedInSeconds);

          executor.execute(() -> {
            vibrate();

            synchronized (SoundService.this) {
              player = play(FILE_NAME, player);
            }

            // After the last queued sound starts, the thread waits 3 seconds before stopPlayer
            // releases it.
            if (queue.isEmpty()) {
              Log.d(TAG, "onTick...queue is empty. stopping service");
              SystemClock.sleep(3000);

              stopPlayer();
            }
          });
        } else {
          Log.d(TAG, "onTick... " + "no track found at " + elapsedInSeconds + "secs");
        }
      }

      @Override
      public void onFinish() {
        // Drops any offsets the countdown never reached.
        queue.clear();
      }
    };

    Log.d(TAG, "startTimer: starting timer...");

    timer.start();
  }

  public static void start(Context context, String fileName) {
    Intent i = new Intent(context, SoundService.class);
    i.putExtra("FN", fileName);

    startForegroundService(context, i);
  }

  /**
   * Seconds counted by the current schedule, or 0 after a stop or before any timer starts.
   */
  public static int getElapsedTime() {
    return elapsedTime;
  }

  /**
   * offset is in seconds, counted from the first scheduled request.
   */
  public static void startScheduled(Context context, String fileName, int offset) {
    Intent i = new Intent(context, SoundService.class);
    i.putExtra("FN", fileName);
    i.putExtra("D", offset);
    startForegroundService(context, i);
  }

  public static void stop(Context context) {
    Intent i = new Intent(context, SoundService.class);
    i.putExtra("STOP", true);
    startForegroundService(context, i);
  }

  /**
   * Before Android 8 a plain startService is used, because startForegroundService does not exist
   * there.
   */
  public static void startForegroundService(@NonNull Context context, @NonNull Intent i) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(i);
    } else {
      context.startService(i);
    }
  }

  private void vibrate() {
    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A 200 ms one-shot at default amplitude, with the older duration-only call on earlier
      // versions.
      v.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
    } else {
      v.vibrate(200);
    }
  }

  private Bitmap getNotificationLargeBitmap() {
    Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.run_shoe);

    Resources resources = this.getResources();
    int height = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
    int width = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);

    // Scales the drawable to the system's large-icon dimensions, with filtering turned off.
    return Bitmap.createScaledBitmap(original, width, height, false);
  }
}
