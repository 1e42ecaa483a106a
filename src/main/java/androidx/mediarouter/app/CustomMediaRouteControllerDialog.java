package androidx.mediarouter.app;

import android.content.Context;

/**
 * The controller dialog the cast button opens for a connected route.
 */
public class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {
    public CustomMediaRouteControllerDialog(Context context) {
        super(context);
    }
}
