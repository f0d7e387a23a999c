package com.rensanor.flutter_njksfaceandid_plugin.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.megvii.livenessdetection.Detector;
import com.rensanor.flutter_njksfaceandid_plugin.event.MessageEvent;
import com.rensanor.flutter_njksfaceandid_plugin.util.ConUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * 活体检测: shows the front camera's preview, hands its frames to the detector and posts one
 * MessageEvent, then finishes.
 */
public class LivenessActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

  private Camera camera;
  private final Detector detector = new Detector();
  private boolean posted;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    camera = ConUtil.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    if (camera == null) {
      post(new MessageEvent("400", "", "打开前置摄像头失败", "", "", ""));
      return;
    }
    SurfaceView preview = new SurfaceView(this);
    preview.getHolder().addCallback(this);
    setContentView(preview);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    try {
      camera.setPreviewDisplay(holder);
      camera.setPreviewCallback(this);
      camera.startPreview();
    } catch (IOException e) {
      post(new MessageEvent("400", "", "打开前置摄像头失败", "", "", ""));
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera cam) {
    Camera.Size size = cam.getParameters().getPreviewSize();
    if (!posted && detector.doDetection(data, size.width, size.height)) {
      post(new MessageEvent("200", ConUtil.toJpegBase64(detector.getBestFrame(), size.width, size.height),
        "", "", ConUtil.toJpegBase64(detector.getEnvFrame(), size.width, size.height), detector.getDelta()));
    }
  }

  private void post(MessageEvent event) {
    posted = true;
    EventBus.getDefault().post(event);
    finish();
  }

  @Override
  protected void onDestroy() {
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
    super.onDestroy();
  }
}
