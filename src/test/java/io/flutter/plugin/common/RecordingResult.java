package io.flutter.plugin.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Test helper: the host's side of a call; records every answer and the thread it came on. */
public class RecordingResult implements MethodChannel.Result {
  public static final Object NOT_IMPLEMENTED = new Object();
  public final List<Object> answers = new ArrayList<>();
  public final List<Boolean> onMainThread = new ArrayList<>();

  @Override
  public synchronized void success(Object result) {
    answers.add(result);
    onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
  }

  @Override
  public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
    success("error " + errorCode);
  }

  @Override
  public synchronized void notImplemented() {
    success(NOT_IMPLEMENTED);
  }

  /** Runs the main looper until the number of answers is reached, for background work. */
  public Object await(int count) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 20000;
    while (answerCount() < count && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    synchronized (this) {
      return answers.get(count - 1);
    }
  }

  private synchronized int answerCount() {
    return answers.size();
  }

  public static RecordingResult send(BinaryMessenger messenger, String channel, String method, Object args) {
    RecordingResult result = new RecordingResult();
    messenger.send(channel, new MethodCall(method, args), result);
    return result;
  }

  /** The handler a plugin set on a channel, as the engine holds it. */
  public static Object handler(BinaryMessenger messenger, String channel) throws Exception {
    Field handlers = BinaryMessenger.class.getDeclaredField("pluginHandlers");
    handlers.setAccessible(true);
    return ((Map<?, ?>) handlers.get(messenger)).get(channel);
  }
}
