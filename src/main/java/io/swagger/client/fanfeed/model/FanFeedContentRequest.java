/*
 * Builds the body for creating a post, comment or reply; there are no getters, and each field is
 * sent under its JSON key. Unlike FanFeedContent it has no locale, and its type starts as null, so
 * with Gson's default settings an unset type is left out of the body.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

/**
 * Content sent to create a fan post, comment or reply
 */
@ApiModel(description = "Content sent to create a fan post, comment or reply")
public class FanFeedContentRequest {
    @SerializedName("type")
    private Integer type = null;

    @SerializedName("article")
    private String article = null;

    @SerializedName("metadata")
    private String metadata = null;

    @SerializedName("deeplink")
    private String deeplink = null;

    public FanFeedContentRequest type(Integer type) {
        this.type = type;
        return this;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public FanFeedContentRequest article(String article) {
        this.article = article;
        return this;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public FanFeedContentRequest metadata(String metadata) {
        this.metadata = metadata;
        return this;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    /**
     * deeplink has a plain setter but no chaining method, so it must be set in a separate
     * statement.
     */
    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }
}
