// Stand-in for the MoPub SDK's start listener.
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}
