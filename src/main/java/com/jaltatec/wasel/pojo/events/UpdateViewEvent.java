/*
 * Bus payload that NetworkManager.onStatusChanged posts for each VPN state. It holds only the
 * three state values.
 */
package com.jaltatec.wasel.pojo.events;

/**
 * A new connection state for the connect screen: connected or not, the state level and its text.
 */
public class UpdateViewEvent {
    public final boolean isConnected;
    /**
     * The state's ordinal in VpnStatus.ConnectionStatus.
     */
    public final int level;
    public final String status;

    public UpdateViewEvent(Object sender, boolean isConnected, int level, String status) {
        this.isConnected = isConnected;
        this.level = level;
        this.status = status;
    }
}
