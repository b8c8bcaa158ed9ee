/*
 * Top-level feed post that Gson builds from JSON and writes back, with each field tied to its JSON
 * key by @SerializedName. It nests FeedMultimedia for media, FeedPostMe for the viewer's own boost
 * count, lists of star users and top comments, an author and a context. Post type and post status
 * are enums whose nested Gson adapters turn them into and from their exact string values, so an
 * unrecognised string becomes null, not UNKNOWN. Fields have chainable forms returning this and
 * void setters, and the two lists can also grow one item at a time. equals, hashCode and toString
 * each cover every field.
 */
package io.swagger.client.feed.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.api.ObjectsCompat;

import org.joda.time.DateTime;

/**
 * Feed post object, that contains all the information of the post
 */
@ApiModel(description = "Feed post object, that contains all the information of the post")
public class FeedPost {
  /**
   * Boxed Long, so a post whose JSON lacks postId keeps null here, not 0.
   */
  @SerializedName("postId")
  private Long postId = null;

  /**
   * the post type
   */
  @JsonAdapter(PostTypeEnum.Adapter.class)
  public enum PostTypeEnum {
    /**
     * Each constant carries its JSON spelling. UNKNOWN is reached only when the payload literally
     * says "UNKNOWN", because fromValue does not fall back to it.
     */
    IMAGE("IMAGE"),
    
    VIDEO("VIDEO"),
    
    LIVE("LIVE"),
    
    AUDIO("AUDIO"),
    
    UNKNOWN("UNKNOWN");

    /**
     * The exact string written to and read from JSON, and also what toString returns.
     */
    private String value;

    PostTypeEnum(String value) {
      this.value = value;
    }

    public final String getValue() {
      return value;
    }

    @Override
    public final String toString() {
      // Returns the wire value, so printing a post shows postType: VIDEO, the same text that
      // appears in JSON.
      return String.valueOf(value);
    }

    /**
     * Linear scan over all constants with a case-sensitive match. "VIDEO" returns VIDEO, "video"
     * or "GIF" return null, and a null input returns null because no stored value equals null.
     */
    public static PostTypeEnum fromValue(String input) {
      for (PostTypeEnum b : PostTypeEnum.values()) {
        if (String.valueOf(b.value).equals(input)) {
          return b;
        }
      }
      return null;
    }

    public static class Adapter extends TypeAdapter<PostTypeEnum> {
      @Override
      public void write(final com.google.gson.stream.JsonWriter jsonWriter, final PostTypeEnum enumeration) throws IOException {
        // Writes the constant's string value as a JSON string, the mirror of what read accepts.
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public PostTypeEnum read(final JsonReader jsonReader) throws IOException {
        // Reads the token as a string and resolves it through fromValue. An unrecognised type
        // therefore sets postType to null, and callers must handle null as well as UNKNOWN.
        String value =  String.valueOf(jsonReader.nextString());
        return PostTypeEnum.fromValue(String.valueOf(value));
      }
    }
  }
  /**
   * Stays null both when the key is absent and when the value is not one of the five known
   * strings.
   */
  @SerializedName("postType")
  private PostTypeEnum postType = null;

  /**
   * the post status
   */
  @JsonAdapter(PostStatusEnum.Adapter.class)
  public enum PostStatusEnum {
    /**
     * Same string-valued layout as PostTypeEnum. The JSON form of each constant is its quoted
     * name.
     */
    DONE("DONE"),
    
    PROCESSING("PROCESSING"),
    
    DELETED("DELETED"),
    
    SUSPEND("SUSPEND"),

    UNKNOWN("UNKNOWN");

    private String value;

    PostStatusEnum(String value) {
      this.value = value;
    }

    public final String getValue() {
      return value;
    }

    @Override
    public final String toString() {
      return String.valueOf(value);
    }

    /**
     * Case-sensitive match over all constants. "DELETED" gives DELETED, while "deleted" or an
     * unknown status gives null rather than UNKNOWN.
     */
    public static PostStatusEnum fromValue(String input) {
      for (PostStatusEnum b : PostStatusEnum.values()) {
        if (String.valueOf(b.value).equals(input)) {
          return b;
        }
      }
      return null;
    }

