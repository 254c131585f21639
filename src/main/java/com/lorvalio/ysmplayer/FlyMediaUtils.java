/*
 * One static check of the default Bluetooth adapter's headset profile.
 */
package com.lorvalio.ysmplayer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

public class FlyMediaUtils
{
    /**
     * True while a Bluetooth headset is connected.
     */
    public static boolean isBluetoothConnected()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The result is false when the device has no adapter or the adapter is off, so the
        // connection state is queried only on an enabled adapter.
        return adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }
}
