/*
 * Holds one forum's configuration as a mutable data object: 29 string fields, one list of sticker
 * bundle URLs and three free-form maps, each tied by @SerializedName to a JSON key spelled like
 * the field, for Gson to read and write. Every field has a fluent method that assigns and returns
 * this, a void setter, and a getter that carries Swagger documentation. The list and the maps also
 * get add/put helpers that create the collection on first use. equals, hashCode and toString each
 * walk all 33 fields in declaration order. Nothing in this class checks or transforms a value on
 * the way in or out.
 */
package io.swagger.client.forum.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.api.ObjectsCompat;

/**
 * the forum configuration, the first level string value will be encrypted by default.
 */
@ApiModel(description = "the forum configuration, the first level string value will be encrypted by default.")

public class ForumConfig {
  /**
   * Here, as on every field below, the JSON key matches the field name. Renaming a Java field
   * leaves the wire format unchanged only while the annotation string stays the same. A key
   * missing from the input leaves the field at its null initializer.
   */
  @SerializedName(value = "forumId")
  private String forumId = null;

  @SerializedName(value = "forumName")
  private String forumName = null;

  @SerializedName(value = "artistName")
  private String artistName = null;

  @SerializedName(value = "artistIconUrl")
  private String artistIconUrl = null;

  @SerializedName(value = "artistPhotoUrl")
  private String artistPhotoUrl = null;

  @SerializedName(value = "stickerIconUrl")
  private String stickerIconUrl = null;

  @SerializedName(value = "subscriptionBackgroundImageUrl")
  private String subscriptionBackgroundImageUrl = null;

  @SerializedName(value = "spotifyBannerImageUrl")
  private String spotifyBannerImageUrl = null;

  /**
   * Held as an opaque string with no format or emptiness check, so an empty string and null stay
   * distinct values.
   */
  @SerializedName(value = "pubnubPublishKey")
  private String pubnubPublishKey = null;

  @SerializedName(value = "pubnubSubscribeKey")
  private String pubnubSubscribeKey = null;

  @SerializedName(value = "appStoreLink")
  private String appStoreLink = null;

  @SerializedName(value = "appleAppId")
  private String appleAppId = null;

  /**
   * Like the other token and secret fields, this is stored and returned exactly as given, with no
   * transformation in this class.
   */
  @SerializedName(value = "appStoreClientSecret")
  private String appStoreClientSecret = null;

  @SerializedName(value = "packageName")
  private String packageName = null;

  @SerializedName(value = "facebookAppId")
  private String facebookAppId = null;

  @SerializedName(value = "facebookAppSecret")
  private String facebookAppSecret = null;

  @SerializedName(value = "facebookAccountKitToken")
  private String facebookAccountKitToken = null;

  @SerializedName(value = "facebookAccountKitAppSecret")
  private String facebookAccountKitAppSecret = null;

  @SerializedName(value = "googleClientId")
  private String googleClientId = null;

  @SerializedName(value = "googleClientSecret")
  private String googleClientSecret = null;

  @SerializedName(value = "facebookNativeAdsExcVideo")
  private String facebookNativeAdsExcVideo = null;

  @SerializedName(value = "torrobexCrystalId")
  private String torrobexCrystalId = null;

  @SerializedName(value = "feedSharingLink")
  private String feedSharingLink = null;

  @SerializedName(value = "contentSharingLink")
  private String contentSharingLink = null;

  @SerializedName(value = "spotifyClientId")
  private String spotifyClientId = null;

  /**
   * Stays null, not empty, until a list is assigned or addStickerBundleUrlsItem creates one, so
   * readers must handle null as well as an empty list.
   */
  @SerializedName(value = "stickerBundleUrls")
  private List<String> stickerBundleUrls = null;

  /**
   * Kept as plain text; nothing here checks for a trailing slash or joins it with paths, so
   * callers decide how to combine it with endpoints.
   */
  @SerializedName(value = "apiBaseUrl")
  private String apiBaseUrl = null;

  @SerializedName(value = "legacyApiBaseUrl")
  private String legacyApiBaseUrl = null;

  @SerializedName(value = "goliveEndpointKey")
  private String goliveEndpointKey = null;

  /**
   * Values are typed Object, so after Gson parsing they take Gson's default shapes for untyped
   * JSON (nested maps, lists, strings, booleans, numbers as Double), and callers must cast each
   * entry themselves.
   */
  @SerializedName(value = "legacyCloudConfig")
  private Map<String, Object> legacyCloudConfig = null;