    public static class Adapter extends TypeAdapter<PostStatusEnum> {
      @Override
      public void write(final com.google.gson.stream.JsonWriter jsonWriter, final PostStatusEnum enumeration) throws IOException {
        jsonWriter.value(enumeration.getValue());
      }

      @Override
      public PostStatusEnum read(final JsonReader jsonReader) throws IOException {
        // Unrecognised statuses come back as null through fromValue, so a null postStatus can mean
        // either absent or unknown.
        String value =  String.valueOf(jsonReader.nextString());
        return PostStatusEnum.fromValue(String.valueOf(value));
      }
    }
  }
  /**
   * Defaults to null, unlike the Boolean and count fields below, which start with non-null values.
   */
  @SerializedName("postStatus")
  private PostStatusEnum postStatus = null;

  /**
   * Gson builds this class through its no-argument constructor, so these initial values remain
   * when the JSON omits the key.
   */
  @SerializedName("subscriberOnly")
  private Boolean subscriberOnly = false;

  @SerializedName("pinned")
  private Boolean pinned = false;

  @SerializedName("createdAt")
  private DateTime createdAt = null;

  @SerializedName("forumId")
  private String forumId = null;

  /**
   * Counts start at 0 rather than null, so a payload without them still reads as zero.
   */
  @SerializedName("engagementCount")
  private Integer engagementCount = 0;

  @SerializedName("commentCount")
  private Integer commentCount = 0;

  @SerializedName("replyCount")
  private Integer replyCount = 0;

  @SerializedName("superstarCount")
  private Integer superstarCount = 0;

  /**
   * Lists stay null until set, parsed or added to. An empty JSON array and a missing key therefore
   * differ: an empty list versus null.
   */
  @SerializedName("starUsers")
  private List<FeedStarUser> starUsers = null;

  @SerializedName("topComments")
  private List<FeedComment> topComments = null;

  /**
   * Holds the viewer's own boost count for this post, and may be null when the payload has no me
   * object.
   */
  @SerializedName("me")
  private FeedPostMe me = null;

  @SerializedName("context")
  private FeedMessageContext context = null;

  /**
   * Media details for the post. This is where the postType decides how mediaUrl is meant to be
   * used.
   */
  @SerializedName("multimedia")
  private FeedMultimedia multimedia = null;

  @SerializedName("sharedUrl")
  private String sharedUrl = null;

  @SerializedName("deepLink")
  private String deepLink = null;

  @SerializedName("author")
  private FeedAuthor author = null;

  /**
   * Chainable form, like every other single-value field below: assigns, then returns this so that
   * calls can be strung together.
   */
  public FeedPost postId(Long postId) {
    this.postId = postId;
    return this;
   }

  /**
   * the id of the post.
   * @return postId
  **/
  @ApiModelProperty(value = "the id of the post.")
  public Long getPostId() {
    return postId;
  }

  public void setPostId(Long postId) {
    this.postId = postId;
  }

  public FeedPost postType(PostTypeEnum postType) {
    this.postType = postType;
    return this;
   }

  /**
   * the post type
   * @return postType
  **/
  @ApiModelProperty(value = "the post type")
  public PostTypeEnum getPostType() {
    return postType;
  }

  public void setPostType(PostTypeEnum postType) {
    this.postType = postType;
  }

  public FeedPost postStatus(PostStatusEnum postStatus) {
    this.postStatus = postStatus;
    return this;
   }

  /**
   * the post status
   * @return postStatus
  **/
  @ApiModelProperty(value = "the post status")
  public PostStatusEnum getPostStatus() {
    return postStatus;
  }

  public void setPostStatus(PostStatusEnum postStatus) {
    this.postStatus = postStatus;
  }

