package com.rensanor.flutter_njksfaceandid_plugin.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rensanor.flutter_njksfaceandid_plugin.event.MessageEvent;
import com.rensanor.flutter_njksfaceandid_plugin.util.ConUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * 采集界面的相机部分: opens a camera, shows its preview, hands its frames to onPreviewFrame and
 * posts one MessageEvent, then finishes.
 */
abstract class CameraPreviewActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

  protected Camera camera;
  protected boolean posted;
  private String openFailedMessage;

  /**
   * Opens the first camera facing that way and shows its preview; when there is none, posts code
   * "400" with the message.
   */
  protected void openCamera(int facing, String openFailedMessage) {
    this.openFailedMessage = openFailedMessage;
    camera = ConUtil.openCamera(facing);
    if (camera == null) {
      post(new MessageEvent("400", "", openFailedMessage, "", "", ""));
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
      post(new MessageEvent("400", "", openFailedMessage, "", "", ""));
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
  }

  protected void post(MessageEvent event) {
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
