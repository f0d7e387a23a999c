/* Stand-in for the Megvii ID-card licence manager (licence server not available): always refuses. */
package com.megvii.idcardquality;

import android.content.Context;
import com.megvii.licensemanager.ILicenseManager;

public class IDCardQualityLicenseManager implements ILicenseManager {
  public IDCardQualityLicenseManager(Context context) {}

  /** The licence request's context: this device's id. */
  public String getContext(String uuid) {
    return uuid;
  }

  @Override
  public long checkCachedLicense() {
    return 0;
  }
}
