// Stand-in for the Google Cast framework's CastOptions (Google Play services can't run here).
package com.google.android.gms.cast.framework;

/**
 * Keeps only the receiver id; the Cast SDK's CastOptions holds more settings.
 */
public class CastOptions {
    private final String receiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public static class Builder {
        private String receiverApplicationId;

        public Builder setReceiverApplicationId(String id) {
            receiverApplicationId = id;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId);
        }
    }
}
