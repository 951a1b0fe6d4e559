/*
 * Maps Bluetooth broadcasts onto one shared connected flag in BluetoothHeadsetConnection. Adapter
 * state changes set it true only for STATE_ON, and ACL connect and disconnect events set it true
 * or false; any other action only logs.
 */
package com.pelnoria.abelib.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvanex.abelib.business.BluetoothHeadsetConnection;
import com.jalvanex.abelib.util.ABELog;

public class BluetoothReceiver extends BroadcastReceiver{
    
    private static final String TAG = "BluetoothReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        ABELog.d(TAG, "Bluetooth onReceive");
        String action = intent.getAction();
        // The state extra defaults to STATE_OFF, so a state-change broadcast without it clears the
        // flag; for ACL actions the value is only logged.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        ABELog.d(TAG, "Bluetooth state = " + state);
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            

            if (BluetoothAdapter.STATE_ON == state) {
                ABELog.d(TAG, "Bluetooth on!");
                BluetoothHeadsetConnection.setBluetoothDeviceConnectionState(true);
            } else {
                ABELog.d(TAG, "Bluetooth OFF!");
                BluetoothHeadsetConnection.setBluetoothDeviceConnectionState(false);
            }

        } else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            ABELog.d(TAG, "Bluetooth ACTION_ACL_CONNECTED");
            BluetoothHeadsetConnection.setBluetoothDeviceConnectionState(true);
        } else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            ABELog.d(TAG, "Bluetooth ACTION_ACL_DISCONNECTED");
            BluetoothHeadsetConnection.setBluetoothDeviceConnectionState(false);
        } 
    }
}
