/*
 * Decodes the getLogisticsAreas reply: data maps string keys to lists of area names, and getData
 * returns the map as Gson built it, or null.
 */
package io.swagger.client.member.model;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

/**
 * Delivery areas by name
 */
@ApiModel(description = "Delivery areas by name")
public class MembershipLogisticsAreasResponse {
    @SerializedName("data")
    private Map<String, List<String>> data = null;

    @ApiModelProperty(value = "")
    public Map<String, List<String>> getData() {
        return data;
    }
}
