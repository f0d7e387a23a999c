/*
 * Connects a Flutter method channel named "flutter_plugin_net_check" to two native network checks.
 * A getPingInfo call stores its Result and starts an LDNetDiagnoService_2 built from the call
 * arguments; OnNetDiagnoFinished then answers that stored Result with the log. A getDormainIP call
 * resolves a domain on a new thread and replies on the activity's UI thread. The engine must
 * attach before any call, and the activity must attach before a domain lookup can reply.
 */
package com.oppo.flutter_plugin_net_check

import LDNetDiagnoService.LDNetDiagnoListener
import LDNetDiagnoService.LDNetDiagnoService_2
import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.net.InetAddress

class FlutterPluginNetCheckPlugin: FlutterPlugin, MethodCallHandler, LDNetDiagnoListener, ActivityAware {
  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  private lateinit var activity: Activity
  /**
   * Holds the reply between onMethodCall and OnNetDiagnoFinished; a second ping call replaces the
   * first call's stored Result.
   */
  private lateinit var pingInfoResult: Result
  val GET_PING_INFO = "getPingInfo"
  val GET_DORMAIN_IP = "getDormainIP"

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_plugin_net_check")
    context=flutterPluginBinding.applicationContext
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == GET_PING_INFO) {
      // Only the ping request is answered by OnNetDiagnoFinished.
      pingInfoResult=result
      // The unchecked cast expects the Flutter side to send a map of strings.
      var bean = PingInfoBean(call.arguments as Map<String, String>)
      var service = LDNetDiagnoService_2(
        context, "testDemo", "网络诊断应用",
        bean.appVersion, bean.userID, "deviceID(option)", bean.dormain, "carriname",
        "ISOCountyCode", "MobilCountryCode", "MobileNetCode", this
      )

      service.setIfUseJNICTrace(false)
      //开始诊断
      service.execute()
    } else if(call.method == GET_DORMAIN_IP){
        val map = call.arguments as Map<String, String>
        // Resolve the domain off the main thread, then answer on the UI thread
        var runnable= Runnable {
          val ip = try {
            // Any failure, such as an unknown host, is answered with an empty string, not an
            // error.
            InetAddress.getByName(map["dormain"]).hostAddress
          } catch (e: Exception) {
            ""
          }
          // The reply is posted to the UI thread because this code runs on the thread started
          // below.
          activity.runOnUiThread { result.success(ip) }
        }
        Thread(runnable).start()
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * Progress logs are dropped, so Flutter gets only the final log.
   */
  override fun OnNetDiagnoUpdated(log: String?) {

  }

  override fun OnNetDiagnoFinished(log: String?) {
    pingInfoResult.success(log)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity=binding.activity
  }

  /**
   * The activity set in onAttachedToActivity is kept unchanged through config changes and
   * detachment.
   */
  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

  }

  override fun onDetachedFromActivity() {

  }
}
