package com.rensanor.flutter_njksfaceandid_plugin.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.megvii.idcardquality.IDCardQualityAssessment;
import com.rensanor.flutter_njksfaceandid_plugin.event.MessageEvent;
import com.rensanor.flutter_njksfaceandid_plugin.util.ConUtil;
import com.rensanor.flutter_njksfaceandid_plugin.util.Configuration;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * 身份证检测: shows the back camera's preview and accepts the first frame whose clarity reaches
 * the cardClear extra and whose card score reaches cardIsIdCard; posts one MessageEvent, then
 * finishes.
 */
public class IDCardDetectActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

  private Camera camera;
  private final IDCardQualityAssessment assessment = new IDCardQualityAssessment();
  private double cardClear;
  private double cardIsIdCard;
  private boolean posted;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(Configuration.getIsVertical(this)
      ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    cardClear = getIntent().getDoubleExtra("cardClear", 0.5);
    cardIsIdCard = getIntent().getDoubleExtra("cardIsIdCard", 0.5);
    camera = ConUtil.openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    if (camera == null) {
      post(new MessageEvent("400", "", "打开后置摄像头失败", "", "", ""));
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
      post(new MessageEvent("400", "", "打开后置摄像头失败", "", "", ""));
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
    IDCardQualityAssessment.Quality quality = assessment.getQuality(data, size.width, size.height);
    if (!posted && quality.clear >= cardClear && quality.isIdCard >= cardIsIdCard) {
      String faceType = Configuration.getCardType(this) == 1 ? "front" : "back";
      post(new MessageEvent("200", ConUtil.toJpegBase64(data, size.width, size.height), "", faceType, "", ""));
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
