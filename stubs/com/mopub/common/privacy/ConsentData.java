// Stand-in for the MoPub SDK's consent data: the plain service publishes no privacy policy or vendor list, so
// their links are empty.
package com.mopub.common.privacy;

public class ConsentData {
    public String getCurrentPrivacyPolicyLink() {
        return "";
    }

    public String getCurrentVendorListLink() {
        return "";
    }
}
