/*
 * Opens the system Wi-Fi settings from any context, and logs instead of crashing when no screen
 * handles the request.
 */
package com.calsavex.mystyle.boardktv.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens screens of the system.
 */
public class OpenActivityUtil {

    public static void openWifiSettingActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (!(context instanceof Activity)) {
            // A context that is not an Activity can only start an activity with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.e("OpenActivityUtil", "no Wi-Fi settings: " + e.getMessage());
        }
    }
}
