/*
 * Supplies the Cast framework with options that name the receiver application id, and registers no
 * additional session providers.
 */
package com.evtazo.jewishmusicstream.helper;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {

        CastOptions.Builder builder = new CastOptions.Builder();
        builder.setReceiverApplicationId("YOUR_CAST_APP_ID");

        return builder.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
