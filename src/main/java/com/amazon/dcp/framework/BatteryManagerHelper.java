/*
 * Reports battery level, charging state and plug state from the sticky battery-changed broadcast,
 * and decides whether the battery is too low for an update. Each query reads a fresh broadcast
 * through getBatteryStatus, so results reflect the moment of the call.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.google.inject.Inject;
import com.amazon.dcp.settings.SettingLong;

public class BatteryManagerHelper {
  
  private static final SystemPropertiesWrapper SYSTEM_PROPERTIES = new SystemPropertiesWrapper();
  private static final SettingLong BATTERY_BUFFER = new SettingLong("battery_buffer", 5L);
  protected static final int DEFAULT_BATTERY_LEVEL_FOR_UPDATE = 25;
  /**
   * The threshold is the recovery battery property plus the buffer setting; with both defaults it
   * is 25 + 5 = 30, so isBatteryLow is true below 30%.
   */
  private static final int BATTERY_LEVEL_FOR_UPDATE = SYSTEM_PROPERTIES.getInt("persist.sys.recovery.batt_level",
                                                                               DEFAULT_BATTERY_LEVEL_FOR_UPDATE)
                                                      + (int) BATTERY_BUFFER.getValue();
  private static final String TAG = BatteryManagerHelper.class.getName();
  private Context mContext;

   @Inject
   public BatteryManagerHelper(final Context context) {
     mContext = context;
   }

   /**
    * Leaves mContext null, yet every battery query goes through getBatteryStatus, which needs the
    * context.
    */
   public BatteryManagerHelper () {

   }

   public boolean isBatteryLow() {

     return getBatteryPercentage() < BATTERY_LEVEL_FOR_UPDATE;
   }

   public int getBatteryPercentage() {

     Intent batteryStatus = getBatteryStatus();
     int batteryPercent;
     int batteryLevel = 0;
     int batteryScale = 0;

     if (batteryStatus == null) {
       Log.e(TAG, "Failed to retrieve battery percentage");
       // A missing broadcast reports a full battery, so isBatteryLow returns false when the state
       // is unknown.
       batteryPercent = 100;
     }
     else {

       batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
       batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
       // Integer division truncates: level 57 on scale 200 gives 28, which counts as low against
       // the default threshold of 30.
       batteryPercent = batteryLevel * 100 / batteryScale;

       Log.v(TAG, "BatteryLevel :" + String.valueOf(batteryLevel) + " BatteryScale :" + String.valueOf(batteryScale)
             + " BatteryPercent :" + String.valueOf(batteryPercent));
     }

     return batteryPercent;
   }

   public boolean isBatteryCharging() {

     Intent batteryStatus = getBatteryStatus();
     // With no battery intent the status is unknown, so this returns false.
     int status = batteryStatus == null ? BatteryManager.BATTERY_STATUS_UNKNOWN
             : batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
     return status == BatteryManager.BATTERY_STATUS_CHARGING;
   }

   public boolean isPluggedIn() {

     Intent batteryStatus = getBatteryStatus();
     // With no battery intent the device counts as unplugged.
     int deviceStatus = batteryStatus == null ? 0 : batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
     // EXTRA_PLUGGED is 0 when unplugged and nonzero for any power source.
     return deviceStatus != 0 ? true : false;
   }

   public Intent getBatteryStatus() {

     IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
     // Passing a null receiver registers nothing and just returns the current sticky battery
     // intent, or null if there is none.
     return mContext.registerReceiver(null, filter);
   }
}
