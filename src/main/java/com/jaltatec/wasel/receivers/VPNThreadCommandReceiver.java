/*
 * Turns the VPN core's status broadcast into a NetworkManager.onStatusChanged call through the
 * app's component.
 */
package com.jaltatec.wasel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaltatec.wasel.App;
import com.jaltatec.wasel.de.blinkt.openvpn.core.VpnStatus;

/**
 * Hands the VPN core's status broadcasts on to NetworkManager.
 */
public class VPNThreadCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(VpnStatus.EXTRA_STATUS);
        if (status != null) {
            // valueOf needs the exact constant name; a string that matches no constant throws
            // IllegalArgumentException.
            App.getInstance().component().networkManager().onStatusChanged(VpnStatus.ConnectionStatus.valueOf(status));
        }
    }
}
