/*
 * Camera helpers for the capture screens: a per-install id, opening a camera by facing, and
 * turning an NV21 preview frame into Base64 JPEG text.
 */
package com.rensanor.flutter_njksfaceandid_plugin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class ConUtil {
  private static final String PREFS = "njksfaceandid_uuid";
  private static final String KEY_UUID = "uuid";

  /**
   * This device's id for the licence request: made once, then kept in SharedPreferences.
   */
  public static String getUUIDString(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String uuid = prefs.getString(KEY_UUID, null);
    // The first call stores a new id with apply, which saves asynchronously; later calls read the
    // same id back.
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      prefs.edit().putString(KEY_UUID, uuid).apply();
    }
    return uuid;
  }

  /**
   * Opens the first camera facing that way, or null when there is none or it can't be opened.
   */
  public static Camera openCamera(int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.getCameraInfo(i, info);
      if (info.facing == facing) {
        try {
          return Camera.open(i);
        } catch (RuntimeException e) {
          // A camera that fails to open ends the search; later cameras with the same facing are
          // not tried.
          return null;
        }
      }
    }
    return null;
  }

  /**
   * An NV21 preview frame as Base64 JPEG (BT.601 colours).
   */
  public static String toJpegBase64(byte[] nv21, int width, int height) {
    int[] argb = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int luma = nv21[y * width + x] & 0xff;
        // NV21 stores a full Y plane, then V and U pairs shared by each 2x2 block. For width 4,
        // pixel (3,1) reads V at 4*2+0+2 = 10 and U at 11. The frame must hold at least
        // width*height*3/2 bytes.
        int uv = width * height + (y / 2) * width + (x & ~1);
        int v = (nv21[uv] & 0xff) - 128;
        int u = (nv21[uv + 1] & 0xff) - 128;
        int r = clamp(luma + 1.402 * v);
        int g = clamp(luma - 0.344 * u - 0.714 * v);
        int b = clamp(luma + 1.772 * u);
        argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    // Recycled right after compressing to release its pixel memory; the JPEG bytes are already in
    // out.
    bitmap.recycle();
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
  }

  private static int clamp(double value) {
    // Rounds, then limits to 0 to 255: luma 250 with v 20 gives 278.04, stored as 255.
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }
}
