// Stand-in for the ad SDK's URL helper (not served).
package com.dravavo.bridge;

import java.net.URI;

public final class UrlHelper {
    private UrlHelper() {
    }

    /** The URL trimmed and with its path normalised; a URL that does not parse is only trimmed. */
    public static String normalize(String url) {
        String trimmed = url.trim();
        try {
            return new URI(trimmed).normalize().toString();
        } catch (Exception e) {
            return trimmed;
        }
    }
}
