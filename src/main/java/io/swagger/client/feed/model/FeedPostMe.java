package io.swagger.client.feed.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import mobi.quarador.music.api.ObjectsCompat;

/**
 * informatoin for this user in the post
 */
@ApiModel(description = "informatoin for this user in the post")
public class FeedPostMe {
  /**
   * boosted starts at 0, so JSON without the key reads as zero boosts. The API marks it required,
   * but nothing here enforces that.
   */
  @SerializedName("boosted")
  private Integer boosted = 0;

  public FeedPostMe boosted(Integer boosted) {
    this.boosted = boosted;
    return this;
   }

  /**
   * the superstars this user put in this post
   * @return boosted
  **/
  @ApiModelProperty(required = true, value = "the superstars this user put in this post")
  public Integer getBoosted() {
    return boosted;
  }

  public void setBoosted(Integer boosted) {
    this.boosted = boosted;
  }


  /**
   * Only boosted is compared, and getClass() keeps subclass instances unequal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FeedPostMe feedPostMe = (FeedPostMe) o;
    return ObjectsCompat.safeEquals(this.boosted, feedPostMe.boosted);
  }

  @Override
  public int hashCode() {
    return ObjectsCompat.safeHash(boosted);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class FeedPostMe {\n");
    
    sb.append("    boosted: ").append(toIndentedString(boosted)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
