package com.tormerio.app.analytics.appsflyer;

import android.text.TextUtils;

import com.tormerio.app.framework.FrameworkConfig;
import com.tormerio.commons.config.ConfigCenter;

import org.json.JSONObject;

/**
 * What AppsFlyer's install attribution tells about this install.
 */
public class AppsFlyerData {

    /**
     * String fields start as "" and enums as UNKNOWN, so getters never return null until a setter
     * stores null. The booleans start false and rawData starts null.
     */
    public static class InstallInfo {
        public enum Gender { UNKNOWN, MALE, FEMALE }

        /**
         * UNKNOWN is the state until setInstallStatus is called.
         */
        public enum InstallStatus { NON_ORGANIC, ORGANIC, UNKNOWN }

        private InstallStatus installStatus = InstallStatus.UNKNOWN;
        private String mediaSource = "";
        private String campaignId = "";
        private String campaign = "";
        private String agency = "";
        private String adGroup = "";
        private String adGroupId = "";
        private String channel = "";
        private boolean paid;
        private boolean facebook;
        private String age = "";
        private Gender gender = Gender.UNKNOWN;
        private String salePoint = "";
        private String adId = "";
        private String adSet = "";
        private String adSetId = "";
        /**
         * The setter keeps the object passed in, so later changes to it show here.
         */
        private JSONObject rawData;
        private boolean searchChannel;
        private boolean testData;

        public InstallStatus getInstallStatus() {
            return installStatus;
        }

        public String getMediaSource() {
            return mediaSource;
        }

        public boolean isFacebook() {
            return facebook;
        }

        public String getCampaign() {
            return campaign;
        }

        public String getAgency() {
            return agency;
        }

        /**
         * Whether AppsFlyer attributes this install: tracking is allowed and a key is configured.
         */
        public boolean isAttributionEnabled() {
            // Read from consent and config on every call, not stored, so the answer follows a GDPR
            // change or a config refresh while the object lives.
            return FrameworkConfig.getInstance().isTrackingAllowed()
                    && !TextUtils.isEmpty(ConfigCenter.getInstance().getString("libCommons", "Analytics", "FlyerKey"));
        }

        public void setInstallStatus(InstallStatus installStatus) {
            this.installStatus = installStatus;
        }

        public void setMediaSource(String mediaSource) {
            this.mediaSource = mediaSource;
        }

        public void setCampaignId(String campaignId) {
            this.campaignId = campaignId;
        }

        public void setCampaign(String campaign) {
            this.campaign = campaign;
        }

        public void setAgency(String agency) {
            this.agency = agency;
        }

        public void setAdGroup(String adGroup) {
            this.adGroup = adGroup;
        }

        public void setAdGroupId(String adGroupId) {
            this.adGroupId = adGroupId;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setPaid(boolean paid) {
            this.paid = paid;
        }

        public void setFacebook(boolean facebook) {
            this.facebook = facebook;
        }

        public void setAge(String age) {
            this.age = age;
        }

        public void setGender(Gender gender) {
            this.gender = gender;
        }

        public void setSalePoint(String salePoint) {
            this.salePoint = salePoint;
        }

        public void setAdId(String adId) {
            this.adId = adId;
        }

        public void setAdSet(String adSet) {
            this.adSet = adSet;
        }

        public void setAdSetId(String adSetId) {
            this.adSetId = adSetId;
        }

        public void setRawData(JSONObject rawData) {
            this.rawData = rawData;
        }

        public void setSearchChannel(boolean searchChannel) {
            this.searchChannel = searchChannel;
        }

        public void setTestData(boolean testData) {
            this.testData = testData;
        }
    }
}
