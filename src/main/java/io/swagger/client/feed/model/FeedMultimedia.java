/*
 * Plain data holder for a post's media that Gson fills from JSON and writes back, each field bound
 * to its JSON key by @SerializedName. Besides the top-level URLs, aspect and live channel name, it
 * keeps a map from resolution key to FeedMultimediaResolution and a defaultResolution key meant to
 * pick one entry. Nothing here checks that defaultResolution is actually a key of that map, so a
 * lookup by it can return null. Each field has a chainable form that returns this and a plain void
 * setter, both writing the same field. equals, hashCode and toString all cover the same seven
 * fields.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

import mobi.quarador.music.api.ObjectsCompat;

/**
 * default multimedia object, the properties here are mostly for backward compatibility
 * and fallback.
 */
@ApiModel(description = "default multimedia object, the properties here are mostly for backward compatibility and fallback.")
public class FeedMultimedia {
  @SerializedName("mediaUrl")
  private String mediaUrl = null;

  @SerializedName("mediaPhotoUrl")
  private String mediaPhotoUrl = null;

  @SerializedName("mediaPhotoThumbnailUrl")
  private String mediaPhotoThumbnailUrl = null;

  @SerializedName("liveChannelName")
  private String liveChannelName = null;

  /**
   * The same FeedMultimediaAspect type appears in each FeedMultimediaResolution, so this top-level
   * aspect describes only the fallback media.
   */
  @SerializedName("mediaAspect")
  private FeedMultimediaAspect mediaAspect = null;

  /**
   * default resolution key for this media
   */
  @SerializedName("defaultResolution")
  private String defaultResolution = null;

  /**
   * Supported multimedia resolutions
   */
  @SerializedName("resolutions")
  private Map<String, FeedMultimediaResolution> resolutions = null;

