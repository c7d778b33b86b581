// Stand-in for the MoPub SDK's view binder; the app binds the plain ads' assets to its own views itself.
package com.mopub.nativeads;

public class ViewBinder {
    public static class Builder {
        /**
         * The layout id is dropped; the MoPub SDK's binder keeps it.
         */
        public Builder(int layoutId) {
        }

        public ViewBinder build() {
            return new ViewBinder();
        }
    }
}
