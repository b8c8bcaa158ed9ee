/*
 * Holds the content shared by posts, comments and replies: an integer type, the article text, and
 * the metadata, deeplink and locale strings, all read by Gson. Only type and article can be set in
 * code; metadata, deeplink and locale come from JSON alone.
 */
package io.swagger.client.fanfeed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Content of a fan post, comment or reply
 */
@ApiModel(description = "Content of a fan post, comment or reply")
public class FanFeedContent {
    /**
     * Defaults to 0 rather than null, so getType returns 0 for content built in code without a
     * type, or read from JSON that lacks the key. An explicit JSON null still sets it to null.
     */
    @SerializedName("type")
    private Integer type = 0;

    @SerializedName("article")
    private String article = null;

    @SerializedName("metadata")
    private String metadata = null;

    @SerializedName("deeplink")
    private String deeplink = null;

    @SerializedName("locale")
    private String locale = null;

    public FanFeedContent type(Integer type) {
        this.type = type;
        return this;
    }

    @ApiModelProperty(value = "")
    public Integer getType() {
        return type;
    }

    public FanFeedContent article(String article) {
        this.article = article;
        return this;
    }

    @ApiModelProperty(value = "")
    public String getArticle() {
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    @ApiModelProperty(value = "")
    public String getMetadata() {
        return metadata;
    }

    @ApiModelProperty(value = "")
    public String getDeeplink() {
        return deeplink;
    }

    @ApiModelProperty(value = "")
    public String getLocale() {
        return locale;
    }
}