  /**
   * Follows the same null-until-first-put rule as legacyCloudConfig, with
   * putLegacyDynamicConfigItem as its helper.
   */
  @SerializedName(value = "legacyDynamicConfig")
  private Map<String, Object> legacyDynamicConfig = null;

  /**
   * Follows the same null-until-first-put rule as the other two maps, with putLegacyAdConfigItem
   * as its helper.
   */
  @SerializedName(value = "legacyAdConfig")
  private Map<String, Object> legacyAdConfig = null;

  /**
   * Kept as the raw text received; nothing parses it as a date, so comparing or ordering times
   * needs parsing outside this class.
   */
  @SerializedName(value = "updatedAt")
  private String updatedAt = null;

  /**
   * Assigns and returns this, so calls can be chained, for example new
   * ForumConfig().forumId("f1").forumName("Main"). Every scalar field below repeats this pattern
   * with no extra logic.
   */
  public ForumConfig forumId(String forumId) {
    this.forumId = forumId;
    return this;
  }

  /**
   * the id of the artist's forum
   * @return forumId
  **/
  @ApiModelProperty(value = "the id of the artist's forum")
  public String getForumId() {
    // Returns the stored value as is; null is not replaced by a default.
    return forumId;
  }

  /**
   * Has the same effect as the fluent method but returns nothing. Both accept null, which clears
   * the value.
   */
  public void setForumId(String forumId) {
    this.forumId = forumId;
  }

  /**
   * This accessor group and each later one use the forumId pattern. Only the list and map fields
   * add helpers.
   */
  public ForumConfig forumName(String forumName) {
    this.forumName = forumName;
    return this;
  }

  /**
   * name of the artist's forum
   * @return forumName
  **/
  @ApiModelProperty(value = "name of the artist's forum")
  public String getForumName() {
    return forumName;
  }

  public void setForumName(String forumName) {
    this.forumName = forumName;
  }

  public ForumConfig artistName(String artistName) {
    this.artistName = artistName;
    return this;
  }

  /**
   * the artist's name
   * @return artistName
  **/
  @ApiModelProperty(value = "the artist's name")
  public String getArtistName() {
    return artistName;
  }

  public void setArtistName(String artistName) {
    this.artistName = artistName;
  }

  public ForumConfig artistIconUrl(String artistIconUrl) {
    this.artistIconUrl = artistIconUrl;
    return this;
  }

  /**
   * artist icon url
   * @return artistIconUrl
  **/
  @ApiModelProperty(value = "artist icon url")
  public String getArtistIconUrl() {
    return artistIconUrl;
  }

  public void setArtistIconUrl(String artistIconUrl) {
    this.artistIconUrl = artistIconUrl;
  }

  public ForumConfig artistPhotoUrl(String artistPhotoUrl) {
    this.artistPhotoUrl = artistPhotoUrl;
    return this;
  }

  /**
   * the artist's photo url
   * @return artistPhotoUrl
  **/
  @ApiModelProperty(value = "the artist's photo url")
  public String getArtistPhotoUrl() {
    return artistPhotoUrl;
  }

  public void setArtistPhotoUrl(String artistPhotoUrl) {
    this.artistPhotoUrl = artistPhotoUrl;
  }

  public ForumConfig stickerIconUrl(String stickerIconUrl) {
    this.stickerIconUrl = stickerIconUrl;
    return this;
  }

  /**
   * the sticker icon url
   * @return stickerIconUrl
  **/
  @ApiModelProperty(value = "the sticker icon url")
  public String getStickerIconUrl() {
    return stickerIconUrl;
  }

  public void setStickerIconUrl(String stickerIconUrl) {
    this.stickerIconUrl = stickerIconUrl;
  }

  public ForumConfig subscriptionBackgroundImageUrl(String subscriptionBackgroundImageUrl) {
    this.subscriptionBackgroundImageUrl = subscriptionBackgroundImageUrl;
    return this;
  }

  /**
   * the subscription background image url
   * @return subscriptionBackgroundImageUrl
  **/
  @ApiModelProperty(value = "the subscription background image url")
  public String getSubscriptionBackgroundImageUrl() {
    return subscriptionBackgroundImageUrl;
  }

  public void setSubscriptionBackgroundImageUrl(String subscriptionBackgroundImageUrl) {
    this.subscriptionBackgroundImageUrl = subscriptionBackgroundImageUrl;
  }

