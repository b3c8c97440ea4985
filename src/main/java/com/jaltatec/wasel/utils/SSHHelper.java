/*
 * Offers one static entry point, closeTunnel, callable without an instance or any prior setup.
 */
package com.jaltatec.wasel.utils;

/**
 * The SSH tunnel of the SSH server list. Nothing in this app opens one (PrefUtils.isUseSSH is
 * never set), so there is no tunnel to close.
 */
public class SSHHelper {
    public static void closeTunnel() {
    }
}
