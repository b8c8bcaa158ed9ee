/*
 * Holds the current user's profile values and app settings in one lazily created shared instance,
 * which the tracking classes read when they send user properties. Text fields start as "UNKNOWN",
 * except userId, displayName and subPlatform, which start null. The gender and age setters fall
 * back to "UNKNOWN" for values they don't accept. reset returns only the sign-in-dependent fields
 * to their defaults.
 */
package com.milevio;

import mobi.quarador.music.standard.util.TextFormatUtil;

public final class UserProfile {
    private static UserProfile instance = null;

    public String userId;
    public String appId;
    public String gender;
    public String age;
    public String memberCode;
    public String memberId;
    public String deviceUdid;
    public String authSource;
    public String networkType;
    public String displayName; // for Amp logging
    public String subPlatform;
    public int googlePlay;
    public boolean subscriber;
    public boolean admin;
    public boolean verified;
    public boolean spotify;
    public boolean mute;
    public boolean videoAuto;
    public boolean musicAuto;
    public boolean notification;

    /**
     * appId, deviceUdid and networkType get "UNKNOWN" only here; reset then sets the remaining
     * defaults.
     */
    private UserProfile() {
        appId = "UNKNOWN";
        gender = "UNKNOWN";
        age = "UNKNOWN";
        memberCode = "UNKNOWN";
        memberId = "UNKNOWN";
        authSource = "UNKNOWN";
        deviceUdid = "UNKNOWN";
        networkType = "UNKNOWN";
        reset();
    }

    public static UserProfile getInstance() {
        if (instance == null) {
            instance = new UserProfile();
        }
        return instance;
    }

    /**
     * Restores gender, age, member fields, auth source and the subscriber, admin and verified
     * flags. It leaves appId, deviceUdid, networkType, userId, displayName, subPlatform,
     * googlePlay and the setting toggles as they are.
     */
    public final void reset() {
        gender = "UNKNOWN";
        age = "UNKNOWN";
        memberCode = "UNKNOWN";
        memberId = "UNKNOWN";
        subscriber = false;
        authSource = "UNKNOWN";
        admin = false;
        verified = false;
    }

    public final String getGender() {
        return gender;
    }

    public final void setGender(String gender) {
        // gender must be non-null. The case-insensitive match keeps the caller's spelling, so
        // "Female" is stored as "Female", while "f" becomes "UNKNOWN".
        if (gender.equalsIgnoreCase("female") ||
                gender.equalsIgnoreCase("male") ||
                gender.equalsIgnoreCase("other")) {
            this.gender = gender;
        } else {
            this.gender = "UNKNOWN";
        }
    }

    public final String getAge() {
        return age;
    }

    public final void setAge(String age) {
        // The age is kept only if TextFormatUtil.isNumeric accepts it; anything it rejects is
        // stored as "UNKNOWN".
        if (TextFormatUtil.isNumeric(age)) {
            this.age = age;
        } else {
            this.age = "UNKNOWN";
        }
    }

    public final String getDeviceUdid() {
        return deviceUdid;
    }

    public final String getMemberCode() {
        return memberCode;
    }

    public final String getMemberId() {
        return memberId;
    }

    public final boolean isSubscriber() {
        return subscriber;
    }

    public final String getAppId() {
        return appId;
    }

    public final String getAuthSource() {
        return authSource;
    }

    public final void setAuthSource(String authSource) {
        this.authSource = authSource;
    }

    public final boolean isAdmin() {
        return admin;
    }

    public final void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public final void markVerified() {
        // Sets verified to true. reset is the only method here that sets it back to false.
        this.verified = true;
    }

    public final String getNetworkType() {
        return this.networkType;
    }

    public final boolean isSpotify() {
        return spotify;
    }

    public final boolean isMute() {
        return mute;
    }

    public final boolean isVideoAuto() {
        return videoAuto;
    }

    public final void setVideoAuto(boolean videoAuto) {
        this.videoAuto = videoAuto;
    }

    public final boolean isMusicAuto() {
        return musicAuto;
    }

    public final void setMusicAuto(boolean musicAuto) {
        this.musicAuto = musicAuto;
    }

    public final boolean isNotification() {
        return notification;
    }

    public final void setNotification(boolean notification) {
        this.notification = notification;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final int getGooglePlay() {
        return this.googlePlay;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String getSubPlatform() {
        return subPlatform;
    }
}
