/*
 * Stand-in for the Megvii liveness detector (closed, not served). It reads the luma plane of
 * the NV21 frames it is given: the first frame is the environment; liveness passes when a frame
 * differs enough from the one before it (a movement); the best frame is the one with the most
 * contrast; the delta is a Base64 SHA-256 digest of the best and environment frames.
 */
package com.megvii.livenessdetection;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Detector {
  /** Mean luma change between two frames that counts as a movement. */
  private static final double MOVEMENT = 12;

  private byte[] envFrame;
  private byte[] lastFrame;
  private byte[] bestFrame;
  private double bestContrast = -1;
  private boolean passed;

  /** Feeds one frame; true once liveness has passed. */
  public boolean doDetection(byte[] nv21, int width, int height) {
    int pixels = width * height;
    long sum = 0;
    long squares = 0;
    long change = 0;
    for (int i = 0; i < pixels; i++) {
      int luma = nv21[i] & 0xff;
      sum += luma;
      squares += (long) luma * luma;
      if (lastFrame != null) change += Math.abs(luma - (lastFrame[i] & 0xff));
    }
    double mean = sum / (double) pixels;
    double contrast = squares / (double) pixels - mean * mean;
    if (contrast > bestContrast) {
      bestContrast = contrast;
      bestFrame = nv21.clone();
    }
    if (envFrame == null) {
      envFrame = nv21.clone();
    } else if (change / (double) pixels >= MOVEMENT) {
      passed = true;
    }
    lastFrame = nv21.clone();
    return passed;
  }

  public byte[] getBestFrame() {
    return bestFrame;
  }

  public byte[] getEnvFrame() {
    return envFrame;
  }

  public String getDelta() {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(bestFrame);
      digest.update(envFrame);
      return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
