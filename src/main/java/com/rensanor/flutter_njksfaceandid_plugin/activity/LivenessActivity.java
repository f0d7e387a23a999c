package com.rensanor.flutter_njksfaceandid_plugin.activity;

import android.hardware.Camera;
import android.os.Bundle;

import com.megvii.livenessdetection.Detector;
import com.rensanor.flutter_njksfaceandid_plugin.event.MessageEvent;
import com.rensanor.flutter_njksfaceandid_plugin.util.ConUtil;

/**
 * 活体检测: hands the front camera's frames to the detector; once liveness passes, posts the best
 * and environment frames with the detector's delta.
 */
public class LivenessActivity extends CameraPreviewActivity {

  private final Detector detector = new Detector();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, "打开前置摄像头失败");
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera cam) {
    Camera.Size size = cam.getParameters().getPreviewSize();
    if (!posted && detector.doDetection(data, size.width, size.height)) {
      post(new MessageEvent("200", ConUtil.toJpegBase64(detector.getBestFrame(), size.width, size.height),
        "", "", ConUtil.toJpegBase64(detector.getEnvFrame(), size.width, size.height), detector.getDelta()));
    }
  }
}
