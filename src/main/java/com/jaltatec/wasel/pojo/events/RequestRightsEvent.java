package com.jaltatec.wasel.pojo.events;

/**
 * The VPN needs the user's consent before it can start.
 */
public class RequestRightsEvent {
}
