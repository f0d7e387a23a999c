/*
 * Stand-in for the Megvii licence SDK (its licence server can't be had here): what Manager
 * registers. It always refuses: no licence is ever cached.
 */
package com.megvii.licensemanager;

public interface ILicenseManager {
  /** Seconds the cached licence is still valid; never positive here. */
  long checkCachedLicense();
}
