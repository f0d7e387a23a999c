/*
 * Bridges a Flutter method channel to native face-liveness and ID-card capture screens.
 * onMethodCall checks connectivity, stores the pending Result for face and idcard, and hands
 * license fetching to a single-thread executor. With a valid cached license, the flow goes on to
 * the camera permission check for face, or straight to the ID-card screen for idcard. Before
 * either screen is launched the plugin registers with EventBus, and the screen's MessageEvent
 * reaches messageEventBus on the main thread, which unregisters and completes the stored Result.
 * Failure paths answer with a map carrying code 400, a message and empty other fields.
 */
package com.rensanor.flutter_njksfaceandid_plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.megvii.idcardquality.IDCardQualityLicenseManager;
import com.megvii.licensemanager.Manager;
import com.megvii.livenessdetection.LivenessLicenseManager;
import com.rensanor.flutter_njksfaceandid_plugin.activity.IDCardDetectActivity;
import com.rensanor.flutter_njksfaceandid_plugin.activity.LivenessActivity;
import com.rensanor.flutter_njksfaceandid_plugin.event.MessageEvent;
import com.rensanor.flutter_njksfaceandid_plugin.util.ConUtil;
import com.rensanor.flutter_njksfaceandid_plugin.util.Configuration;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FlutterNjksfaceandidPlugin implements MethodChannel.MethodCallHandler,
  PluginRegistry.RequestPermissionsResultListener {

  private static final String TAG = FlutterNjksfaceandidPlugin.class.getSimpleName();
  public static final String PLUGIN_NAME = "flutter_njksfaceandid_plugin";
  /**
   * Captured once from the registrar in the constructor; every license, permission and launch step
   * uses it.
   */
  private Activity activity;
  /**
   * Result of the latest face or idcard call; a newer call replaces it even if the earlier one has
   * not yet been answered.
   */
  private MethodChannel.Result result;
  public static MethodChannel channel;
  private static PluginRegistry.Registrar mRegistrar;
  /**
   * One worker and a queue of 10; when both are full, CallerRunsPolicy runs the license task on
   * the submitting thread instead of rejecting it.
   */
  private final ThreadPoolExecutor fixedThreadPool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
    new LinkedBlockingQueue<>(10), new ThreadPoolExecutor.CallerRunsPolicy());

  //请求码
  private static final int CARD_REQ_CAMERA_CODE = 9;
  /**
   * The request code that onRequestPermissionsResult matches; requestCameraPerm asks for the
   * camera with it.
   */
  private static final int FACE_REQ_CAMERA_CODE = 10;

  /**
   * Private so instances come only from registerWith, which sets mRegistrar before the constructor
   * reads it.
   */
  private FlutterNjksfaceandidPlugin() {
    if (mRegistrar.activity() != null) activity = mRegistrar.activity();
  }

  /**
   * Plugin registration.
   */
  public static void registerWith(PluginRegistry.Registrar registrar) {
    // Channel and registrar are static, so a later registration replaces the ones earlier
    // instances refer to.
    channel = new MethodChannel(registrar.messenger(), PLUGIN_NAME);
    mRegistrar = registrar;
    FlutterNjksfaceandidPlugin plugin = new FlutterNjksfaceandidPlugin();
    registrar.addRequestPermissionsResultListener(plugin);
    channel.setMethodCallHandler(plugin);
  }

  /**
   * Continues a face call once the camera permission asked for in requestCameraPerm is answered.
   */
  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Returning false leaves request codes that don't belong to this plugin to other listeners.
    if (requestCode != FACE_REQ_CAMERA_CODE) return false;
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // Granted: calling requestCameraPerm again now finds the permission held and goes on to the
      // network check and the launch.
      requestCameraPerm();
    } else {
      Map map = new HashMap(8);
      map.put("code", "400");
      map.put("image", "");
      map.put("message", "相机权限被拒绝");
      map.put("faceType", "");
      map.put("imageEnv", "");
      map.put("delta", "");
      result.success(map);
    }
    return true;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Connectivity is checked before dispatch, so even getPlatformVersion and unknown methods get
    // the 400 network map when offline.
    if (isNetworkAvailable(activity)) {
      switch (call.method) {
        case "getPlatformVersion":
          result.success("Android " + Build.VERSION.RELEASE);
          break;
        case "face":
          // Only face and idcard are answered later through the saved result.
          this.result = result;
          openFace();
          break;
        case "idcard":
          this.result = result;
          // Any value other than "front", including null, selects card type 2.
          String faceType = call.argument("faceType");
          // Both thresholds default to 0.5 and are kept only within 0 to 1, e.g. 0.8 is used as
          // given while 1.2 falls back to 0.5. An argument that isn't a Double throws inside the
          // try and leaves whatever value was set so far.
          double cardClear = 0.5;
          double cardIsIdCard = 0.5;
          try {
            if (call.argument("cardClear") == null) {
              cardClear = 0.5;
            } else {
              cardClear = call.argument("cardClear");
              if (cardClear < 0 || cardClear > 1) {
                cardClear = 0.5;
              }
              Log.d(TAG, "Reset cardClear=" + cardClear);
            }

            if (call.argument("cardIsIdCard") == null) {
              cardIsIdCard = 0.5;
            } else {
              cardIsIdCard = call.argument("cardIsIdCard");
              if (cardIsIdCard < 0 || cardIsIdCard > 1) {
                cardIsIdCard = 0.5;
              }
              Log.d(TAG, "Reset cardIsIdCard=" + cardIsIdCard);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          openIdCard("front".equals(faceType) ? 1 : 2, cardClear, cardIsIdCard);
          break;
        default:
          result.notImplemented();
          break;
      }
    } else {
      Map map = new HashMap(8);
      map.put("code", "400");
      map.put("image", "");
      map.put("message", "网络不给力，请检查您的网络");
      map.put("faceType", "");
      map.put("imageEnv", "");
      map.put("delta", "");
      result.success(map);
    }
  }

  /**
   * Runs on the main thread. It unregisters first so the next capture registers again, then copies
   * the event's six fields into the reply for the stored Result.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void messageEventBus(MessageEvent messageEvent) {
    if (EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().unregister(this);
    }
    Map map = new HashMap(8);
    map.put("code", messageEvent.code);
    map.put("image", messageEvent.image);
    map.put("message", messageEvent.message);
    map.put("faceType", messageEvent.faceType);
    map.put("imageEnv", messageEvent.imageEnv);
    map.put("delta", messageEvent.delta);
    result.success(map);
  }

  /**
   * Fetches the license on the executor thread. A positive checkCachedLicense result continues to
   * requestCameraPerm on that thread; otherwise the failure map is posted to the UI thread.
   */
  private void openFace() {
    Runnable faceRun = new Runnable() {
      @Override
      public void run() {
        String uuid = ConUtil.getUUIDString(activity);
        //创建调用细节权限的管理类
        Manager manager = new Manager(activity);
        LivenessLicenseManager licenseManager = new LivenessLicenseManager(activity);
        manager.registerLicenseManager(licenseManager);
        //联网授权，需要项目中添加网络权限
        manager.takeLicenseFromNetwork(uuid);
        long checkResult = licenseManager.checkCachedLicense();
        if (checkResult > 0) {
          //调用请求相机权限介面
          requestCameraPerm();
        } else {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
              Map map = new HashMap(8);
              map.put("code", "400");
              map.put("image", "");
              map.put("message", "授权联网失败,请重试");
              map.put("faceType", "");
              map.put("imageEnv", "");
              map.put("delta", "");
              result.success(map);
            }
          });
        }
      }
    };
    //开始授权
    fixedThreadPool.submit(faceRun);
  }

  /**
   * 开始识别身份证
   */
  private void openIdCard(final int cardType, final Double cardClear, final Double cardIsIdCard) {
    // Same license flow as openFace, except that the value from the license manager's
    // getContext(uuid) is what gets sent to takeLicenseFromNetwork, and success goes straight to
    // the capture screen without a permission check.
    Runnable idCardRun = new Runnable() {
      @Override
      public void run() {
        String uuid = ConUtil.getUUIDString(activity);
        Manager manager = new Manager(activity);
        //设置授权，sdk方式时，需要先拿到license
        IDCardQualityLicenseManager idCardLicenseManager =
                new IDCardQualityLicenseManager(activity);
        String idCardLicense = idCardLicenseManager.getContext(uuid);
        //注册licenseManager
        manager.registerLicenseManager(idCardLicenseManager);
        //联网授权，需要项目中添加网络权限
        manager.takeLicenseFromNetwork(idCardLicense);
        long checkResult = idCardLicenseManager.checkCachedLicense();
        if (checkResult > 0) {
          //授权成功，跳转到检测界面
          enterIdCardNextPage(cardType, cardClear, cardIsIdCard);
        } else {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
              Map map = new HashMap(8);
              map.put("code", "400");
              map.put("image", "");
              map.put("message", "授权联网失败,请重试");
              map.put("faceType", "");
              map.put("imageEnv", "");
              map.put("delta", "");
              result.success(map);
            }
          });
        }
      }
    };
    //开始授权
    fixedThreadPool.submit(idCardRun);
  }

  /**
   * 第一步：请求相机权限
   */
  private void requestCameraPerm() {
    // Without the camera permission this only asks for it, and onRequestPermissionsResult
    // re-enters here under FACE_REQ_CAMERA_CODE. With the permission, or below Android M where it
    // is granted at install, the network is checked again and the plugin registers for EventBus
    // before starting LivenessActivity, so its result event reaches messageEventBus.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0系统应用内动态管理权限处理
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, FACE_REQ_CAMERA_CODE);
      } else {
        if (isNetworkAvailable(activity)) {
          if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
          Intent intent = new Intent(activity, LivenessActivity.class);
          activity.startActivity(intent);
        } else {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().unregister(this);
              Map map = new HashMap(8);
              map.put("code", "400");
              map.put("image", "");
              map.put("message", "网络不给力，请检查您的网络");
              map.put("faceType", "");
              map.put("imageEnv", "");
              map.put("delta", "");
              result.success(map);
            }
          });
        }
      }
    } else {
      //6.0以下，系统默认拥有权限
      if (isNetworkAvailable(activity)) {
        if (!EventBus.getDefault().isRegistered(this))
          EventBus.getDefault().register(this);
        Intent intent = new Intent(activity, LivenessActivity.class);
        activity.startActivity(intent);
      } else {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (EventBus.getDefault().isRegistered(this))
              EventBus.getDefault().unregister(this);
            Map map = new HashMap(8);
            map.put("code", "400");
            map.put("image", "");
            map.put("message", "网络不给力，请检查您的网络");
            map.put("faceType", "");
            map.put("imageEnv", "");
            map.put("delta", "");
            result.success(map);
          }
        });
      }
    }
  }

  /**
   * 打开身份证
   */
  private void enterIdCardNextPage(int cardType, final Double cardClear, final Double cardIsIdCard) {
    // Registers before launching so the result event reaches messageEventBus. Landscape
    // orientation and the card side (1 front, 2 back) are stored through Configuration, while the
    // two thresholds travel as intent extras.
    if (isNetworkAvailable(activity)) {
      if (!EventBus.getDefault().isRegistered(this))
        EventBus.getDefault().register(this);
      Configuration.setIsVertical(activity, false); // true = 竖屏  false = 横屏
      Configuration.setCardType(activity, cardType); //设置身份证正反面 1 = 正面 2= 反面
      Intent intentSetting = new Intent(activity, IDCardDetectActivity.class);
      intentSetting.putExtra("cardClear", cardClear);
      intentSetting.putExtra("cardIsIdCard", cardIsIdCard);
      activity.startActivity(intentSetting);
    } else {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
          Map map = new HashMap(8);
          map.put("code", "400");
          map.put("image", "");
          map.put("message", "网络不给力，请检查您的网络");
          map.put("faceType", "");
          map.put("imageEnv", "");
          map.put("delta", "");
          result.success(map);
        }
      });
    }
  }

  /**
   * 检查网络
   */
  private boolean isNetworkAvailable(Context mContext) {
    // False when there is no active network, in which case getActiveNetworkInfo returns null.
    NetworkInfo info = getNetworkInfo(mContext);
    return info != null && info.isAvailable();
  }

  private NetworkInfo getNetworkInfo(Context mContext) {
    ConnectivityManager manager = (ConnectivityManager) mContext
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    return manager.getActiveNetworkInfo();
  }
}
