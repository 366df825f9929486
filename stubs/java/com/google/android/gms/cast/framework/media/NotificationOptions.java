/* Stand-in for the Cast framework's NotificationOptions (Google Play services, which this host does not have). */
package com.google.android.gms.cast.framework.media;

import java.util.ArrayList;
import java.util.List;

public class NotificationOptions {
    private final List<String> actions;
    private final int[] compatActionIndices;
    private final String targetActivityClassName;

    NotificationOptions(Builder builder) {
        actions = builder.actions;
        compatActionIndices = builder.compatActionIndices;
        targetActivityClassName = builder.targetActivityClassName;
    }

    public static final class Builder {
        List<String> actions = new ArrayList<>();
        int[] compatActionIndices = new int[0];
        String targetActivityClassName;

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            // Checks only that each index is in range; the SDK also limits actions to five and
            // compact indices to three.
            for (int index : compatActionIndices) {
                if (index < 0 || index >= actions.size()) {
                    throw new IllegalArgumentException("Compact action index " + index + " is out of range");
                }
            }
            this.actions = new ArrayList<>(actions);
            this.compatActionIndices = compatActionIndices.clone();
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            targetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return new NotificationOptions(this);
        }
    }
}
