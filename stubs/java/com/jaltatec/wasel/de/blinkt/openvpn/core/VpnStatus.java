// Stand-in for the VPN core (stubs/): the tunnel itself is not rebuilt. OpenVpnService reports
// these states through a local broadcast of Settings.getActionVpnStatus().
package com.jaltatec.wasel.de.blinkt.openvpn.core;

public class VpnStatus {
    public static final String EXTRA_STATUS = "status";

    public enum ConnectionStatus {
        LEVEL_CONNECTING, LEVEL_CONNECTED, LEVEL_NOTCONNECTED
    }
}