  public ForumConfig spotifyBannerImageUrl(String spotifyBannerImageUrl) {
    this.spotifyBannerImageUrl = spotifyBannerImageUrl;
    return this;
  }

  /**
   * the spotify banner image url
   * @return spotifyBannerImageUrl
  **/
  @ApiModelProperty(value = "the spotify banner image url")
  public String getSpotifyBannerImageUrl() {
    return spotifyBannerImageUrl;
  }

  public void setSpotifyBannerImageUrl(String spotifyBannerImageUrl) {
    this.spotifyBannerImageUrl = spotifyBannerImageUrl;
  }

  public ForumConfig pubnubPublishKey(String pubnubPublishKey) {
    this.pubnubPublishKey = pubnubPublishKey;
    return this;
  }

  /**
   * the pubnub publish key
   * @return pubnubPublishKey
  **/
  @ApiModelProperty(value = "the pubnub publish key")
  public String getPubnubPublishKey() {
    return pubnubPublishKey;
  }

  public void setPubnubPublishKey(String pubnubPublishKey) {
    this.pubnubPublishKey = pubnubPublishKey;
  }

  public ForumConfig pubnubSubscribeKey(String pubnubSubscribeKey) {
    this.pubnubSubscribeKey = pubnubSubscribeKey;
    return this;
  }

  /**
   * the pubnub subscribe key
   * @return pubnubSubscribeKey
  **/
  @ApiModelProperty(value = "the pubnub subscribe key")
  public String getPubnubSubscribeKey() {
    return pubnubSubscribeKey;
  }

  public void setPubnubSubscribeKey(String pubnubSubscribeKey) {
    this.pubnubSubscribeKey = pubnubSubscribeKey;
  }

  public ForumConfig appStoreLink(String appStoreLink) {
    this.appStoreLink = appStoreLink;
    return this;
  }

  /**
   * the app store link
   * @return appStoreLink
  **/
  @ApiModelProperty(value = "the app store link")
  public String getAppStoreLink() {
    return appStoreLink;
  }

  public void setAppStoreLink(String appStoreLink) {
    this.appStoreLink = appStoreLink;
  }

  public ForumConfig appleAppId(String appleAppId) {
    this.appleAppId = appleAppId;
    return this;
  }

  /**
   * the ios app id
   * @return appleAppId
  **/
  @ApiModelProperty(value = "the ios app id")
  public String getAppleAppId() {
    return appleAppId;
  }

  public void setAppleAppId(String appleAppId) {
    this.appleAppId = appleAppId;
  }

  public ForumConfig appStoreClientSecret(String appStoreClientSecret) {
    this.appStoreClientSecret = appStoreClientSecret;
    return this;
  }

  /**
   * the ios client secret
   * @return appStoreClientSecret
  **/
  @ApiModelProperty(value = "the ios client secret")
  public String getAppStoreClientSecret() {
    return appStoreClientSecret;
  }

  public void setAppStoreClientSecret(String appStoreClientSecret) {
    this.appStoreClientSecret = appStoreClientSecret;
  }

  public ForumConfig packageName(String packageName) {
    this.packageName = packageName;
    return this;
  }

  /**
   * the app package name
   * @return packageName
  **/
  @ApiModelProperty(value = "the app package name")
  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public ForumConfig facebookAppId(String facebookAppId) {
    this.facebookAppId = facebookAppId;
    return this;
  }

  /**
   * the facebook app id
   * @return facebookAppId
  **/
  @ApiModelProperty(value = "the facebook app id")
  public String getFacebookAppId() {
    return facebookAppId;
  }

  public void setFacebookAppId(String facebookAppId) {
    this.facebookAppId = facebookAppId;
  }

  public ForumConfig facebookAppSecret(String facebookAppSecret) {
    this.facebookAppSecret = facebookAppSecret;
    return this;
  }

  /**
   * the facebook app secret
   * @return facebookAppSecret
  **/
  @ApiModelProperty(value = "the facebook app secret")
  public String getFacebookAppSecret() {
    return facebookAppSecret;
  }

  public void setFacebookAppSecret(String facebookAppSecret) {
    this.facebookAppSecret = facebookAppSecret;
  }

  public ForumConfig facebookAccountKitToken(String facebookAccountKitToken) {
    this.facebookAccountKitToken = facebookAccountKitToken;
    return this;
  }

  /**
   * the facebook account kit token
   * @return facebookAccountKitToken
  **/
  @ApiModelProperty(value = "the facebook account kit token")
  public String getFacebookAccountKitToken() {
    return facebookAccountKitToken;
  }

