// Stand-in for the ad SDK's log switch (not served).
package com.dravavo.bridge;

public final class LogConfig {
    public static boolean enabled = false;

    private LogConfig() {
    }
}
