// Stand-in for the ad SDK's log settings (not served): the same mark as LogTags.
package com.nornelix.base;

public final class LogConfig {
    public static final String MARK = LogTags.MARK;

    private LogConfig() {
    }
}
