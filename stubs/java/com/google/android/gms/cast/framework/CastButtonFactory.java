// Stand-in for the Google Cast framework's CastButtonFactory (Google Play services can't run here).
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;

public class CastButtonFactory {
    /** Points the menu item's route button at the receiver named in the cast options. */
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        MediaRouteActionProvider provider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(item);
        String receiver = CastContext.getSharedInstance(context).getCastOptions().getReceiverApplicationId();
        provider.setRouteSelector(new MediaRouteSelector.Builder()
                .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST/" + receiver)
                .build());
        return item;
    }
}
