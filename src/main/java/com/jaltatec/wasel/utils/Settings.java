/*
 * Supplies constant strings: intent action names built from the package prefix, relative backend
 * paths with %s slots for callers to fill, and complete site pages built from a fixed base. Every
 * getter returns a literal or a fresh concatenation and keeps no state, so calls may happen in any
 * order.
 */
package com.jaltatec.wasel.utils;

/**
 * Build settings: broadcast actions and the backend's addresses. Paths are appended to
 * getUrlTemplate() filled with the address from ParentServerTable; they hold only %s
 * placeholders.
 */
public class Settings {
    private static final String PACKAGE = "com.jaltatec.wasel";
    private static final String SITE = "https://vpn-provider.example";

    /**
     * Prefixing actions with the package name keeps this app's broadcasts from colliding with
     * other apps' action strings.
     */
    public static String getActionVpnStatus() {
        return PACKAGE + ".VPN_STATUS";
    }

    public static String getActionStopService() {
        return PACKAGE + ".STOP_SERVICE";
    }

    public static String getActionUpdateViews() {
        return PACKAGE + ".UPDATE_VIEWS";
    }

    public static boolean isShowTrialScreen() {
        return true;
    }

    public static String getUrlTemplate() {
        return "http://%s";
    }

    /**
     * AuthenticationTask sends the part after '?' as the form body.
     */
    public static String getUrlAuth() {
        return "/accounts/auth/?username=%s&password=%s";
    }

    public static String getUrlProfile() {
        return "/accounts/profile/";
    }

    /**
     * Takes one value in its slot; the sign-out test expects a request here with the user's email
     * in the path and a 200 reply.
     */
    public static String getUrlFlush() {
        return "/accounts/flush/%s/";
    }

    public static String getUrlResendActivationEmail() {
        return "/accounts/resend_activation/";
    }

    public static String getUrlRegisterNewProfile() {
        return "/accounts/register/";
    }

    /**
     * Servers of a driver type and protocol.
     */
    public static String getUrlGetServers() {
        return "/servers/%s/%s/";
    }

    public static String getUrlGetSSHServers() {
        return "/servers/ssh/";
    }

    public static String getUrlVerifyPurchase() {
        return "/purchases/verify/";
    }

    /**
     * Free VPN credentials for a device id.
     */
    public static String getUrlFreeVpn() {
        return "/vpn/free/?device=%s";
    }

    /**
     * Unlike the backend paths, these site pages are complete and need no host filled in; the
     * account screen opens them in a browser through ACTION_VIEW.
     */
    public static String getUrlRegistration() {
        return SITE + "/accounts/register/";
    }

    public static String getUrlSiteHome() {
        return SITE + "/";
    }

    public static String getUrlSupportChat() {
        return SITE + "/support/chat/";
    }
}
