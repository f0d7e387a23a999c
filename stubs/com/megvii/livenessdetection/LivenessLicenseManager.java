/* Stand-in for the Megvii liveness licence manager (licence server not available): always refuses. */
package com.megvii.livenessdetection;

import android.content.Context;
import com.megvii.licensemanager.ILicenseManager;

public class LivenessLicenseManager implements ILicenseManager {
  public LivenessLicenseManager(Context context) {}

  @Override
  public long checkCachedLicense() {
    return 0;
  }
}
