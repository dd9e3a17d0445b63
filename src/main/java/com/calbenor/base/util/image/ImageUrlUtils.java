/*
 * Rewrites image URLs that carry a gyunoplist= parameter, replacing that parameter's value with a
 * resize spec of the form ,Q,webp;3,WxH. extractImageKey takes the value up to the next &, and
 * both resize methods replace it. A URL that is empty or lacks the parameter is returned
 * unchanged, as is one where both width and height are zero or less. resizeUrl uses the given size
 * as it is, while resizeUrlKeepRatio snaps the width to one of three sizes and scales the height
 * to match. The quality stored by setWebpQuality is process-wide state read only by
 * resizeUrlKeepRatio.
 */
package com.calbenor.base.util.image;

import android.text.TextUtils;

public class ImageUrlUtils {
    /**
     * Quality field written into resizeUrlKeepRatio's spec; it is static, so a change affects all
     * later calls.
     */
    private static int webpQuality = 3;

    public static void setWebpQuality(int webpQuality) {
        ImageUrlUtils.webpQuality = webpQuality;
    }

    public static String resizeUrl(String originUrl, int width, int height) {
        if (TextUtils.isEmpty(originUrl))
            return originUrl;

        // Either side may be left out: width 300 with height 0 gives ,3,webp;3,300x, and height
        // 200 alone gives ,3,webp;3,x200.
        if (width > 0 || height > 0) {
            String imageKey = extractImageKey(originUrl);
            if (!TextUtils.isEmpty(imageKey)) {
                StringBuilder keyBuilder = new StringBuilder();
                keyBuilder.append(",")
                        .append(3).append(",")
                        .append("webp").append(";")
                        .append(3).append(",");
                if (width > 0)
                    keyBuilder.append(String.valueOf(width));
                keyBuilder.append("x");
                if (height > 0)
                    keyBuilder.append(String.valueOf(height));

                // replace changes every place the key text occurs in the URL, not only the
                // parameter value.
                return originUrl.replace(imageKey, keyBuilder.toString());
            }
        }

        return originUrl;
    }

    public static String resizeUrlKeepRatio(String originUrl, int width, int height) {
        if (TextUtils.isEmpty(originUrl))
            return originUrl;

        if (width > 0 || height > 0) {
            String imageKey = extractImageKey(originUrl);
            if (!TextUtils.isEmpty(imageKey)) {
                StringBuilder keyBuilder = new StringBuilder();

                int dWidth;
                // Width snaps down to 510 or 340, and anything below 340, including zero or
                // negative values, becomes 225.
                if (width >= 510)
                    dWidth = 510;
                else if (width >= 340)
                    dWidth = 340;
                else
                    dWidth = 225;

                int dHeight = 0;
                // the height can only be scaled when the original width is known
                if (height > 0 && width != 0) {
                    dHeight = height * dWidth / width;
                }

                keyBuilder.append(",")
                        .append(webpQuality).append(",")
                        .append("webp").append(";")
                        .append(3).append(",");
                if (dWidth > 0)
                    keyBuilder.append(String.valueOf(dWidth));
                keyBuilder.append("x");
                if (dHeight > 0)
                    keyBuilder.append(String.valueOf(dHeight));

                return originUrl.replace(imageKey, keyBuilder.toString());
            }
        }

        return originUrl;
    }

    public static String extractImageKey(String originUrl) {
        try {
            // The parameter must occur exactly once; with several occurrences, or an empty value
            // at the very end, split does not return two parts and "" is returned.
            if (!TextUtils.isEmpty(originUrl) && originUrl.contains("gyunoplist=")) {
                String[] split = originUrl.split("gyunoplist=");
                if (split.length == 2) {
                    String imageKey = split[1];
                    // Only the text up to the first & is kept, e.g. gyunoplist=abc&x=1 yields abc.
                    if (imageKey.contains("&"))
                        return imageKey.split("&")[0];
                    else
                        return imageKey;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The empty string means there is no key; both resize methods test for it with
        // TextUtils.isEmpty.
        return "";
    }
}
