// Stand-in for the map SDK's LocationComponentActivationOptions: what the location component is
// activated with. The context and style are taken and not needed, since nothing is drawn.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {

    private final boolean useDefaultLocationEngine;

    private LocationComponentActivationOptions(boolean useDefaultLocationEngine) {
        this.useDefaultLocationEngine = useDefaultLocationEngine;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder();
    }

    public boolean useDefaultLocationEngine() {
        return useDefaultLocationEngine;
    }

    public static final class Builder {

        private boolean useDefaultLocationEngine = true;

        private Builder() {
        }

        public Builder useDefaultLocationEngine(boolean useDefaultLocationEngine) {
            this.useDefaultLocationEngine = useDefaultLocationEngine;
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(useDefaultLocationEngine);
        }
    }
}
