/*
 * Request body listing config section names for ForumApi.getForumConfigByFilters, built only
 * through addConfigFiltersItem.
 */
package io.swagger.client.forum.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the config sections wanted
 */
@ApiModel(description = "Names of the config sections wanted")
public class ForumConfigFilteringRequest {
    @SerializedName("configFilters")
    private List<String> configFilters = null;

    /**
     * Creates the list on the first add, so a request with no items keeps configFilters null;
     * duplicates are kept, and adding "legacyDynamicConfig" twice yields a two-item list.
     */
    public ForumConfigFilteringRequest addConfigFiltersItem(String configFiltersItem) {
        if (this.configFilters == null) {
            this.configFilters = new ArrayList<>();
        }
        this.configFilters.add(configFiltersItem);
        return this;
    }
}
