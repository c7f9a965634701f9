/*
 * Static helpers for moving and preparing files, reading a charset from a content type, checking
 * HTTP status codes and URLs, null-safe equality and UTF-8 URL encoding; no method keeps state.
 */
package com.dravavo.bridge;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommonUtils {

    /**
     * Does nothing when fromFile is missing; otherwise it clears a regular file at toFile, renames
     * fromFile onto it and deletes toFile if the rename fails. The same toFile is returned in
     * every case, so the result does not say whether the move happened.
     */
    public static File replaceFile(File fromFile, File toFile) throws IOException {

        if (fromFile.exists()) {
            if (toFile.exists()) {
                if (toFile.isFile()) {
                    toFile.delete();
                }
            }
            toFile.createNewFile();
            boolean success = fromFile.renameTo(toFile);

            if (!success) {
                toFile.delete();
            }
        }
        return toFile;
    }

    /**
     * Returns folder/md5 after creating the folder tree and removing an old regular file at that
     * path; the file itself is not created, and a directory at that path is left alone.
     */
    public static File prepareFile(String folder, String md5) {

        String downloadFile = folder + "/" + md5;
        File downloadedFolder = new File(folder);
        if (!downloadedFolder.exists()) {
            downloadedFolder.mkdirs();
        }

        File destFile = new File(downloadFile);
        if (destFile.exists()) {
            if (destFile.isFile()) {
                destFile.delete();
            }
        }
        return destFile;
    }


    public static String getCharset(String contentType) {
        String charset = null;
        if (contentType == null) {
            return null;
        }

        try {
            if (contentType.contains("charset")) {
                // Keeps everything after "charset" plus one character, so "text/html;
                // charset=utf-8" gives "utf-8" but any later parameters stay attached. A type
                // ending in "charset" throws here and the method returns null.
                charset = contentType.substring(contentType.indexOf("charset") + "charset".length() + 1);
            }
        } catch (Exception e) {
        }
        return charset;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
        }
    }

    public static boolean isRedirect(int code) {
        // Integer division keeps 300 to 399: 302/100 is 3, while 404/100 is 4.
        if ((code / 100) == 3) {
            return true;
        }
        return false;
    }

    public static boolean deleteFile(File zipFile) {

        if (null == zipFile || !zipFile.exists()) {
            return false;
        }
        if (zipFile.isFile()) {
            return zipFile.delete();
        }
        return false;

    }

    public static boolean isEqual(Object o1, Object o2) {
        return (o1 == o2 || (o1 != null && o1.equals(o2)));
    }

    public static String getHttpUrl(String url) {
        if (!isHttpUrl(url)) {
            return null;
        }
        return UrlHelper.normalize(url);
    }

    public static boolean isBlank(String value) {
        if (value == null) {
            return true;
        }
        String str = value.trim();
        if (str.length() < 1) {
            return true;
        }
        return false;
    }


    public static boolean isHttpUrl(String src) {

        if (isBlank(src)) {
            return false;
        }
        src = src.toLowerCase();
        if (src.startsWith("http")) {
            return true;
        }
        return false;
    }

    public static String urlEncode(String src) {
        // Whitespace-only input also gives an empty string; other text is form-encoded as UTF-8,
        // with spaces becoming '+'.
        if (src == null || src.trim().length() < 1) {
            return "";
        }
        try {
            return URLEncoder.encode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
}
