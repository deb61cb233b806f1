package com.renratro.android.sync.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manage access to a work queue while also managing the lifecycle of a wake lock. Can be used by a service to queue up
 * work which is then processed synchronously by a single worker thread. The wake lock is acquired for each queued item
 * and released once that item has been processed.
 * <p>
 * The worker thread is started with {@link #start()} and ends after the stop task queued by {@link #stop()} has run.
 */
public class WakeWorkManager {

  private static final String TAG = WakeWorkManager.class.getSimpleName();

  /**
   * Every item in this queue, onStop included, holds one wake lock acquisition that is released
   * after the item runs.
   */
  private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

  private android.os.PowerManager.WakeLock lock;
  private final AtomicBoolean isStopping;
  private final Runnable onStop;

  /**
   * Creates a new wake work manager.
   * 
   * @param context The current context. This must not be null.
   * @param tag The tag name used to identify this wake lock in log messages.
   * @param onStop The task to execute before stopping the work thread.
   */
  public WakeWorkManager(Context context, String tag, Runnable onStop) {
    isStopping = new AtomicBoolean();
    isStopping.set(false);

    PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    // Reference counting pairs each acquire with one release, so the lock stays held while any
    // item is queued or running.
    lock.setReferenceCounted(true);

    this.onStop = onStop;
  }

  public boolean contains(Object r){
    Log.d(TAG, "workQueue current size: " + workQueue.size());
    Log.d(TAG, r.toString() + "doens't exist? " + workQueue.contains(r));
    return workQueue.contains(r);
  }

  /**
   * Enqueue the given work item.
   * 
   * @param r The work to enqueue. Although this is a Runnable, it is not run in parallel with any other work items.
   */
  public void enqueue(Runnable r) {
    // The stopping check, the add and the acquire share a lock with stop(), so no item can be
    // queued behind onStop.
    synchronized (this) {
      if (!isStopping.get()) {
        workQueue.add(r);
        lock.acquire();
      }
    }
    Log.d(TAG, "Enqueued " + r.toString());
  }

  public boolean isEmpty(){
    return workQueue.isEmpty();
  }

  /**
   * Stops the work thread once the current queue work has finished processing. Further enqueued work is ignored.
   */
  public void stop() {
    synchronized (this) {
      isStopping.set(true);
      // onStop goes behind all earlier work, so it runs only after that work has finished.
      workQueue.add(onStop);
      lock.acquire();
    }
  }

  /**
   * Starts the worker thread that processes the work queue.
   */
  public void start() {
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        process();
      };
    });
    t.start();
  }


  /**
   * Process the work queue. Runs the work as it comes available.
   */
  private void process() {
    try {
      while (true) {
        Runnable r = workQueue.take();
        try {
          r.run();
        } catch (RuntimeException e) {
          Log.e(TAG, "Work item failed: " + r.toString(), e);
        }

        // onStop is matched by identity. After it runs, the thread releases its acquisition and
        // exits.
        if (r == onStop) {
          synchronized (this) {
            lock.release();
            return;
          }
        }
        else {
          synchronized (this) {
            lock.release();
          }
        }
      }
    } catch (InterruptedException ex) {
      // Interrupted: stop processing and turn off reference counting on the wake lock.
      synchronized (this) {
        // With counting off, a single later release frees the lock whatever number of acquires is
        // outstanding.
        lock.setReferenceCounted(false);
      };
    }
  }
}
