/*
 * Reads and writes flags, counters and strings in the default shared preferences, each under one
 * private key, with the default for a missing key chosen per getter. Writes go through the put
 * helpers or an inline editor, all using apply, so they reach memory at once and disk later.
 * updateFreeUserConnectionTime writes two keys in one edit, so the time and its owner change
 * together.
 */
package com.jaltatec.wasel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's stored state, in the default shared preferences. The account keys (username,
 * password, user active) are ApplicationManager's; the connected flag is this class's.
 */
public class PrefUtils {
    /**
     * Key names are what is stored on disk; renaming one leaves values saved under the old name
     * unread.
     */
    private static final String CONNECTED = "connected";
    private static final String LAST_PAGE = "last_page";
    private static final String HOME_FIRST_RUN = "home_first_run";
    private static final String FREE_VERSION = "free_version";
    private static final String NEED_WATCH_REWARDED_ADS = "need_watch_rewarded_ads";
    private static final String FREE_USER_CONNECTION_TIME = "free_user_connection_time";
    private static final String FREE_USER_USERNAME = "free_user_username";
    private static final String FREE_USER_PASSWORD = "free_user_password";
    private static final String FREE_IP_ADDRESS = "free_ip_address";
    private static final String LAST_TIME_FREE_VERSION_API_CHECK = "last_time_free_version_api_check";
    private static final String USE_SMOKE = "use_smoke";
    private static final String USE_SMOKE_V2 = "use_smoke_v2";
    private static final String USE_SSH = "use_ssh";
    private static final String SHOW_DIALOG_FOR_CHINA_DEVICES = "show_dialog_for_china_devices";
    /**
     * The battery saving mode: the VPN is disconnected when the screen turns off.
     */
    private static final String DISCONNECT_ENABLED = "disconnect_enabled";
    private static final String CURRENT_SERVER = "current_server";

    /**
     * Each call looks the preferences up from the given context; nothing is cached here, so any
     * Context of the app reaches the same store.
     */
    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Shared by the boolean setters; apply returns before the disk write, but a later read in the
     * same process already sees the new value.
     */
    static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * String counterpart; storing null through putString removes the key, so the matching getter
     * falls back to its default.
     */
    static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setLastPage(Context context, int page) {
        prefs(context).edit().putInt(LAST_PAGE, page).apply();
    }

    /**
     * Defaults to page 1 when no page was saved.
     */
    public static int getLastPage(Context context) {
        return prefs(context).getInt(LAST_PAGE, 1);
    }

    /**
     * True until setIsHomeFirstRun(false) is stored, so a fresh install reports a first run.
     */
    public static boolean isHomeFirstRun(Context context) {
        return prefs(context).getBoolean(HOME_FIRST_RUN, true);
    }

    public static void setIsHomeFirstRun(Context context, boolean value) {
        put(context, HOME_FIRST_RUN, value);
    }

    /**
     * Delegates to ApplicationManager, so the value comes from whatever that class keeps.
     */
    public static String getUsername(Context context) {
        return ApplicationManager.getUsername(context);
    }

    public static String getPassword(Context context) {
        return ApplicationManager.getPassword(context);
    }

    /**
     * A missing key counts as the free version; only an explicitly stored false turns it off.
     */
    public static boolean isFreeVersion(Context context) {
        return prefs(context).getBoolean(FREE_VERSION, true);
    }

    public static void setFreeVersion(Context context, boolean value) {
        put(context, FREE_VERSION, value);
    }

    public static boolean isConnected(Context context) {
        // False when the flag was never stored.
        return prefs(context).getBoolean(CONNECTED, false);
    }

    public static void setConnected(Context context, boolean value) {
        put(context, CONNECTED, value);
    }

    public static boolean isUserActive(Context context) {
        return ApplicationManager.isUserActive(context);
    }

    public static void setIsNeedWatchRewardedAds(Context context, boolean value) {
        put(context, NEED_WATCH_REWARDED_ADS, value);
    }

    public static boolean isNeedWatchRewardedAds(Context context) {
        return prefs(context).getBoolean(NEED_WATCH_REWARDED_ADS, false);
    }

    /**
     * Seconds of free connection time left.
     */
    public static long getFreeUserConnectionTime(Context context) {
        // Zero when nothing was stored, which Utils.isCanUpdateRewardAdTime reads as no time left.
        return prefs(context).getLong(FREE_USER_CONNECTION_TIME, 0);
    }

    /**
     * Stores the free connection time left and the free user it belongs to.
     */
    public static void updateFreeUserConnectionTime(Context context, int seconds, String username) {
        // The int is widened to long on store, e.g. 3600 is kept as 3600L; both keys go in one
        // edit, so a reader never sees the new time paired with the old username.
        prefs(context).edit().putLong(FREE_USER_CONNECTION_TIME, seconds).putString(FREE_USER_USERNAME, username).apply();
    }

    public static void setFreeUserUsername(Context context, String username) {
        put(context, FREE_USER_USERNAME, username);
    }

    public static String getFreeUserUsername(Context context) {
        // Null when no free user was stored.
        return prefs(context).getString(FREE_USER_USERNAME, null);
    }

    public static void setFreeIpAddress(Context context, String address) {
        put(context, FREE_IP_ADDRESS, address);
    }

    public static void setFreeUserPassword(Context context, String password) {
        put(context, FREE_USER_PASSWORD, password);
    }

    public static void setLastTimeFreeVersionApiCheck(Context context, long time) {
        prefs(context).edit().putLong(LAST_TIME_FREE_VERSION_API_CHECK, time).apply();
    }

    /**
     * The protocol flags default to false when absent.
     */
    public static boolean isUseSmoke(Context context) {
        return prefs(context).getBoolean(USE_SMOKE, false);
    }

    public static boolean isUseSmokeV2(Context context) {
        return prefs(context).getBoolean(USE_SMOKE_V2, false);
    }

    public static boolean isUseSSH(Context context) {
        return prefs(context).getBoolean(USE_SSH, false);
    }

    public static void setIsShowDialogForChinaDevices(Context context, boolean value) {
        put(context, SHOW_DIALOG_FOR_CHINA_DEVICES, value);
    }

    public static boolean getIsShowDialogForChinaDevices(Context context) {
        // Defaults to true, so the dialog counts as due until false is stored.
        return prefs(context).getBoolean(SHOW_DIALOG_FOR_CHINA_DEVICES, true);
    }

    public static boolean isDisconnectEnabled(Context context) {
        return prefs(context).getBoolean(DISCONNECT_ENABLED, false);
    }

    /**
     * The address of the server the VPN connects to, picked in the server list.
     */
    public static String getCurrentServer(Context context) {
        // Null until a server address is stored.
        return prefs(context).getString(CURRENT_SERVER, null);
    }

    public static void setCurrentServer(Context context, String address) {
        put(context, CURRENT_SERVER, address);
    }
}