  public void setFacebookAccountKitToken(String facebookAccountKitToken) {
    this.facebookAccountKitToken = facebookAccountKitToken;
  }

  public ForumConfig facebookAccountKitAppSecret(String facebookAccountKitAppSecret) {
    this.facebookAccountKitAppSecret = facebookAccountKitAppSecret;
    return this;
  }

  /**
   * the facebook account kit app secret
   * @return facebookAccountKitAppSecret
  **/
  @ApiModelProperty(value = "the facebook account kit app secret")
  public String getFacebookAccountKitAppSecret() {
    return facebookAccountKitAppSecret;
  }

  public void setFacebookAccountKitAppSecret(String facebookAccountKitAppSecret) {
    this.facebookAccountKitAppSecret = facebookAccountKitAppSecret;
  }

  public ForumConfig googleClientId(String googleClientId) {
    this.googleClientId = googleClientId;
    return this;
  }

  /**
   * the google client id
   * @return googleClientId
  **/
  @ApiModelProperty(value = "the google client id")
  public String getGoogleClientId() {
    return googleClientId;
  }

  public void setGoogleClientId(String googleClientId) {
    this.googleClientId = googleClientId;
  }

  public ForumConfig googleClientSecret(String googleClientSecret) {
    this.googleClientSecret = googleClientSecret;
    return this;
  }

  /**
   * the google client secret
   * @return googleClientSecret
  **/
  @ApiModelProperty(value = "the google client secret")
  public String getGoogleClientSecret() {
    return googleClientSecret;
  }

  public void setGoogleClientSecret(String googleClientSecret) {
    this.googleClientSecret = googleClientSecret;
  }

  public ForumConfig facebookNativeAdsExcVideo(String facebookNativeAdsExcVideo) {
    this.facebookNativeAdsExcVideo = facebookNativeAdsExcVideo;
    return this;
  }

  /**
   * the facebook native ads placement id
   * @return facebookNativeAdsExcVideo
  **/
  @ApiModelProperty(value = "the facebook native ads placement id")
  public String getFacebookNativeAdsExcVideo() {
    return facebookNativeAdsExcVideo;
  }

  public void setFacebookNativeAdsExcVideo(String facebookNativeAdsExcVideo) {
    this.facebookNativeAdsExcVideo = facebookNativeAdsExcVideo;
  }

  public ForumConfig torrobexCrystalId(String torrobexCrystalId) {
    this.torrobexCrystalId = torrobexCrystalId;
    return this;
  }

  /**
   * the torrobex crystal id
   * @return torrobexCrystalId
  **/
  @ApiModelProperty(value = "the torrobex crystal id")
  public String getTorrobexCrystalId() {
    return torrobexCrystalId;
  }

  public void setTorrobexCrystalId(String torrobexCrystalId) {
    this.torrobexCrystalId = torrobexCrystalId;
  }

  public ForumConfig feedSharingLink(String feedSharingLink) {
    this.feedSharingLink = feedSharingLink;
    return this;
  }

  /**
   * the feed sharing link
   * @return feedSharingLink
  **/
  @ApiModelProperty(value = "the feed sharing link")
  public String getFeedSharingLink() {
    return feedSharingLink;
  }

  public void setFeedSharingLink(String feedSharingLink) {
    this.feedSharingLink = feedSharingLink;
  }

  public ForumConfig contentSharingLink(String contentSharingLink) {
    this.contentSharingLink = contentSharingLink;
    return this;
  }

  /**
   * the content sharing link
   * @return contentSharingLink
  **/
  @ApiModelProperty(value = "the content sharing link")
  public String getContentSharingLink() {
    return contentSharingLink;
  }

  public void setContentSharingLink(String contentSharingLink) {
    this.contentSharingLink = contentSharingLink;
  }

  public ForumConfig spotifyClientId(String spotifyClientId) {
    this.spotifyClientId = spotifyClientId;
    return this;
  }

  /**
   * the spotify client id
   * @return spotifyClientId
  **/
  @ApiModelProperty(value = "the spotify client id")
  public String getSpotifyClientId() {
    return spotifyClientId;
  }

  public void setSpotifyClientId(String spotifyClientId) {
    this.spotifyClientId = spotifyClientId;
  }

  /**
   * Stores the caller's list itself, not a copy, so later changes to that list show through this
   * object, and changes made here show in the caller's list.
   */
  public ForumConfig stickerBundleUrls(List<String> stickerBundleUrls) {
    this.stickerBundleUrls = stickerBundleUrls;
    return this;
  }

