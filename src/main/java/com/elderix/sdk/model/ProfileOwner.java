package com.elderix.sdk.model;

/** The placement group that holds an ad profile, until expireTime. */
public class ProfileOwner {
    public String groupName;
    public long expireTime;

    @Override
    public String toString() {
        return groupName + "@" + expireTime;
    }
}
