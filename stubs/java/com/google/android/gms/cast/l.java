// Stand-in for the Google Cast MediaMetadata (Google Play services can't run here).
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

/** Media metadata: a type and named strings. */
public class l {
    public final int type;
    public final Map<String, String> strings = new HashMap<>();

    public l(int type) {
        this.type = type;
    }

    /** Puts a string. */
    public void a(String key, String value) {
        strings.put(key, value);
    }
}