  /**
   * When the field is null, creates an ArrayList on the first call and then appends. For example,
   * on a fresh object, adding "u1" and then "u2" yields [u1, u2]. Duplicates and null items are
   * kept as given.
   */
  public ForumConfig addStickerBundleUrlsItem(String stickerBundleUrlsItem) {
    if (this.stickerBundleUrls == null) {
      this.stickerBundleUrls = new ArrayList<>();
    }
    // Appends to whatever list is stored. A fixed-size list assigned earlier, such as one from
    // Arrays.asList, throws UnsupportedOperationException here, so an assigned list must be
    // mutable for this helper to work.
    this.stickerBundleUrls.add(stickerBundleUrlsItem);
    return this;
  }

  /**
   * the multiple sticker bundle urls
   * @return stickerBundleUrls
  **/
  @ApiModelProperty(value = "the multiple sticker bundle urls")
  public List<String> getStickerBundleUrls() {
    // Returns the live list, not a copy, so edits made through it change this object's state and
    // its equals and hashCode results.
    return stickerBundleUrls;
  }

  /**
   * Passing null returns the field to its initial state, in which the next
   * addStickerBundleUrlsItem call starts a fresh ArrayList.
   */
  public void setStickerBundleUrls(List<String> stickerBundleUrls) {
    this.stickerBundleUrls = stickerBundleUrls;
  }

  public ForumConfig apiBaseUrl(String apiBaseUrl) {
    this.apiBaseUrl = apiBaseUrl;
    return this;
  }

  /**
   * the api base url
   * @return apiBaseUrl
  **/
  @ApiModelProperty(value = "the api base url")
  public String getApiBaseUrl() {
    return apiBaseUrl;
  }

  public void setApiBaseUrl(String apiBaseUrl) {
    this.apiBaseUrl = apiBaseUrl;
  }

  public ForumConfig legacyApiBaseUrl(String legacyApiBaseUrl) {
    this.legacyApiBaseUrl = legacyApiBaseUrl;
    return this;
  }

  /**
   * the legacy api base url
   * @return legacyApiBaseUrl
  **/
  @ApiModelProperty(value = "the legacy api base url")
  public String getLegacyApiBaseUrl() {
    return legacyApiBaseUrl;
  }

  public void setLegacyApiBaseUrl(String legacyApiBaseUrl) {
    this.legacyApiBaseUrl = legacyApiBaseUrl;
  }

  public ForumConfig goliveEndpointKey(String goliveEndpointKey) {
    this.goliveEndpointKey = goliveEndpointKey;
    return this;
  }

  /**
   * Golive endpoint key to tell Golive app which site to connect to.
   * @return goliveEndpointKey
  **/
  @ApiModelProperty(value = "Golive endpoint key to tell Golive app which site to connect to.")
  public String getGoliveEndpointKey() {
    return goliveEndpointKey;
  }

  public void setGoliveEndpointKey(String goliveEndpointKey) {
    this.goliveEndpointKey = goliveEndpointKey;
  }

  /**
   * Stores the caller's map by reference, so putLegacyCloudConfigItem later writes into that same
   * map.
   */
  public ForumConfig legacyCloudConfig(Map<String, Object> legacyCloudConfig) {
    this.legacyCloudConfig = legacyCloudConfig;
    return this;
  }

  public ForumConfig putLegacyCloudConfigItem(String key, Object legacyCloudConfigItem) {
    // A HashMap is created only when the field is null, so maps built through this helper keep no
    // insertion order.
    if (this.legacyCloudConfig == null) {
      this.legacyCloudConfig = new HashMap<>();
    }
    // An existing key is overwritten: putting ("k", 1) and then ("k", 2) leaves a single entry
    // k=2. A map supplied from outside keeps its own rules on null keys and mutability.
    this.legacyCloudConfig.put(key, legacyCloudConfigItem);
    return this;
  }

  /**
   * Legacy cloud config loaded from json file
   * @return legacyCloudConfig
  **/
  @ApiModelProperty(value = "Legacy cloud config loaded from json file")
  public Map<String, Object> getLegacyCloudConfig() {
    // Returns the live map, so entries added or removed by the caller change this object directly.
    return legacyCloudConfig;
  }

  /**
   * Setting null discards the whole map, and the next putLegacyCloudConfigItem call starts a new
   * empty HashMap.
   */
  public void setLegacyCloudConfig(Map<String, Object> legacyCloudConfig) {
    this.legacyCloudConfig = legacyCloudConfig;
  }

