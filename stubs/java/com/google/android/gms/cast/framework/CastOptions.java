/* Stand-in for the Cast framework's CastOptions (Google Play services, which this host does not have). */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    /**
     * Values are kept but never read back; the SDK's getters are absent.
     */
    private final String receiverApplicationId;
    private final boolean resumeSavedSession;
    private final boolean enableReconnectionService;
    private final CastMediaOptions castMediaOptions;

    CastOptions(Builder builder) {
        receiverApplicationId = builder.receiverApplicationId;
        resumeSavedSession = builder.resumeSavedSession;
        enableReconnectionService = builder.enableReconnectionService;
        castMediaOptions = builder.castMediaOptions;
    }

    public static final class Builder {
        String receiverApplicationId;
        boolean resumeSavedSession;
        boolean enableReconnectionService;
        CastMediaOptions castMediaOptions;

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            this.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setResumeSavedSession(boolean resumeSavedSession) {
            this.resumeSavedSession = resumeSavedSession;
            return this;
        }

        public Builder setEnableReconnectionService(boolean enableReconnectionService) {
            this.enableReconnectionService = enableReconnectionService;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            this.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(this);
        }
    }
}
