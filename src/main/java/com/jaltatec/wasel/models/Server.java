/*
 * Immutable VPN server entry built from a backend row. toString returns the name, so an
 * ArrayAdapter that renders items with toString shows the name.
 */
package com.jaltatec.wasel.models;

/**
 * A VPN server of the server list. The list shows its name and connects to its address; the
 * other values of the backend's row are not kept.
 */
public class Server {
    public final String name;
    public final String address;

    public Server(int id, int ping, boolean hidden, boolean free, String country, String city, String flag,
                  String name, String address, String driverType, String proto, int loaded,
                  String login, String password, int port, String config, String description) {
        this.name = name;
        this.address = address;
    }

    @Override
    public String toString() {
        return name;
    }
}
