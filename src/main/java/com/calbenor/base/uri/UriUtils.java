/*
 * URI helpers: an emptiness check, a case-insensitive host test under the vaka scheme, and
 * conversion of a File into a Uri suited to the running API level.
 */
package com.calbenor.base.uri;

import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.uri.UriConst.SCHEME;

import java.io.File;

public class UriUtils {
    public static boolean isEmpty(Uri uri) {
        // True for null or for a uri whose string form is empty.
        return uri == null || TextUtils.isEmpty(uri.toString());
    }

    public static boolean isVakaHost(Uri uri,String host){
        // The guard makes a null uri or empty host return false rather than throw.
        if (isEmpty(uri) || TextUtils.isEmpty(host)) return false;
        String scheme = uri.getScheme();
        String uriHost = uri.getHost();
        return SCHEME.VAKA.equalsIgnoreCase(scheme) && host.equalsIgnoreCase(uriHost);
    }

    public static Uri getFileUri(File file){
        Uri uri;
        // On API 23 and later, a content Uri comes from FileProvider with authority packageName +
        // ".provider", which needs a matching provider declared in the manifest; older versions
        // get a plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(AppHolder.getContext(),
                    AppHolder.getContext().getPackageName() + ".provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }
}