  /**
   * Boxed Boolean: if a caller sets null, using the getter directly in a condition throws
   * NullPointerException on unboxing.
   */
  public FeedPost subscriberOnly(Boolean subscriberOnly) {
    this.subscriberOnly = subscriberOnly;
    return this;
   }

  /**
   * This content is for subscriber or not.
   * @return subscriberOnly
  **/
  @ApiModelProperty(value = "This content is for subscriber or not.")
  public Boolean getSubscriberOnly() {
    return subscriberOnly;
  }

  public void setSubscriberOnly(Boolean subscriberOnly) {
    this.subscriberOnly = subscriberOnly;
  }

  public FeedPost pinned(Boolean pinned) {
    this.pinned = pinned;
    return this;
   }

  /**
   * This post is a pinned post or not.
   * @return pinned
  **/
  @ApiModelProperty(value = "This post is a pinned post or not.")
  public Boolean getPinned() {
    return pinned;
  }

  public void setPinned(Boolean pinned) {
    this.pinned = pinned;
  }

  /**
   * Stored as a Joda DateTime object, not a string, so turning the JSON value into this type
   * relies on whatever DateTime handling the Gson instance has.
   */
  public FeedPost createdAt(DateTime createdAt) {
    this.createdAt = createdAt;
    return this;
   }

  /**
   * created time in UTC
   * @return createdAt
  **/
  @ApiModelProperty(value = "created time in UTC")
  public DateTime getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(DateTime createdAt) {
    this.createdAt = createdAt;
  }

  public FeedPost forumId(String forumId) {
    this.forumId = forumId;
    return this;
   }

  /**
   * The id of the forum
   * @return forumId
  **/
  @ApiModelProperty(value = "The id of the forum")
  public String getForumId() {
    return forumId;
  }

  public void setForumId(String forumId) {
    this.forumId = forumId;
  }

  /**
   * Like the other counts, an Integer, so it can be set to null even though it starts at 0.
   */
  public FeedPost engagementCount(Integer engagementCount) {
    this.engagementCount = engagementCount;
    return this;
   }

  /**
   * the engagement count of this post
   * @return engagementCount
  **/
  @ApiModelProperty(value = "the engagement count of this post")
  public Integer getEngagementCount() {
    return engagementCount;
  }

  public void setEngagementCount(Integer engagementCount) {
    this.engagementCount = engagementCount;
  }

  public FeedPost commentCount(Integer commentCount) {
    this.commentCount = commentCount;
    return this;
   }

  /**
   * (NOT SUPPORTED) comment count of this post
   * @return commentCount
  **/
  @ApiModelProperty(value = "(NOT SUPPORTED) comment count of this post")
  public Integer getCommentCount() {
    return commentCount;
  }

  public void setCommentCount(Integer commentCount) {
    this.commentCount = commentCount;
  }

  public FeedPost replyCount(Integer replyCount) {
    this.replyCount = replyCount;
    return this;
   }

  /**
   * (NOT SUPPORTED) the reply count of all the comment in this post
   * @return replyCount
  **/
  @ApiModelProperty(value = "(NOT SUPPORTED) the reply count of all the comment in this post")
  public Integer getReplyCount() {
    return replyCount;
  }

  public void setReplyCount(Integer replyCount) {
    this.replyCount = replyCount;
  }

  public FeedPost superstarCount(Integer superstarCount) {
    this.superstarCount = superstarCount;
    return this;
   }

  /**
   * the superstars being boosted in the post
   * @return superstarCount
  **/
  @ApiModelProperty(value = "the superstars being boosted in the post")
  public Integer getSuperstarCount() {
    return superstarCount;
  }

  public void setSuperstarCount(Integer superstarCount) {
    this.superstarCount = superstarCount;
  }

  /**
   * Keeps the caller's list reference, so items added later through addStarUsersItem also appear
   * in that caller-held list.
   */
  public FeedPost starUsers(List<FeedStarUser> starUsers) {
    this.starUsers = starUsers;
    return this;
  }

