/*
 * Hands out numbered one-shot waiters: a thread blocks on one until handleDartCall delivers an int
 * for its id. Each waiter stays in a shared map from newCallback until delivery or until its 100
 * ms wait ends; either removes it, so a late or repeated delivery is dropped.
 */
package io.github.pelvovo.miui_long_screenshot;

import androidx.annotation.Keep;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public final class FlutterLongScreenshotCallbacks {

  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
  private static final int TIMEOUT_MS = 100;

  private static final ConcurrentHashMap<Integer, AwaitCallback> CALLBACKS =
      new ConcurrentHashMap<>();

  @Keep
  public static final class AwaitCallback {

    private final int id;
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Stays -1, equal to RESULT_ERR, when the wait times out or is interrupted before release.
     */
    private volatile int result = -1;

    public static final int RESULT_ERR = -1;

    private AwaitCallback(int id) {
      this.id = id;
    }

    private void release(int value) {
      result = value;
      latch.countDown();
    }

    public int getResult() {
      return result;
    }

    public int id() {
      return id;
    }

    public AwaitCallback waitCallback() {
      try {
        boolean completed = latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        // Dropping the entry on timeout makes a later handleDartCall for this id a no-op, so
        // getResult keeps returning -1.
        if (!completed) {
          CALLBACKS.remove(id);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        CALLBACKS.remove(id);
      }
      return this;
    }

    public static void deliver(AwaitCallback callback, int value) {
      callback.release(value);
    }
  }

  @Keep
  public static void handleDartCall(int callbackId, int val) {
    // Using remove rather than get delivers at most once per id and ignores unknown or expired
    // ids.
    final AwaitCallback callback = CALLBACKS.remove(callbackId);
    if (callback != null) {
      AwaitCallback.deliver(callback, val);
    }
  }

  public static AwaitCallback newCallback() {
    // getAndIncrement yields ids 1, 2, 3 and so on, distinct across threads.
    final AwaitCallback callback = new AwaitCallback(NEXT_ID.getAndIncrement());
    CALLBACKS.put(callback.id(), callback);
    return callback;
  }

  private FlutterLongScreenshotCallbacks() {
    // no-op
  }

  public static ConcurrentHashMap getCallbacks() {
    return CALLBACKS;
  }
}
