/*
 * Downloads image bytes through HttpHelper and decodes them into a Bitmap, using purgeable options
 * without input sharing. It returns null when the download yields nothing.
 */
package com.evtazo.jewishmusicstream.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

    public static Bitmap loadFromUrl(String url) {
        byte[] bytes = HttpHelper.downloadBytes(url);
        if (bytes == null) {
            return null;
        }
        // decodeByteArray also returns null for bytes it cannot decode, so callers still need a
        // null check.
        return decodeBytes(bytes);
    }

    public static Bitmap decodeBytes(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, createDecodeOptions(false));
    }

    private static BitmapFactory.Options createDecodeOptions(boolean inputShareable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = inputShareable;
        return options;
    }
}
