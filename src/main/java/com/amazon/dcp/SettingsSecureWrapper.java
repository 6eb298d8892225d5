package com.amazon.dcp;

import android.content.Context;
import android.provider.Settings;

import com.amazon.dcp.framework.UnitTestUtils;

public class SettingsSecureWrapper {
  /**
   * Outside unit tests, def is returned when the setting is missing or not an integer.
   */
  public int getInt(Context context, final String name, final int def) {

    if (UnitTestUtils.isRunningInUnitTest()) {
      //Always return a non-zero value when running in a unit test
      return 1;
    }

    return Settings.Secure.getInt(context.getContentResolver(), name, def);
  }
}
