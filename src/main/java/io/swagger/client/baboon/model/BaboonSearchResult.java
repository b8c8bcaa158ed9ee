/*
 * Response model for a user search, holding a message, a found count, a list of BaboonUser entries
 * and a BaboonSearchQuery, all mapped by Gson. Fields are set through plain setters or through
 * chaining methods that return this. equals, hashCode and toString cover all four fields and reach
 * into the nested BaboonUser and BaboonSearchQuery objects.
 */
package io.swagger.client.baboon.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.api.ObjectsCompat;

public class BaboonSearchResult {

	public BaboonSearchResult() {
	}

	@SerializedName(value = "message")
	private String message = null;

	public BaboonSearchResult message(String message) {
		this.message = message;
		return this;
	}

	@ApiModelProperty(value = "message")
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@SerializedName(value = "numFound")
	private Integer numFound = null;

	public BaboonSearchResult numFound(Integer numFound) {
		this.numFound = numFound;
		return this;
	}

	@ApiModelProperty(value = "total number of result found.")
	public Integer getNumFound() {
		return numFound;
	}

	public void setNumFound(Integer numFound) {
		this.numFound = numFound;
	}

	@SerializedName(value = "results")
	private List<BaboonUser> results = null;

	/**
	 * Stores the list passed in, not a copy, so later changes the caller makes to that list show
	 * up here.
	 */
	public BaboonSearchResult results(List<BaboonUser> results) {
		this.results = results;
		return this;
	}

	/**
	 * Creates the list on first use so adding works when results was never set; a list given
	 * earlier to results() or setResults() gets the item appended in place.
	 */
	public BaboonSearchResult addResultsItem(BaboonUser resultsItem) {
		if (this.results == null) {
			this.results = new ArrayList<BaboonUser>();
		}
		this.results.add(resultsItem);
		return this;
	}

	@ApiModelProperty(value = "")
	public List<BaboonUser> getResults() {
		return results;
	}

	public void setResults(List<BaboonUser> results) {
		this.results = results;
	}

	@SerializedName(value = "searchQuery")
	private BaboonSearchQuery searchQuery = null;

	public BaboonSearchResult searchQuery(BaboonSearchQuery searchQuery) {
		this.searchQuery = searchQuery;
		return this;
	}

	@ApiModelProperty(value = "")
	public BaboonSearchQuery getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(BaboonSearchQuery searchQuery) {
		this.searchQuery = searchQuery;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		BaboonSearchResult baboonSearchResult = (BaboonSearchResult) o;
		return ObjectsCompat.safeEquals(this.message, baboonSearchResult.message) &&
		ObjectsCompat.safeEquals(this.numFound, baboonSearchResult.numFound) &&
		ObjectsCompat.safeEquals(this.results, baboonSearchResult.results) &&
		ObjectsCompat.safeEquals(this.searchQuery, baboonSearchResult.searchQuery);
	}

	@Override
	public int hashCode() {
		return ObjectsCompat.safeHash(message, numFound, results, searchQuery);
	}


	@Override
	public String toString() {
		return "class BaboonSearchResult {\n" +
		"    message: " + toIndentedString(message) + "\n" +
		"    numFound: " + toIndentedString(numFound) + "\n" +
		"    results: " + toIndentedString(results) + "\n" +
		"    searchQuery: " + toIndentedString(searchQuery) + "\n" +
		"}";
	}

	/**
	 * Nested multi-line output gets four more spaces per line, e.g. searchQuery's line "
	 * pattern: x" is printed with eight leading spaces.
	 */
	private String toIndentedString(Object o) {
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}

}
