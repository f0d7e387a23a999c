/*
 * Stand-in for the Megvii ID-card quality SDK (closed, not served): scores the luma plane of
 * the NV21 frames it is given. Clarity is the mean gradient; card likeness is the brightness
 * contrast between the frame's centre, where the card is held, and its border.
 */
package com.megvii.idcardquality;

public class IDCardQualityAssessment {

  public static class Quality {
    public final float clear;
    public final float isIdCard;

    Quality(float clear, float isIdCard) {
      this.clear = clear;
      this.isIdCard = isIdCard;
    }
  }

  public Quality getQuality(byte[] nv21, int width, int height) {
    long gradient = 0;
    long centre = 0;
    long border = 0;
    int centreCount = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int luma = nv21[y * width + x] & 0xff;
        if (x + 1 < width) gradient += Math.abs(luma - (nv21[y * width + x + 1] & 0xff));
        if (y + 1 < height) gradient += Math.abs(luma - (nv21[(y + 1) * width + x] & 0xff));
        if (x >= width / 5 && x < width * 4 / 5 && y >= height / 5 && y < height * 4 / 5) {
          centre += luma;
          centreCount++;
        } else {
          border += luma;
        }
      }
    }
    int pixels = width * height;
    float clear = Math.min(1f, gradient / (float) pixels / 64f);
    float contrast = Math.abs(centre / (float) centreCount - border / (float) (pixels - centreCount));
    return new Quality(clear, Math.min(1f, contrast / 128f));
  }
}