  /**
   * Stores the caller's map by reference, just as legacyCloudConfig does.
   */
  public ForumConfig legacyDynamicConfig(Map<String, Object> legacyDynamicConfig) {
    this.legacyDynamicConfig = legacyDynamicConfig;
    return this;
  }

  public ForumConfig putLegacyDynamicConfigItem(String key, Object legacyDynamicConfigItem) {
    if (this.legacyDynamicConfig == null) {
      this.legacyDynamicConfig = new HashMap<>();
    }
    // Replaces any earlier value under the same key. The HashMap is created only if the field was
    // still null, so a map assigned earlier is written into directly.
    this.legacyDynamicConfig.put(key, legacyDynamicConfigItem);
    return this;
  }

  /**
   * Legacy dynamic config loaded from json(with .txt extension) file
   * @return legacyDynamicConfig
  **/
  @ApiModelProperty(value = "Legacy dynamic config loaded from json(with .txt extension) file")
  public Map<String, Object> getLegacyDynamicConfig() {
    // Returns the live map rather than a copy.
    return legacyDynamicConfig;
  }

  public void setLegacyDynamicConfig(Map<String, Object> legacyDynamicConfig) {
    this.legacyDynamicConfig = legacyDynamicConfig;
  }

  /**
   * Stores the caller's map by reference; putLegacyAdConfigItem then adds into that same map.
   */
  public ForumConfig legacyAdConfig(Map<String, Object> legacyAdConfig) {
    this.legacyAdConfig = legacyAdConfig;
    return this;
  }

  public ForumConfig putLegacyAdConfigItem(String key, Object legacyAdConfigItem) {
    if (this.legacyAdConfig == null) {
      this.legacyAdConfig = new HashMap<>();
    }
    // Same overwrite rule as the other put helpers: the last value put under a key wins, and one
    // entry remains per key.
    this.legacyAdConfig.put(key, legacyAdConfigItem);
    return this;
  }

  /**
   * Legacy ad config loaded from json file
   * @return legacyAdConfig
  **/
  @ApiModelProperty(value = "Legacy ad config loaded from json file")
  public Map<String, Object> getLegacyAdConfig() {
    // Returns the live map rather than a copy.
    return legacyAdConfig;
  }

  public void setLegacyAdConfig(Map<String, Object> legacyAdConfig) {
    this.legacyAdConfig = legacyAdConfig;
  }

  /**
   * Accepts any text, including formats that other code may fail to parse, because no check is
   * made here.
   */
  public ForumConfig updatedAt(String updatedAt) {
    this.updatedAt = updatedAt;
    return this;
  }

  /**
   * Indicate that when is last updated time
   * @return updatedAt
  **/
  @ApiModelProperty(value = "Indicate that when is last updated time")
  public String getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(String updatedAt) {
    this.updatedAt = updatedAt;
  }


