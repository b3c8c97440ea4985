package com.jaltatec.wasel.pojo.events;

/**
 * The VPN did not come up in time.
 */
public class ConnectionTimeOutEvent {
}
