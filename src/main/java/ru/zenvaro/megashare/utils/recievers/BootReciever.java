/*
 * Broadcast receiver whose onReceive has no body, so each broadcast it gets has no effect.
 */
package ru.zenvaro.megashare.utils.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