  /**
   * Two configs are equal only if they share the same runtime class and all 33 fields match under
   * ObjectsCompat.safeEquals. Because of the getClass test, a subclass instance is never equal to
   * a plain ForumConfig, even when every value is the same.
   */
  @Override
  public boolean equals(Object o) {
    // Identity shortcut: an instance is equal to itself without any field being compared.
    if (this == o) {
      return true;
    }
    // Rejects null and every other class before the cast below, so the cast cannot fail.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ForumConfig forumConfig = (ForumConfig) o;
    // Fields are compared in declaration order, and && stops at the first mismatch: differing
    // forumId values end the check without the other 32 being read. The list and the three maps
    // are passed as whole objects, so their outcome depends on how ObjectsCompat.safeEquals and
    // those collections compare them.
    return ObjectsCompat.safeEquals(this.forumId, forumConfig.forumId) &&
        ObjectsCompat.safeEquals(this.forumName, forumConfig.forumName) &&
        ObjectsCompat.safeEquals(this.artistName, forumConfig.artistName) &&
        ObjectsCompat.safeEquals(this.artistIconUrl, forumConfig.artistIconUrl) &&
        ObjectsCompat.safeEquals(this.artistPhotoUrl, forumConfig.artistPhotoUrl) &&
        ObjectsCompat.safeEquals(this.stickerIconUrl, forumConfig.stickerIconUrl) &&
        ObjectsCompat.safeEquals(this.subscriptionBackgroundImageUrl, forumConfig.subscriptionBackgroundImageUrl) &&
        ObjectsCompat.safeEquals(this.spotifyBannerImageUrl, forumConfig.spotifyBannerImageUrl) &&
        ObjectsCompat.safeEquals(this.pubnubPublishKey, forumConfig.pubnubPublishKey) &&
        ObjectsCompat.safeEquals(this.pubnubSubscribeKey, forumConfig.pubnubSubscribeKey) &&
        ObjectsCompat.safeEquals(this.appStoreLink, forumConfig.appStoreLink) &&
        ObjectsCompat.safeEquals(this.appleAppId, forumConfig.appleAppId) &&
        ObjectsCompat.safeEquals(this.appStoreClientSecret, forumConfig.appStoreClientSecret) &&
        ObjectsCompat.safeEquals(this.packageName, forumConfig.packageName) &&
        ObjectsCompat.safeEquals(this.facebookAppId, forumConfig.facebookAppId) &&
        ObjectsCompat.safeEquals(this.facebookAppSecret, forumConfig.facebookAppSecret) &&
        ObjectsCompat.safeEquals(this.facebookAccountKitToken, forumConfig.facebookAccountKitToken) &&
        ObjectsCompat.safeEquals(this.facebookAccountKitAppSecret, forumConfig.facebookAccountKitAppSecret) &&
        ObjectsCompat.safeEquals(this.googleClientId, forumConfig.googleClientId) &&
        ObjectsCompat.safeEquals(this.googleClientSecret, forumConfig.googleClientSecret) &&
        ObjectsCompat.safeEquals(this.facebookNativeAdsExcVideo, forumConfig.facebookNativeAdsExcVideo) &&
        ObjectsCompat.safeEquals(this.torrobexCrystalId, forumConfig.torrobexCrystalId) &&
        ObjectsCompat.safeEquals(this.feedSharingLink, forumConfig.feedSharingLink) &&
        ObjectsCompat.safeEquals(this.contentSharingLink, forumConfig.contentSharingLink) &&
        ObjectsCompat.safeEquals(this.spotifyClientId, forumConfig.spotifyClientId) &&
        ObjectsCompat.safeEquals(this.stickerBundleUrls, forumConfig.stickerBundleUrls) &&
        ObjectsCompat.safeEquals(this.apiBaseUrl, forumConfig.apiBaseUrl) &&
        ObjectsCompat.safeEquals(this.legacyApiBaseUrl, forumConfig.legacyApiBaseUrl) &&
        ObjectsCompat.safeEquals(this.goliveEndpointKey, forumConfig.goliveEndpointKey) &&
        ObjectsCompat.safeEquals(this.legacyCloudConfig, forumConfig.legacyCloudConfig) &&
        ObjectsCompat.safeEquals(this.legacyDynamicConfig, forumConfig.legacyDynamicConfig) &&
        ObjectsCompat.safeEquals(this.legacyAdConfig, forumConfig.legacyAdConfig) &&
        ObjectsCompat.safeEquals(this.updatedAt, forumConfig.updatedAt);
  }

  /**
   * Feeds ObjectsCompat.safeHash the same 33 fields that equals compares, in the same order.
   * Keeping the two sets identical lets configs that compare equal produce the same hash when used
   * as keys in hash maps or sets.
   */
  @Override
  public int hashCode() {
    // Changing any field after this object is placed in a hash-based collection, whether through a
    // setter or through a list or map returned by a getter, changes this value, and the entry may
    // then no longer be found under its old hash.
    return ObjectsCompat.safeHash(forumId, forumName, artistName, artistIconUrl, artistPhotoUrl, stickerIconUrl, subscriptionBackgroundImageUrl, spotifyBannerImageUrl, pubnubPublishKey, pubnubSubscribeKey, appStoreLink, appleAppId, appStoreClientSecret, packageName, facebookAppId, facebookAppSecret, facebookAccountKitToken, facebookAccountKitAppSecret, googleClientId, googleClientSecret, facebookNativeAdsExcVideo, torrobexCrystalId, feedSharingLink, contentSharingLink, spotifyClientId, stickerBundleUrls, apiBaseUrl, legacyApiBaseUrl, goliveEndpointKey, legacyCloudConfig, legacyDynamicConfig, legacyAdConfig, updatedAt);
  }


  /**
   * Builds a multi-line dump: a header line, one line for each of the 33 fields, then a closing
   * brace. Each value passes through toIndentedString so that multi-line values stay indented.
   */
  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    // The header uses the literal class name rather than getClass(), so a subclass would still
    // print ForumConfig here.
    sb.append("class ForumConfig {\n");
    
