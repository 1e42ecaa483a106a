// Stand-in for the Google Cast MediaMetadata (Google Play services can't run here).
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

/** Media metadata: a type and named strings. */
public class MediaMetadata {
    public final int type;
    public final Map<String, String> strings = new HashMap<>();

    public MediaMetadata(int type) {
        this.type = type;
    }

    public void putString(String key, String value) {
        strings.put(key, value);
    }
}
