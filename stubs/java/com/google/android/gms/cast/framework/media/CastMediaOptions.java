/* Stand-in for the Cast framework's CastMediaOptions (Google Play services, which this host does not have). */
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    /**
     * Kept but never read back; the SDK's getters are absent.
     */
    private final String expandedControllerActivityClassName;
    private final NotificationOptions notificationOptions;

    CastMediaOptions(Builder builder) {
        expandedControllerActivityClassName = builder.expandedControllerActivityClassName;
        notificationOptions = builder.notificationOptions;
    }

    public static final class Builder {
        String expandedControllerActivityClassName;
        NotificationOptions notificationOptions;

        public Builder setExpandedControllerActivityClassName(String className) {
            expandedControllerActivityClassName = className;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions options) {
            notificationOptions = options;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(this);
        }
    }
}
