/*
 * Holds the media URLs and aspect of one resolution variant, stored as the values of
 * FeedMultimedia's resolutions map and mapped to JSON by Gson through @SerializedName keys. It
 * carries the same URL and aspect fields as the fallback properties of FeedMultimedia, but has no
 * live channel name and no nested resolutions. Each field has a chainable form that returns this
 * and a void setter. equals, hashCode and toString all work over the same four fields.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import mobi.quarador.music.api.ObjectsCompat;

/**
 * Feed multimedia resolution properties
 */
@ApiModel(description = "Feed multimedia resolution properties")
public class FeedMultimediaResolution {
  /**
   * JSON key names match those in FeedMultimedia, so the same payload shape parses into either
   * class.
   */
  @SerializedName("mediaUrl")
  private String mediaUrl = null;

  @SerializedName("mediaPhotoUrl")
  private String mediaPhotoUrl = null;

  @SerializedName("mediaPhotoThumbnailUrl")
  private String mediaPhotoThumbnailUrl = null;

  @SerializedName("mediaAspect")
  private FeedMultimediaAspect mediaAspect = null;

  /**
   * Returns this so that several fields can be set in one expression when building a resolution
   * entry by hand.
   */
  public FeedMultimediaResolution mediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
    return this;
   }

  /**
   * the media url, based on the type of the post the client should handle this properly on its own. If the post type is IMAGE, then the value will be the same as mediaPhotoUrl property
   * @return mediaUrl
  **/
  @ApiModelProperty(value = "the media url, based on the type of the post the client should handle this properly on its own. If the post type is IMAGE, then the value will be the same as mediaPhotoUrl property")
  public String getMediaUrl() {
    return mediaUrl;
  }

  public void setMediaUrl(String mediaUrl) {
    this.mediaUrl = mediaUrl;
  }

  public FeedMultimediaResolution mediaPhotoUrl(String mediaPhotoUrl) {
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

  public FeedMultimediaResolution mediaPhotoThumbnailUrl(String mediaPhotoThumbnailUrl) {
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

  public FeedMultimediaResolution mediaAspect(FeedMultimediaAspect mediaAspect) {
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


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FeedMultimediaResolution feedMultimediaResolution = (FeedMultimediaResolution) o;
    // Compares all four fields in turn and stops at the first mismatch. Because these objects
    // serve as map values, FeedMultimedia's equality on resolutions depends on this method.
    return ObjectsCompat.safeEquals(this.mediaUrl, feedMultimediaResolution.mediaUrl) &&
            ObjectsCompat.safeEquals(this.mediaPhotoUrl, feedMultimediaResolution.mediaPhotoUrl) &&
            ObjectsCompat.safeEquals(this.mediaPhotoThumbnailUrl, feedMultimediaResolution.mediaPhotoThumbnailUrl) &&
            ObjectsCompat.safeEquals(this.mediaAspect, feedMultimediaResolution.mediaAspect);
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals; keep the two lists identical when adding a field.
    return ObjectsCompat.safeHash(mediaUrl, mediaPhotoUrl, mediaPhotoThumbnailUrl, mediaAspect);
  }


  @Override
  public String toString()  {
    // Output is nested when printed as part of FeedMultimedia's resolutions map, where the outer
    // toIndentedString adds four spaces after each line break.
    StringBuilder sb = new StringBuilder();
    sb.append("class FeedMultimediaResolution {\n");

    sb.append("    mediaUrl: ").append(toIndentedString(mediaUrl)).append("\n");
    sb.append("    mediaPhotoUrl: ").append(toIndentedString(mediaPhotoUrl)).append("\n");
    sb.append("    mediaPhotoThumbnailUrl: ").append(toIndentedString(mediaPhotoThumbnailUrl)).append("\n");
    sb.append("    mediaAspect: ").append(toIndentedString(mediaAspect)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // null prints as the text null. Every embedded line break is followed by four spaces, so a
    // nested mediaAspect's own lines stay indented under this object.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
