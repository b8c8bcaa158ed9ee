/*
 * Gson-mapped record for one user in search results, holding a numeric id, a display name, a
 * portrait URL and two Boolean flags. Each field has a getter, a setter and a chaining method that
 * returns this. equals, hashCode and toString use all five fields, and this toString output ends
 * up nested inside BaboonSearchResult's.
 */
package io.swagger.client.baboon.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import mobi.quarador.music.api.ObjectsCompat;

public class BaboonUser {

	public BaboonUser() {
	}

	/**
	 * Boxed Long, so an id missing from the JSON stays null instead of becoming 0.
	 */
	@SerializedName(value = "userId")
	private Long userId = null;

	public BaboonUser userId(Long userId) {
		this.userId = userId;
		return this;
	}

	@ApiModelProperty(value = "the memberProfileId")
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@SerializedName(value = "displayName")
	private String displayName = null;

	public BaboonUser displayName(String displayName) {
		this.displayName = displayName;
		return this;
	}

	@ApiModelProperty(value = "the display name")
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@SerializedName(value = "portraitUrl")
	private String portraitUrl = null;

	public BaboonUser portraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
		return this;
	}

	@ApiModelProperty(value = "the user's portriat image")
	public String getPortraitUrl() {
		return portraitUrl;
	}

	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}

	/**
	 * Boxed Boolean with no default: null means unset, and unboxing a null getIsArtist() into a
	 * primitive boolean throws NullPointerException.
	 */
	@SerializedName(value = "isArtist")
	private Boolean isArtist = null;

	public BaboonUser isArtist(Boolean isArtist) {
		this.isArtist = isArtist;
		return this;
	}

	@ApiModelProperty(value = "if the user ID is an app admin account")
	public Boolean getIsArtist() {
		return isArtist;
	}

	public void setIsArtist(Boolean isArtist) {
		this.isArtist = isArtist;
	}

	/**
	 * Also null until set; Gson reads it from the isSuperFan key.
	 */
	@SerializedName(value = "isSuperFan")
	private Boolean isSuperFan = null;

	public BaboonUser isSuperFan(Boolean isSuperFan) {
		this.isSuperFan = isSuperFan;
		return this;
	}

	@ApiModelProperty(value = "if the user ID is a super fan account")
	public Boolean getIsSuperFan() {
		return isSuperFan;
	}

	public void setIsSuperFan(Boolean isSuperFan) {
		this.isSuperFan = isSuperFan;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Requires an exact class match, so subclass instances never compare equal to a
		// BaboonUser.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		BaboonUser baboonUser = (BaboonUser) o;
		return ObjectsCompat.safeEquals(this.userId, baboonUser.userId) &&
		ObjectsCompat.safeEquals (this.displayName, baboonUser.displayName) &&
		ObjectsCompat.safeEquals(this.portraitUrl, baboonUser.portraitUrl) &&
		ObjectsCompat.safeEquals(this.isArtist, baboonUser.isArtist) &&
		ObjectsCompat.safeEquals(this.isSuperFan, baboonUser.isSuperFan);
	}

	@Override
	public int hashCode() {
		// Built from the same five fields as equals, so equal users always produce the same hash.
		return ObjectsCompat.safeHash(userId, displayName, portraitUrl, isArtist, isSuperFan);
	}


	@Override
	public String toString() {
		return "class BaboonUser {\n" +
		"    userId: " + toIndentedString(userId) + "\n" +
		"    displayName: " + toIndentedString(displayName) + "\n" +
		"    portraitUrl: " + toIndentedString(portraitUrl) + "\n" +
		"    isArtist: " + toIndentedString(isArtist) + "\n" +
		"    isSuperFan: " + toIndentedString(isSuperFan) + "\n" +
		"}";
	}

	/**
	 * Prints null for unset fields and indents any embedded line breaks by four spaces.
	 */
	private String toIndentedString(Object o) {
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}

}
