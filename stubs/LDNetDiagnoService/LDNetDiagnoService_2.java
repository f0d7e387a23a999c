/*
 * Stand-in for the LDNetDiagnoService library (third-party, not served): a small working network
 * diagnosis. Off the main thread it writes a header, the active network, the DNS lookup of the
 * domain and a TCP connect to port 80 of each address found (where the library pinged); each
 * line goes to the listener as it is found, the whole log once at the end, both on the main
 * thread.
 */
package LDNetDiagnoService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class LDNetDiagnoService_2 {
  private static final int CONNECT_TIMEOUT_MS = 3000;

  private final Context context;
  private final String appCode;
  private final String appName;
  private final String appVersion;
  private final String userID;
  private final String deviceID;
  private final String dormain;
  private final String carrierName;
  private final String isoCountryCode;
  private final String mobileCountryCode;
  private final String mobileNetCode;
  private final LDNetDiagnoListener listener;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final StringBuilder log = new StringBuilder();
  private boolean useJNICTrace;

  public LDNetDiagnoService_2(Context context, String appCode, String appName, String appVersion,
      String userID, String deviceID, String dormain, String carrierName, String isoCountryCode,
      String mobileCountryCode, String mobileNetCode, LDNetDiagnoListener listener) {
    this.context = context;
    this.appCode = appCode;
    this.appName = appName;
    this.appVersion = appVersion;
    this.userID = userID;
    this.deviceID = deviceID;
    this.dormain = dormain;
    this.carrierName = carrierName;
    this.isoCountryCode = isoCountryCode;
    this.mobileCountryCode = mobileCountryCode;
    this.mobileNetCode = mobileNetCode;
    this.listener = listener;
  }

  /** The library's native traceroute; this replacement has none and notes the choice in the log. */
  public void setIfUseJNICTrace(boolean useJNICTrace) {
    this.useJNICTrace = useJNICTrace;
  }

  public void execute() {
    new Thread(this::diagnose, "LDNetDiagno").start();
  }

  private void diagnose() {
    line("应用code: " + appCode);
    line("应用名称: " + appName);
    line("应用版本: " + appVersion);
    line("用户id: " + userID);
    line("机器ID: " + deviceID);
    line("运营商: " + carrierName + " " + isoCountryCode + " " + mobileCountryCode + " " + mobileNetCode);
    line("诊断域名: " + dormain);
    line("JNI traceroute: " + (useJNICTrace ? "unavailable, not run" : "off"));

    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    boolean connected = info != null && info.isConnected();
    line("当前是否联网: " + (connected ? "已联网" : "未联网"));
    if (connected) {
      line("当前联网类型: " + info.getTypeName());
    }

    long start = System.currentTimeMillis();
    InetAddress[] addresses;
    try {
      addresses = InetAddress.getAllByName(dormain);
      StringBuilder found = new StringBuilder();
      for (InetAddress address : addresses) {
        found.append(found.length() == 0 ? "" : ",").append(address.getHostAddress());
      }
      line("DNS解析结果: " + found + " (" + (System.currentTimeMillis() - start) + "ms)");
    } catch (UnknownHostException e) {
      addresses = new InetAddress[0];
      line("DNS解析结果: 解析失败 " + e.getMessage() + " (" + (System.currentTimeMillis() - start) + "ms)");
    }

    for (InetAddress address : addresses) {
      long connectStart = System.currentTimeMillis();
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(address, 80), CONNECT_TIMEOUT_MS);
        line("TCP连接 " + address.getHostAddress() + ":80 成功 " + (System.currentTimeMillis() - connectStart) + "ms");
      } catch (IOException e) {
        line("TCP连接 " + address.getHostAddress() + ":80 失败 " + e.getMessage());
      }
    }

    final String whole = log.toString();
    mainHandler.post(() -> listener.OnNetDiagnoFinished(whole));
  }

  private void line(String text) {
    log.append(text).append('\n');
    final String update = text + "\n";
    mainHandler.post(() -> listener.OnNetDiagnoUpdated(update));
  }
}
