/*
 * Checks a URI before it is read. Null or scheme-less fails, a file URI needs its file on disk,
 * and any other scheme, such as content, passes without being opened.
 */
package jp.dv.ehtqeexqh.hvvjlwn.mfk.icgxs;

import android.net.Uri;

import java.io.File;

/**
 * A URI is valid when it has a scheme and, for a file URI, its file still exists.
 */
public class UriUtil {

    public static boolean isUriValid(Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return false;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        return true;
    }
}
