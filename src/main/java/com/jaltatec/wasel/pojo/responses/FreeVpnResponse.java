/*
 * Gson maps the free VPN reply onto these fields. remaining_time is renamed by the annotation; the
 * other fields match by name.
 */
package com.jaltatec.wasel.pojo.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Free VPN credentials and the free server's address; the remaining time is in minutes.
 */
public class FreeVpnResponse {
    @SerializedName("remaining_time")
    private Integer remainingTime;
    private String username;
    private String password;
    private String address;

    public Integer getRemainingTime() {
        return remainingTime;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getAddress() {
        return address;
    }
}
