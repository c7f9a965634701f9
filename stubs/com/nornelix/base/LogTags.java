// Stand-in for the ad SDK's log tags (not served).
package com.nornelix.base;

public final class LogTags {
    public static final String MARK = "AdSdk";

    private LogTags() {
    }
}
