/*
 * Checks each back-camera preview frame for ID-card quality and reports the first good one, as
 * Base64 JPEG text, through the base class's post.
 */
package com.rensanor.flutter_njksfaceandid_plugin.activity;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;

import com.megvii.idcardquality.IDCardQualityAssessment;
import com.rensanor.flutter_njksfaceandid_plugin.event.MessageEvent;
import com.rensanor.flutter_njksfaceandid_plugin.util.ConUtil;
import com.rensanor.flutter_njksfaceandid_plugin.util.Configuration;

/**
 * 身份证检测: accepts the first back-camera frame whose clarity reaches the cardClear extra and
 * whose card score reaches cardIsIdCard, and posts it with the card side.
 */
public class IDCardDetectActivity extends CameraPreviewActivity {

  private final IDCardQualityAssessment assessment = new IDCardQualityAssessment();
  private double cardClear;
  private double cardIsIdCard;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Orientation comes from stored Configuration, landscape unless vertical was saved.
    setRequestedOrientation(Configuration.getIsVertical(this)
      ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // Both thresholds default to 0.5 when the launcher gives no extra.
    cardClear = getIntent().getDoubleExtra("cardClear", 0.5);
    cardIsIdCard = getIntent().getDoubleExtra("cardIsIdCard", 0.5);
    openCamera(Camera.CameraInfo.CAMERA_FACING_BACK, "打开后置摄像头失败");
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera cam) {
    Camera.Size size = cam.getParameters().getPreviewSize();
    IDCardQualityAssessment.Quality quality = assessment.getQuality(data, size.width, size.height);
    // posted stops a second event from frames that still arrive before finish takes effect. Both
    // scores must reach their thresholds: with 0.5 each, clear 0.62 and isIdCard 0.48 skips the
    // frame.
    if (!posted && quality.clear >= cardClear && quality.isIdCard >= cardIsIdCard) {
      // Any stored card type other than 1 is reported as back.
      String faceType = Configuration.getCardType(this) == 1 ? "front" : "back";
      post(new MessageEvent("200", ConUtil.toJpegBase64(data, size.width, size.height), "", faceType, "", ""));
    }
  }
}