  /**
   * Creates an ArrayList on first use, then appends. Duplicates are kept, and order of insertion
   * is preserved.
   */
  public FeedPost addStarUsersItem(FeedStarUser starUsersItem) {
    if (this.starUsers == null) {
      this.starUsers = new ArrayList<FeedStarUser>();
    }
    this.starUsers.add(starUsersItem);
    return this;
  }

   /**
   * the highlighted star users who boost the highest super star count
   * @return starUsers
  **/
  @ApiModelProperty(value = "the highlighted star users who boost the highest super star count")
  public List<FeedStarUser> getStarUsers() {
    return starUsers;
  }

  public void setStarUsers(List<FeedStarUser> starUsers) {
    this.starUsers = starUsers;
  }

  public FeedPost topComments(List<FeedComment> topComments) {
    this.topComments = topComments;
    return this;
  }

  /**
   * Same lazy creation as addStarUsersItem: the first call makes the list, and each later call
   * appends to the end.
   */
  public FeedPost addTopCommentsItem(FeedComment topCommentsItem) {
    if (this.topComments == null) {
      this.topComments = new ArrayList<FeedComment>();
    }
    this.topComments.add(topCommentsItem);
    return this;
  }

   /**
   * the top comments in the post.
   * @return topComments
  **/
  @ApiModelProperty(value = "the top comments in the post.")
  public List<FeedComment> getTopComments() {
    // Returns the stored list itself or null, so callers must null-check, and any edits they make
    // change this post.
    return topComments;
  }

  public void setTopComments(List<FeedComment> topComments) {
    this.topComments = topComments;
  }

  public FeedPost me(FeedPostMe me) {
    this.me = me;
    return this;
   }

  /**
   * Get me
   * @return me
  **/
  @ApiModelProperty(value = "")
  public FeedPostMe getMe() {
    return me;
  }

  public void setMe(FeedPostMe me) {
    this.me = me;
  }

  public FeedPost context(FeedMessageContext context) {
    this.context = context;
    return this;
   }

  /**
   * Get context
   * @return context
  **/
  @ApiModelProperty(value = "")
  public FeedMessageContext getContext() {
    return context;
  }

  public void setContext(FeedMessageContext context) {
    this.context = context;
  }

  public FeedPost multimedia(FeedMultimedia multimedia) {
    this.multimedia = multimedia;
    return this;
   }

  /**
   * Get multimedia
   * @return multimedia
  **/
  @ApiModelProperty(value = "")
  public FeedMultimedia getMultimedia() {
    return multimedia;
  }

  public void setMultimedia(FeedMultimedia multimedia) {
    this.multimedia = multimedia;
  }

  public FeedPost sharedUrl(String sharedUrl) {
    this.sharedUrl = sharedUrl;
    return this;
   }

  /**
   * the sharing url of this post
   * @return sharedUrl
  **/
  @ApiModelProperty(value = "the sharing url of this post")
  public String getSharedUrl() {
    return sharedUrl;
  }

  public void setSharedUrl(String sharedUrl) {
    this.sharedUrl = sharedUrl;
  }

  public FeedPost deepLink(String deepLink) {
    this.deepLink = deepLink;
    return this;
   }

  /**
   * the related url of the content
   * @return deepLink
  **/
  @ApiModelProperty(value = "the related url of the content")
  public String getDeepLink() {
    return deepLink;
  }

  public void setDeepLink(String deepLink) {
    this.deepLink = deepLink;
  }

  public FeedPost author(FeedAuthor author) {
    this.author = author;
    return this;
   }

  /**
   * Get author
   * @return author
  **/
  @ApiModelProperty(value = "")
  public FeedAuthor getAuthor() {
    return author;
  }

  public void setAuthor(FeedAuthor author) {
    this.author = author;
  }


