/*
 * Request body for a user search, mapped to JSON by Gson through the @SerializedName names. Each
 * of the five fields has a getter, a setter and a same-named method that sets it and returns this,
 * so calls chain, e.g. new BaboonSearchQuery().pattern("ann").offset(0).limit(20). equals,
 * hashCode and toString all read the same five fields.
 */
package io.swagger.client.baboon.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import mobi.quarador.music.api.ObjectsCompat;

public class BaboonSearchQuery {

	public BaboonSearchQuery() {
	}

	@SerializedName(value = "pattern")
	private String pattern = null;

	public BaboonSearchQuery pattern(String pattern) {
		this.pattern = pattern;
		return this;
	}

	@ApiModelProperty(value = "user name search string")
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@SerializedName(value = "forumId")
	private String forumId = null;

	public BaboonSearchQuery forumId(String forumId) {
		this.forumId = forumId;
		return this;
	}

	@ApiModelProperty(value = "notzztrigger filter condition, use empty string for not applying filter.")
	public String getForumId() {
		return forumId;
	}

	public void setForumId(String forumId) {
		this.forumId = forumId;
	}

	@SerializedName(value = "offset")
	private Integer offset = null;

	public BaboonSearchQuery offset(Integer offset) {
		this.offset = offset;
		return this;
	}

	@ApiModelProperty(value = "index number, starts with 0")
	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	/**
	 * Nothing here enforces the documented default of 20 or the cap of 200, and an unset limit
	 * stays null.
	 */
	@SerializedName(value = "limit")
	private Integer limit = null;

	public BaboonSearchQuery limit(Integer limit) {
		this.limit = limit;
		return this;
	}

	@ApiModelProperty(value = "defaults to 20 if it's not presented. maximum to 200")
	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	/**
	 * Unlike the other fields this starts as true, so a new query carries true here unless it is
	 * set to false or null.
	 */
	@SerializedName(value = "sortByAccountType")
	private Boolean sortByAccountType = true;

	public BaboonSearchQuery sortByAccountType(Boolean sortByAccountType) {
		this.sortByAccountType = sortByAccountType;
		return this;
	}

	@ApiModelProperty(value = "sort by account_type, in descending order.")
	public Boolean getSortByAccountType() {
		return sortByAccountType;
	}

	public void setSortByAccountType(Boolean sortByAccountType) {
		this.sortByAccountType = sortByAccountType;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Using getClass() rather than instanceof means an instance of a subclass is never equal
		// to a plain BaboonSearchQuery.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		BaboonSearchQuery baboonSearchQuery = (BaboonSearchQuery) o;
		return ObjectsCompat.safeEquals(this.pattern, baboonSearchQuery.pattern) &&
		ObjectsCompat.safeEquals(this.forumId, baboonSearchQuery.forumId) &&
		ObjectsCompat.safeEquals(this.offset, baboonSearchQuery.offset) &&
		ObjectsCompat.safeEquals(this.limit, baboonSearchQuery.limit) &&
		ObjectsCompat.safeEquals (this.sortByAccountType, baboonSearchQuery.sortByAccountType);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal queries get equal hashes.
		return ObjectsCompat.safeHash(pattern, forumId, offset, limit, sortByAccountType);
	}


	@Override
	public String toString() {
		return "class BaboonSearchQuery {\n" +
		"    pattern: " + toIndentedString(pattern) + "\n" +
		"    forumId: " + toIndentedString(forumId) + "\n" +
		"    offset: " + toIndentedString(offset) + "\n" +
		"    limit: " + toIndentedString(limit) + "\n" +
		"    sortByAccountType: " + toIndentedString(sortByAccountType) + "\n" +
		"}";
	}

	/**
	 * Indents any line breaks in a value by four spaces so nested output lines up, e.g. "a\nb"
	 * becomes "a\n    b"; null prints as the text null.
	 */
	private String toIndentedString(Object o) {
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}

}
