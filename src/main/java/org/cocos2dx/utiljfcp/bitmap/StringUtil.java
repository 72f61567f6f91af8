/*
 * String helpers: a check for null or empty, and splitting a URL at its last slash.
 */
package org.cocos2dx.utiljfcp.bitmap;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The address up to and with its last '/', for example "http://h/res/" of "http://h/res/a.bin".
     */
    public static String getBaseUrl(String url) {
        // With no '/' in url, lastIndexOf gives -1, so getBaseUrl returns no characters and
        // getFileName returns the whole url.
        return url.substring(0, url.lastIndexOf('/') + 1);
    }

    /**
     * The part after the last '/', for example "a.bin" of "http://h/res/a.bin".
     */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
