/*
 * Stand-in for the Megvii licence SDK's Manager (its licence server can't be had here). The
 * network licence request always fails, so no registered manager ever gets a licence.
 */
package com.megvii.licensemanager;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public class Manager {
  private final List<ILicenseManager> managers = new ArrayList<>();

  public Manager(Context context) {}

  public void registerLicenseManager(ILicenseManager manager) {
    managers.add(manager);
  }

  /** The licence server can't be reached: the request is refused for every registered manager. */
  public void takeLicenseFromNetwork(String licenseContext) {
    Log.w("Manager", "licence server unavailable; refused " + managers.size() + " licence request(s)");
  }
}