  /**
   * Exact-class check: a subclass instance never equals a FeedPost. All fields, nested objects
   * included, must match for true, so equality depends on the equals of FeedMultimedia, FeedPostMe
   * and the other nested types.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FeedPost feedPost = (FeedPost) o;
    return ObjectsCompat.safeEquals(this.postId, feedPost.postId) &&
            ObjectsCompat.safeEquals(this.postType, feedPost.postType) &&
            ObjectsCompat.safeEquals(this.postStatus, feedPost.postStatus) &&
            ObjectsCompat.safeEquals(this.subscriberOnly, feedPost.subscriberOnly) &&
            ObjectsCompat.safeEquals(this.pinned, feedPost.pinned) &&
            ObjectsCompat.safeEquals(this.createdAt, feedPost.createdAt) &&
            ObjectsCompat.safeEquals(this.forumId, feedPost.forumId) &&
            ObjectsCompat.safeEquals(this.engagementCount, feedPost.engagementCount) &&
            ObjectsCompat.safeEquals(this.commentCount, feedPost.commentCount) &&
            ObjectsCompat.safeEquals(this.replyCount, feedPost.replyCount) &&
            ObjectsCompat.safeEquals(this.superstarCount, feedPost.superstarCount) &&
            ObjectsCompat.safeEquals(this.starUsers, feedPost.starUsers) &&
            ObjectsCompat.safeEquals(this.topComments, feedPost.topComments) &&
            ObjectsCompat.safeEquals(this.me, feedPost.me) &&
            ObjectsCompat.safeEquals(this.context, feedPost.context) &&
            ObjectsCompat.safeEquals(this.multimedia, feedPost.multimedia) &&
            ObjectsCompat.safeEquals(this.sharedUrl, feedPost.sharedUrl) &&
            ObjectsCompat.safeEquals(this.deepLink, feedPost.deepLink) &&
            ObjectsCompat.safeEquals(this.author, feedPost.author);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields in the same order that equals compares; a field added to one method
    // must go into the other.
    return ObjectsCompat.safeHash(postId, postType, postStatus, subscriberOnly, pinned, createdAt, forumId, engagementCount, commentCount, replyCount, superstarCount, starUsers, topComments, me, context, multimedia, sharedUrl, deepLink, author);
  }


  @Override
  public String toString()  {
    // One "name: value" line per field. Nested objects such as multimedia and me print their own
    // class blocks, which toIndentedString shifts four spaces right so they nest visibly.
    StringBuilder sb = new StringBuilder();
    sb.append("class FeedPost {\n");
    
    sb.append("    postId: ").append(toIndentedString(postId)).append("\n");
    sb.append("    postType: ").append(toIndentedString(postType)).append("\n");
    sb.append("    postStatus: ").append(toIndentedString(postStatus)).append("\n");
    sb.append("    subscriberOnly: ").append(toIndentedString(subscriberOnly)).append("\n");
    sb.append("    pinned: ").append(toIndentedString(pinned)).append("\n");
    sb.append("    createdAt: ").append(toIndentedString(createdAt)).append("\n");
    sb.append("    forumId: ").append(toIndentedString(forumId)).append("\n");
    sb.append("    engagementCount: ").append(toIndentedString(engagementCount)).append("\n");
    sb.append("    commentCount: ").append(toIndentedString(commentCount)).append("\n");
    sb.append("    replyCount: ").append(toIndentedString(replyCount)).append("\n");
    sb.append("    superstarCount: ").append(toIndentedString(superstarCount)).append("\n");
    sb.append("    starUsers: ").append(toIndentedString(starUsers)).append("\n");
    sb.append("    topComments: ").append(toIndentedString(topComments)).append("\n");
    sb.append("    me: ").append(toIndentedString(me)).append("\n");
    sb.append("    context: ").append(toIndentedString(context)).append("\n");
    sb.append("    multimedia: ").append(toIndentedString(multimedia)).append("\n");
    sb.append("    sharedUrl: ").append(toIndentedString(sharedUrl)).append("\n");
    sb.append("    deepLink: ").append(toIndentedString(deepLink)).append("\n");
    sb.append("    author: ").append(toIndentedString(author)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as null. Every line break gains four trailing spaces, so a nested "class
    // FeedPostMe {\n    boosted: 0\n}" gets its inner and closing lines indented one more level.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
