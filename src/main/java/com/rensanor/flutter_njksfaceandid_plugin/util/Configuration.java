/*
 * Reads and writes the capture settings in one private SharedPreferences file; setters save with
 * apply, so the disk write is asynchronous while reads see the value at once.
 */
package com.rensanor.flutter_njksfaceandid_plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Capture settings kept in SharedPreferences: screen orientation and card side (1 = front,
 * 2 = back).
 */
public class Configuration {
  private static final String PREFS = "njksfaceandid_configuration";
  private static final String KEY_IS_VERTICAL = "isVertical";
  private static final String KEY_CARD_TYPE = "cardType";

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static void setIsVertical(Context context, boolean isVertical) {
    prefs(context).edit().putBoolean(KEY_IS_VERTICAL, isVertical).apply();
  }

  public static boolean getIsVertical(Context context) {
    // Landscape is the default until setIsVertical(true) is stored.
    return prefs(context).getBoolean(KEY_IS_VERTICAL, false);
  }

  public static void setCardType(Context context, int cardType) {
    prefs(context).edit().putInt(KEY_CARD_TYPE, cardType).apply();
  }

  public static int getCardType(Context context) {
    // Front (1) is the default until setCardType stores another value.
    return prefs(context).getInt(KEY_CARD_TYPE, 1);
  }
}