    // Each field line is four spaces, the label, a colon, a space and the value. A null field
    // prints as the text null, not as an empty string.
    sb.append("    forumId: ").append(toIndentedString(forumId)).append("\n");
    sb.append("    forumName: ").append(toIndentedString(forumName)).append("\n");
    sb.append("    artistName: ").append(toIndentedString(artistName)).append("\n");
    sb.append("    artistIconUrl: ").append(toIndentedString(artistIconUrl)).append("\n");
    sb.append("    artistPhotoUrl: ").append(toIndentedString(artistPhotoUrl)).append("\n");
    sb.append("    stickerIconUrl: ").append(toIndentedString(stickerIconUrl)).append("\n");
    sb.append("    subscriptionBackgroundImageUrl: ").append(toIndentedString(subscriptionBackgroundImageUrl)).append("\n");
    sb.append("    spotifyBannerImageUrl: ").append(toIndentedString(spotifyBannerImageUrl)).append("\n");
    sb.append("    pubnubPublishKey: ").append(toIndentedString(pubnubPublishKey)).append("\n");
    sb.append("    pubnubSubscribeKey: ").append(toIndentedString(pubnubSubscribeKey)).append("\n");
    sb.append("    appStoreLink: ").append(toIndentedString(appStoreLink)).append("\n");
    sb.append("    appleAppId: ").append(toIndentedString(appleAppId)).append("\n");
    sb.append("    appStoreClientSecret: ").append(toIndentedString(appStoreClientSecret)).append("\n");
    sb.append("    packageName: ").append(toIndentedString(packageName)).append("\n");
    sb.append("    facebookAppId: ").append(toIndentedString(facebookAppId)).append("\n");
    sb.append("    facebookAppSecret: ").append(toIndentedString(facebookAppSecret)).append("\n");
    sb.append("    facebookAccountKitToken: ").append(toIndentedString(facebookAccountKitToken)).append("\n");
    sb.append("    facebookAccountKitAppSecret: ").append(toIndentedString(facebookAccountKitAppSecret)).append("\n");
    sb.append("    googleClientId: ").append(toIndentedString(googleClientId)).append("\n");
    sb.append("    googleClientSecret: ").append(toIndentedString(googleClientSecret)).append("\n");
    sb.append("    facebookNativeAdsExcVideo: ").append(toIndentedString(facebookNativeAdsExcVideo)).append("\n");
    sb.append("    torrobexCrystalId: ").append(toIndentedString(torrobexCrystalId)).append("\n");
    sb.append("    feedSharingLink: ").append(toIndentedString(feedSharingLink)).append("\n");
    sb.append("    contentSharingLink: ").append(toIndentedString(contentSharingLink)).append("\n");
    sb.append("    spotifyClientId: ").append(toIndentedString(spotifyClientId)).append("\n");
    // The list prints through its own toString, which for an ArrayList holding u1 and u2 gives
    // [u1, u2].
    sb.append("    stickerBundleUrls: ").append(toIndentedString(stickerBundleUrls)).append("\n");
    sb.append("    apiBaseUrl: ").append(toIndentedString(apiBaseUrl)).append("\n");
    sb.append("    legacyApiBaseUrl: ").append(toIndentedString(legacyApiBaseUrl)).append("\n");
    sb.append("    goliveEndpointKey: ").append(toIndentedString(goliveEndpointKey)).append("\n");
    // Each map prints through its own toString, for example {k=2} for a HashMap; any newline
    // inside the printed value is followed by four added spaces.
    sb.append("    legacyCloudConfig: ").append(toIndentedString(legacyCloudConfig)).append("\n");
    sb.append("    legacyDynamicConfig: ").append(toIndentedString(legacyDynamicConfig)).append("\n");
    sb.append("    legacyAdConfig: ").append(toIndentedString(legacyAdConfig)).append("\n");
    sb.append("    updatedAt: ").append(toIndentedString(updatedAt)).append("\n");
    // No newline follows the closing brace, so the returned text ends immediately after it.
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null value becomes the text null, which avoids calling toString on a null reference.
    if (o == null) {
      return "null";
    }
    // Inserts four spaces after every newline. For example, a value made of a, a newline and b
    // becomes a, a newline, four spaces and b, so inside toString the continuation line begins at
    // the same four-space indent as the field labels. Nothing is added before the first line
    // because no newline precedes it.
    return o.toString().replace("\n", "\n    ");
  }

}
