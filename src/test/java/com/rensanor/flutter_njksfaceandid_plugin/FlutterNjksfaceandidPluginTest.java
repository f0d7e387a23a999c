/*
 * Tests the face and ID-card plugin through the older registerWith path. An anonymous Registrar
 * hands the plugin this test's activity and messenger, and keeps the permission listener so tests
 * can answer permission requests. No licence is ever cached or granted, so "face" and "idcard" end
 * in a licence refusal. Camera-screen tests therefore send "face" to leave a pending result, then
 * call the plugin's private start methods by reflection. Synthetic NV21 luma frames are fed to the
 * shadow camera and scored by Detector or IDCardQualityAssessment. Camera info is static in
 * ShadowCamera and is cleared after every test.
 */
package com.rensanor.flutter_njksfaceandid_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Build;

import com.rensanor.flutter_njksfaceandid_plugin.activity.IDCardDetectActivity;
import com.rensanor.flutter_njksfaceandid_plugin.activity.LivenessActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.RecordingResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class FlutterNjksfaceandidPluginTest {
  private static final String CHANNEL = "flutter_njksfaceandid_plugin";
  private Activity activity;
  private BinaryMessenger messenger;
  /**
   * Filled in by the Registrar below; tests call it to play the system's answer to a permission
   * request.
   */
  private PluginRegistry.RequestPermissionsResultListener permissionAnswers;

  @Before
  public void register() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    messenger = new BinaryMessenger();
    FlutterNjksfaceandidPlugin.registerWith(new PluginRegistry.Registrar() {
      @Override
      public BinaryMessenger messenger() {
        return messenger;
      }

      @Override
      public Activity activity() {
        return activity;
      }

      @Override
      public PluginRegistry.Registrar addRequestPermissionsResultListener(
        PluginRegistry.RequestPermissionsResultListener listener) {
        permissionAnswers = listener;
        return this;
      }
    });
  }

  @After
  public void clearCameras() {
    // ShadowCamera's info list outlives a test. Without clearing it, a camera added in one test
    // would give livenessWithoutFrontCameraAnswers400 a front camera.
    ShadowCamera.clearCameraInfo();
  }

  /**
   * Refusals arrive as a success carrying a map with "code" and "message" string entries, not
   * through error().
   */
  private static void assertAnswer(Object answer, String code, String message) {
    Map<?, ?> map = (Map<?, ?>) answer;
    assertEquals(code, map.get("code"));
    assertEquals(message, map.get("message"));
  }

  @Test
  public void platformVersionAndUnknownMethod() {
    assertEquals("Android " + Build.VERSION.RELEASE,
      RecordingResult.send(messenger, CHANNEL, "getPlatformVersion", null).answers.get(0));
    assertEquals(RecordingResult.NOT_IMPLEMENTED, RecordingResult.send(messenger, CHANNEL, "scan", null).answers.get(0));
  }

  @Test
  public void offlineEveryMethodAnswersNoNetwork() {
    // A null active network makes the device offline. Even getPlatformVersion then answers the 400
    // network map instead of the version.
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    for (String method : Arrays.asList("getPlatformVersion", "face", "idcard")) {
      assertAnswer(RecordingResult.send(messenger, CHANNEL, method, null).answers.get(0), "400", "网络不给力，请检查您的网络");
    }
  }

  @Test
  public void faceLicenceIsRefusedOnTheUiThread() throws Exception {
    RecordingResult result = RecordingResult.send(messenger, CHANNEL, "face", null);
    // checkCachedLicense returns 0 and takeLicenseFromNetwork only logs, so the licence is
    // refused. await covers the answer arriving after send returns.
    assertAnswer(result.await(1), "400", "授权联网失败,请重试");
    assertTrue(result.onMainThread.get(0));
  }

  @Test
  public void idcardLicenceIsRefusedAndNonDoubleThresholdTolerated() throws Exception {
    Map<String, Object> args = new HashMap<>();
    args.put("faceType", "front");
    args.put("cardClear", 0.6);
    // An Integer where a Double threshold is expected must not break the call; the answer is still
    // the licence refusal.
    args.put("cardIsIdCard", 1);
    RecordingResult result = RecordingResult.send(messenger, CHANNEL, "idcard", args);
    assertAnswer(result.await(1), "400", "授权联网失败,请重试");
    assertTrue(result.onMainThread.get(0));
  }

  @Test
  public void pendingFaceCallIsNotAnsweredToALaterCall() throws Exception {
    RecordingResult face = RecordingResult.send(messenger, CHANNEL, "face", null);
    // Sent while "face" is still pending, it gets exactly one answer of its own and does not
    // receive the face refusal.
    RecordingResult version = RecordingResult.send(messenger, CHANNEL, "getPlatformVersion", null);
    assertAnswer(face.await(1), "400", "授权联网失败,请重试");
    assertEquals(1, version.answers.size());
  }

  @Test
  public void cameraPermissionAnswerContinuesOrRefusesTheFaceCall() throws Exception {
    RecordingResult result = RecordingResult.send(messenger, CHANNEL, "face", null);
    result.await(1);
    Method start = FlutterNjksfaceandidPlugin.class.getDeclaredMethod("requestCameraPerm");
    start.setAccessible(true);
    // Calls the private method on the plugin instance the messenger holds for this channel. Camera
    // permission is not yet granted, so it must request CAMERA.
    start.invoke(RecordingResult.handler(messenger, CHANNEL));
    assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The listener is expected to claim request code 10. A denial adds a second answer to the same
    // pending face result, at index 1 after the licence refusal.
    assertTrue(permissionAnswers.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA},
      new int[]{PackageManager.PERMISSION_DENIED}));
    assertAnswer(result.answers.get(1), "400", "相机权限被拒绝");

    // Once granted, a repeat answer with code 10 starts LivenessActivity instead of refusing.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    permissionAnswers.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA},
      new int[]{PackageManager.PERMISSION_GRANTED});
    assertEquals(LivenessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  /** Behind the licence: as requestCameraPerm does once the licence is valid. */
  private RecordingResult startBehindLicence(String method, Class<?>[] types, Object... args) throws Exception {
    // Granting first lets requestCameraPerm skip the permission request and start the screen
    // directly. The face call leaves the pending result whose second answer the screen delivers.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    RecordingResult result = RecordingResult.send(messenger, CHANNEL, "face", null);
    result.await(1);
    Method start = FlutterNjksfaceandidPlugin.class.getDeclaredMethod(method, types);
    start.setAccessible(true);
    start.invoke(RecordingResult.handler(messenger, CHANNEL), args);
    return result;
  }

  private static Camera.CameraInfo cameraFacing(int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    return info;
  }

  private static Camera cameraOf(Activity screen) throws Exception {
    // The camera field is read from the screen's direct superclass; it is null until
    // surfaceCreated has run.
    Field field = screen.getClass().getSuperclass().getDeclaredField("camera");
    field.setAccessible(true);
    return (Camera) field.get(screen);
  }

  /**
   * Builds an NV21 buffer of width*height*3/2 bytes and writes only the luma plane; the chroma
   * bytes stay 0. The centre is the middle three fifths on each axis, the same region
   * IDCardQualityAssessment uses. For example, a 640x480 preview makes 460800 bytes with a centre
   * of x 128..511, y 96..383. Textured adds 55 to every other pixel there, in a checkerboard.
   */
  private static byte[] frame(Camera camera, int centre, int border, boolean textured) {
    Camera.Size size = camera.getParameters().getPreviewSize();
    byte[] frame = new byte[size.width * size.height * 3 / 2];
    for (int y = 0; y < size.height; y++) {
      for (int x = 0; x < size.width; x++) {
        boolean inCentre = x >= size.width / 5 && x < size.width * 4 / 5 && y >= size.height / 5 && y < size.height * 4 / 5;
        int luma = inCentre ? centre + (textured && (x + y) % 2 == 0 ? 55 : 0) : border;
        frame[y * size.width + x] = (byte) luma;
      }
    }
    return frame;
  }

  @Test
  public void livenessFramesAnswerWithTheEventFields() throws Exception {
    ShadowCamera.addCameraInfo(0, cameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT));
    RecordingResult result = startBehindLicence("requestCameraPerm", new Class<?>[0]);
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(LivenessActivity.class.getName(), next.getComponent().getClassName());

    LivenessActivity screen = Robolectric.buildActivity(LivenessActivity.class, next).setup().get();
    screen.surfaceCreated(null);
    Camera camera = cameraOf(screen);
    // The first frame becomes Detector's environment frame, and with no earlier frame there is no
    // change to measure. Liveness does not pass and no answer is added.
    shadowOf(camera).invokePreviewCallback(frame(camera, 90, 90, false));
    assertEquals(1, result.answers.size());
    // Centre pixels move from 90 to 160 or 215, an average change of 97.5 over 36% of the frame.
    // That is a mean change of about 35 per pixel, at or above Detector's movement threshold of
    // 12, so liveness passes.
    shadowOf(camera).invokePreviewCallback(frame(camera, 160, 90, true));

    Map<?, ?> map = (Map<?, ?>) result.answers.get(1);
    assertEquals("200", map.get("code"));
    assertFalse(((String) map.get("image")).isEmpty());
    assertFalse(((String) map.get("imageEnv")).isEmpty());
    assertFalse(((String) map.get("delta")).isEmpty());
    // A liveness answer carries an empty faceType.
    assertEquals("", map.get("faceType"));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void livenessWithoutFrontCameraAnswers400() throws Exception {
    RecordingResult result = startBehindLicence("requestCameraPerm", new Class<?>[0]);
    LivenessActivity screen = Robolectric.buildActivity(LivenessActivity.class,
      shadowOf(activity).getNextStartedActivity()).setup().get();
    // No camera info was added, so there is no front camera. The screen answers the pending call
    // with this refusal during setup and finishes.
    assertAnswer(result.answers.get(1), "400", "打开前置摄像头失败");
    assertTrue(screen.isFinishing());
  }

  @Test
  public void idCardFrameAcceptedOnlyOverBothThresholds() throws Exception {
    ShadowCamera.addCameraInfo(0, cameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK));
    RecordingResult result = startBehindLicence("enterIdCardNextPage",
      new Class<?>[]{int.class, Double.class, Double.class}, 2, 0.3, 0.4);
    Intent next = shadowOf(activity).getNextStartedActivity();
    IDCardDetectActivity screen = Robolectric.buildActivity(IDCardDetectActivity.class, next).setup().get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
    screen.surfaceCreated(null);
    Camera camera = cameraOf(screen);

    // The frame is flat between centre and border, so contrast is 0 and card likeness is 0. The
    // checkerboard makes centre gradients of about 110 per pixel over 36% of the frame, so clarity
    // is about 0.62.
    shadowOf(camera).invokePreviewCallback(frame(camera, 120, 120, true)); // sharp, but no card
    // A contrast of 180/128 caps card likeness at 1. Gradients occur only at the centre's edge, so
    // clarity stays far under 0.3.
    shadowOf(camera).invokePreviewCallback(frame(camera, 200, 20, false)); // a card, but blurred
    assertEquals(1, result.answers.size());
    assertFalse(screen.isFinishing());

    // The centre mean is 207.5 against 20, so card likeness caps at 1. The checkerboard keeps
    // clarity near 0.62, so both thresholds are met.
    shadowOf(camera).invokePreviewCallback(frame(camera, 180, 20, true));
    Map<?, ?> map = (Map<?, ?>) result.answers.get(1);
    assertEquals("200", map.get("code"));
    assertEquals("back", map.get("faceType"));
    assertNotNull(map.get("image"));
    assertFalse(((String) map.get("image")).isEmpty());
    assertTrue(screen.isFinishing());
  }
}
