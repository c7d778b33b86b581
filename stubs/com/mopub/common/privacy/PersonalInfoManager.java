// Stand-in for the MoPub SDK's personal-information manager: keeps the user's GDPR consent. The plain service
// treats every user as one GDPR applies to, so the app's consent always reaches it.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    private final ConsentData consentData = new ConsentData();
    private boolean consent;

    public Boolean gdprApplies() {
        return Boolean.TRUE;
    }

    public void grantConsent() {
        consent = true;
    }

    public void revokeConsent() {
        consent = false;
    }

    public boolean canCollectPersonalInformation() {
        return consent;
    }

    public ConsentData getConsentData() {
        return consentData;
    }
}
