/*
 * Stand-in for the fan layout manager's settings (stubs/, see README): the library is not served.
 * Only the card size is used; a plain row has no fan, so the fan options are accepted and ignored.
 */
package com.cleveroad.fanlayoutmanager;

import android.content.Context;

public class FanLayoutManagerSettings {
    final int viewWidthPx;
    final int viewHeightPx;

    private FanLayoutManagerSettings(Builder builder) {
        float density = builder.context.getResources().getDisplayMetrics().density;
        viewWidthPx = Math.round(builder.viewWidthDp * density);
        viewHeightPx = Math.round(builder.viewHeightDp * density);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * A size never set stays 0 and gives zero-size cards here, whereas the library's builder
         * starts from default sizes.
         */
        private float viewWidthDp;
        private float viewHeightDp;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder withFanRadius(boolean fanRadius) {
            return this;
        }

        public Builder withAngleItemBounce(float angleItemBounce) {
            return this;
        }

        public Builder withViewWidthDp(float viewWidthDp) {
            this.viewWidthDp = viewWidthDp;
            return this;
        }

        public Builder withViewHeightDp(float viewHeightDp) {
            this.viewHeightDp = viewHeightDp;
            return this;
        }

        public FanLayoutManagerSettings build() {
            return new FanLayoutManagerSettings(this);
        }
    }
}