  /**
   * Chainable form: because it returns this, calls can be strung together, as in new
   * FeedMultimedia().mediaUrl(u).defaultResolution(k).
   */
  public FeedMultimedia mediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
    return this;
   }

  /**
   * the media url, based on the type of the post the client should handle this properly on its own. If the post type is IMAGE, then the value will be the same as mediaPhotoUrl property
   * @return mediaUrl
  **/
  @ApiModelProperty(required = true, value = "the media url, based on the type of the post the client should handle this properly on its own. If the post type is IMAGE, then the value will be the same as mediaPhotoUrl property")
  public String getMediaUrl() {
    return mediaUrl;
  }

  /**
   * Same assignment as the chainable form, but returns nothing, which suits bean-style callers.
   */
  public void setMediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
  }

  public FeedMultimedia mediaPhotoUrl(String mediaPhotoUrl) {
    this.mediaPhotoUrl = mediaPhotoUrl;
    return this;
   }

  /**
   * the media photo url
   * @return mediaPhotoUrl
  **/
  @ApiModelProperty(value = "the media photo url")
  public String getMediaPhotoUrl() {
    return mediaPhotoUrl;
  }

  public void setMediaPhotoUrl(String mediaPhotoUrl) {
    this.mediaPhotoUrl = mediaPhotoUrl;
  }

  public FeedMultimedia mediaPhotoThumbnailUrl(String mediaPhotoThumbnailUrl) {
    this.mediaPhotoThumbnailUrl = mediaPhotoThumbnailUrl;
    return this;
   }

  /**
   * the media photo thumbnail url
   * @return mediaPhotoThumbnailUrl
  **/
  @ApiModelProperty(value = "the media photo thumbnail url")
  public String getMediaPhotoThumbnailUrl() {
    return mediaPhotoThumbnailUrl;
  }

  public void setMediaPhotoThumbnailUrl(String mediaPhotoThumbnailUrl) {
    this.mediaPhotoThumbnailUrl = mediaPhotoThumbnailUrl;
  }

  public FeedMultimedia liveChannelName(String liveChannelName) {
    this.liveChannelName = liveChannelName;
    return this;
   }

  /**
   * the pubnub live channel name. The value only exists if the post type is LIVE
   * @return liveChannelName
  **/
  @ApiModelProperty(value = "the pubnub live channel name. The value only exists if the post type is LIVE")
  public String getLiveChannelName() {
    return liveChannelName;
  }

  public void setLiveChannelName(String liveChannelName) {
    this.liveChannelName = liveChannelName;
  }

  public FeedMultimedia mediaAspect(FeedMultimediaAspect mediaAspect) {
    this.mediaAspect = mediaAspect;
    return this;
   }

  /**
   * Get mediaAspect
   * @return mediaAspect
  **/
  @ApiModelProperty(value = "")
  public FeedMultimediaAspect getMediaAspect() {
    return mediaAspect;
  }

  public void setMediaAspect(FeedMultimediaAspect mediaAspect) {
    this.mediaAspect = mediaAspect;
  }

  public FeedMultimedia defaultResolution(String defaultResolution) {
    this.defaultResolution = defaultResolution;
    return this;
   }

  /**
   * default resolution key for this media
   * @return defaultResolution
  **/
  @ApiModelProperty(value = "default resolution key for this media")
  public String getDefaultResolution() {
    return defaultResolution;
  }

  public void setDefaultResolution(String defaultResolution) {
    this.defaultResolution = defaultResolution;
  }

  /**
   * Stores the caller's map reference as given, so later changes to that map, or puts made through
   * putResolutionsItem, show up on both sides.
   */
  public FeedMultimedia resolutions(Map<String, FeedMultimediaResolution> resolutions) {
    this.resolutions = resolutions;
    return this;
  }

  /**
   * Creates the HashMap on first use, so items can be added without calling resolutions(...)
   * first. A second put with the same key replaces the earlier entry, for example putting "720"
   * twice keeps only the second value.
   */
  public FeedMultimedia putResolutionsItem(String key, FeedMultimediaResolution resolutionsItem) {
    if (this.resolutions == null) {
      this.resolutions = new HashMap<String, FeedMultimediaResolution>();
    }
    this.resolutions.put(key, resolutionsItem);
    return this;
  }

  /**
   * Supported multimedia resolutions
   * @return resolutions
  **/
  @ApiModelProperty(value = "Supported multimedia resolutions")
  public Map<String, FeedMultimediaResolution> getResolutions() {
    // Returns the stored map itself, or null when none was set or parsed, so callers must check
    // for null, and any change they make alters this object.
    return resolutions;
  }

  public void setResolutions(Map<String, FeedMultimediaResolution> resolutions) {
    this.resolutions = resolutions;
  }


  /**
   * The getClass() test means an instance of a subclass is never equal to a plain FeedMultimedia,
   * even when all the fields match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FeedMultimedia feedMultimedia = (FeedMultimedia) o;
    return ObjectsCompat.safeEquals(this.mediaUrl, feedMultimedia.mediaUrl) &&
        ObjectsCompat.safeEquals(this.mediaPhotoUrl, feedMultimedia.mediaPhotoUrl) &&
        ObjectsCompat.safeEquals(this.mediaPhotoThumbnailUrl, feedMultimedia.mediaPhotoThumbnailUrl) &&
            ObjectsCompat.safeEquals(this.liveChannelName, feedMultimedia.liveChannelName) &&
        ObjectsCompat.safeEquals(this.mediaAspect, feedMultimedia.mediaAspect) &&
            ObjectsCompat.safeEquals(this.defaultResolution, feedMultimedia.defaultResolution) &&
            ObjectsCompat.safeEquals(this.resolutions, feedMultimedia.resolutions);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares; any field added to one must be added to the
    // other, or equal objects could land in different hash buckets.
    return ObjectsCompat.safeHash(mediaUrl, mediaPhotoUrl, mediaPhotoThumbnailUrl, liveChannelName, mediaAspect, defaultResolution, resolutions);
  }


  @Override
  public String toString()  {
    // Builds one "name: value" line per field inside "class FeedMultimedia { ... }". Nested
    // objects such as mediaAspect and the resolutions map go through toIndentedString, so their
    // inner lines line up under the field name.
    StringBuilder sb = new StringBuilder();
    sb.append("class FeedMultimedia {\n");
    
    sb.append("    mediaUrl: ").append(toIndentedString(mediaUrl)).append("\n");
    sb.append("    mediaPhotoUrl: ").append(toIndentedString(mediaPhotoUrl)).append("\n");
    sb.append("    mediaPhotoThumbnailUrl: ").append(toIndentedString(mediaPhotoThumbnailUrl)).append("\n");
    sb.append("    liveChannelName: ").append(toIndentedString(liveChannelName)).append("\n");
    sb.append("    mediaAspect: ").append(toIndentedString(mediaAspect)).append("\n");
    sb.append("    defaultResolution: ").append(toIndentedString(defaultResolution)).append("\n");
    sb.append("    resolutions: ").append(toIndentedString(resolutions)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the word null instead of throwing. Otherwise every line break gains
    // four spaces after it, so "a\nb" becomes "a\n    b".
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
